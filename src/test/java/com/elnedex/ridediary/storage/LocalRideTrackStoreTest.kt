/*
 * Round-trips rides through LocalRideTrackStore under Robolectric. A full list is saved and read
 * back in order, one ride is changed and re-saved, and one is deleted. The single active draft is
 * saved, read and cleared. Assertions compare whole LocalRideTrack objects, so every field,
 * including points, annotations and tags, must survive storage unchanged.
 */
package com.elnedex.ridediary.storage

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.elnedex.ridediary.model.LocalRideTrack
import com.elnedex.ridediary.model.LocalTrackAnnotation
import com.elnedex.ridediary.model.TrackPoint
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalRideTrackStoreTest {
    private val store = LocalRideTrackStore(ApplicationProvider.getApplicationContext<Context>())

    private fun ride(id: String, day: Int, recording: Boolean = false): LocalRideTrack {
        // The day is zero-padded, so day 3 appears as the two digits 03 in the timestamp.
        val startedAt = "2024-05-%02dT08:00:00Z".format(day)
        // The first point leaves one value null and only the last sets the trailing flag, so both
        // null and true are stored and read back.
        val points = (0 until 3).map { i ->
            TrackPoint("$id-p$i", "2024-05-%02dT08:0$i:00Z".format(day), 30.0 + i * 0.001, 120.0, if (i == 0) null else 12.5, 8.0, i, i == 2)
        }
        return LocalRideTrack(
            id = id, title = "骑行 $id", subtitle = "环湖", startedAt = startedAt,
            endedAt = if (recording) null else "2024-05-%02dT09:00:00Z".format(day),
            durationSeconds = 3600.0, totalDistanceMeters = 42_000.5, pointCount = points.size, points = points,
            tags = listOf("山路", "夜骑"), isRecording = recording, uploadedPointCount = 1, lastUploadedAt = "2024-05-01T10:00:00Z",
            annotations = listOf(
                LocalTrackAnnotation("$id-a1", id, "加油站", 30.0, 120.0, "2024-05-%02dT08:01:00Z".format(day)),
                LocalTrackAnnotation("$id-a2", id, "观景台", 30.002, 120.0, "2024-05-%02dT08:02:00Z".format(day)),
            ),
            updatedAt = 1_715_000_000_000L,
        )
    }

    @Test
    fun savesLoadsUpdatesAndDeletesRides() = runBlocking {
        // Days 1, 3 and 2 are saved out of order, so loading must sort by start time to give b, c,
        // a.
        val rides = listOf(ride("a", 1), ride("b", 3), ride("c", 2))
        store.saveTracks(rides)
        // Newest first, with points, annotations and tags as saved.
        assertEquals(listOf(rides[1], rides[2], rides[0]), store.loadTracks())

        // Saving the list again with one ride changed keeps that ride's points and annotations.
        val renamed = rides[2].copy(title = "改名", tags = listOf("通勤"), syncedAt = 5L)
        // The changed ride is re-saved together with the unchanged ones as a full list.
        store.saveTracks(listOf(rides[0], rides[1], renamed))
        assertEquals(renamed, store.loadFullTrack("c"))

        store.deleteTrack("a")
        assertEquals(listOf("b", "c"), store.loadTracks().map { it.id })
        // A deleted ride is also gone from full loads.
        assertNull(store.loadFullTrack("a"))
    }

    @Test
    fun savesLoadsAndClearsActiveDraft() {
        val draft = ride("live", 4, recording = true)
        // The draft is a recording ride with no end time, kept apart from the saved list.
        store.saveActiveDraft(draft)
        assertEquals(draft, store.loadActiveDraft())
        store.clearActiveDraft()
        assertNull(store.loadActiveDraft())
    }
}
