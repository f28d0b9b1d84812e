/*
 * Covers a member's own rides, driven through the view model. It covers uploading to and restoring
 * from cloud backups, a failed upload that keeps the chunk already sent, and publishing to and
 * withdrawing from Discover. It also covers GPX import, merging, editing, annotating and deleting
 * local rides. `saveRides` writes straight to the local store, before the view model starts or
 * while it runs. `local` reads the view model's list and `stored` reads what has been persisted.
 * Several asserts run with no wait, because those calls change `uiState` at once.
 */
package com.elnedex.ridediary.ui

import com.elnedex.ridediary.ui.utils.GpxImport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RideJobsTest : VmJobsTest() {

    /**
     * Looks in the ride list the view model holds; this can differ from the store until a save
     * lands.
     */
    private fun local(id: String) = state.localTracks.firstOrNull { it.id == id }

    @Test
    fun uploadListRestoreAndDeleteCloudBackups() {
        // Written before `loginMember` first touches `vm`, so the ride is in the store when the
        // view model loads.
        saveRides(ride("cloud-1"))
        loginMember("13700000001")
        waitUntil("rides loaded") { local("cloud-1") != null }
        vm.uploadTrack("cloud-1")
        waitUntil("uploaded") { stored("cloud-1")?.uploadedPointCount == 5 && state.uploadingTrackIds.isEmpty() }
        vm.refreshCloudTracks()
        waitUntil("cloud list") { !state.isRefreshingCloudTracks && state.cloudTracks.any { it.id == "cloud-1" } }
        // Restore: the local copy goes, the backup brings it back with its points.
        vm.deleteLocalTracks(setOf("cloud-1"))
        // Local deletion reports its count at once, without a wait.
        assertEquals("已删除 1 条路线", state.errorMessage)
        vm.syncCloudTrackToLocal("cloud-1")
        waitUntil("restored") { local("cloud-1")?.points?.size == 5 && state.syncingCloudTrackIds.isEmpty() }
        vm.syncCloudTrackToLocal("cloud-1")
        // A repeated restore is refused at once, because the local copy now exists.
        assertEquals("本机已有此云端备份，无需重复下载", state.errorMessage)
        vm.deleteCloudTracks(setOf("cloud-1"))
        waitUntil("cloud copy deleted") { state.cloudTracks.none { it.id == "cloud-1" } }
        vm.refreshCloudTracks()
        waitUntil("cloud list refreshed") { !state.isRefreshingCloudTracks }
        assertTrue(state.cloudTracks.isEmpty())
        // Deleting the backup and refreshing leave the local copy and its 5 points untouched.
        assertEquals(5, local("cloud-1")!!.pointCount)
    }

    @Test
    fun failedLaterChunkKeepsTheSentPoints() {
        // The other rider's upload gives the server points with ids other-p0 and other-p1.
        seedRider("13700000009", listOf(ride("other", count = 2)))
        // Point 220 of 250 gets an id the server already holds. If uploads go in 200-point chunks,
        // as the count asserted below shows, the first chunk (points 0–199) is accepted and the
        // second (200–249) is refused.
        val clashing = ride("part-1", count = 250).let { t -> t.copy(points = t.points.mapIndexed { i, p -> if (i == 220) p.copy(id = "other-p0") else p }) }
        saveRides(clashing)
        loginMember("13700000003")
        waitUntil("rides loaded") { local("part-1") != null }
        vm.uploadTrack("part-1")
        waitUntil("upload failed") { state.uploadingTrackIds.isEmpty() && stored("part-1")?.lastUploadError != null }
        // The 200 points accepted before the failure stay counted as uploaded, and the error is
        // recorded on the ride.
        assertEquals(200, stored("part-1")!!.uploadedPointCount)
    }

    @Test
    fun publishAndUnpublish() {
        saveRides(ride("pub-1"))
        vm.publishLocalTrack("pub-1")
        // In guest mode publishing is refused at once with a message and no request is made.
        assertEquals("游客模式仅支持本地记录，登录会员后可上传和分享", state.errorMessage)
        loginMember("13700000002")
        waitUntil("rides loaded") { local("pub-1") != null }
        vm.publishLocalTrack("pub-1", 100, 100)
        waitUntil("published") { local("pub-1")?.isShared == true && state.publishingTrackIds.isEmpty() }
        // A successful publish leaves no failure recorded for the share dialog.
        assertNull(state.sharePublishFailure)
        vm.refreshTracks(true)
        waitUntil("in discover") { state.tracks.any { it.id == "pub-1" } }
        vm.unpublishLocalTrack("pub-1")
        waitUntil("unpublished") { local("pub-1")?.isShared == false && state.unpublishingTrackIds.isEmpty() }
        vm.refreshTracks(true)
        // The refresh must finish loading before the ride can be shown to be absent.
        waitUntil("gone from discover") { !state.isLoading && state.tracks.none { it.id == "pub-1" } }
    }

    @Test
    fun importMergeEditAndDeleteLocalRides() {
        val gpx = buildString {
            append("<?xml version=\"1.0\"?><gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><name>山路</name><trkseg>")
            // This gives 60 points stepping 0.001° north, one minute apart, each minute written as
            // two digits.
            repeat(60) { i -> append("<trkpt lat=\"${30.0 + i * 0.001}\" lon=\"120.0\"><time>2024-06-01T08:${"%02d".format(i)}:00Z</time></trkpt>") }
            append("</trkseg></trk></gpx>")
        }
        val imported = GpxImport.buildLocalRideTrack(GpxImport.parse(gpx, "shan.gpx"))
        vm.importGpxTrack(imported)
        waitUntil("imported") { local(imported.id)?.pointCount == 60 }
        saveRides(ride("m-1"))
        // The ride is written to the store behind the running view model, so the wait confirms the
        // write before merging.
        waitUntil("store written") { stored("m-1") != null }
        vm.mergeLocalTracks(setOf(imported.id, "m-1"), deleteOriginals = true)
        waitUntil("merged") { local(imported.id) == null && local("m-1") == null }
        val merged = state.localTracks.single { it.isMerged }
        // 60 imported points plus 5 from m-1 give 65. They are renumbered 0–64 in one sequence.
        assertEquals(65, merged.points.size)
        assertEquals((0 until 65).toList(), merged.points.map { it.sequence })
        // The 5-point ride comes first. Index 5, the first imported point, begins a new segment at
        // the boundary between the two rides.
        assertTrue(merged.points[5].startsNewSegment)

        vm.updateLocalTrackSubtitle(merged.id, "环湖再上山")
        vm.updateLocalTrackTags(merged.id, listOf("山路", "夜骑"))
        // The subtitle and tags are saved by separate calls; waiting on the tags does not prove
        // the subtitle was saved, so it is checked later.
        waitUntil("edits stored") { stored(merged.id)?.tags == listOf("山路", "夜骑") }
        vm.addLocalTrackTextAnnotation(merged.id, "观景台", null, null)
        waitUntil("annotated") { local(merged.id)!!.annotations.size == 1 }
        val note = local(merged.id)!!.annotations.single()
        // The annotation was given no position, so it takes the merged ride's last point.
        assertEquals(merged.points.last().latitude, note.latitude, 1e-9)
        vm.updateLocalAnnotation(merged.id, note.id, "观景台（有停车位）")
        // Editing an annotation changes the state at once; the stored copy follows later.
        assertEquals("观景台（有停车位）", local(merged.id)!!.annotations.single().body)
        waitUntil("stored") { stored(merged.id)?.annotations?.singleOrNull()?.body == "观景台（有停车位）" }
        assertEquals("环湖再上山", stored(merged.id)!!.subtitle)
        vm.deleteLocalAnnotation(merged.id, note.id)
        // Deleting an annotation also updates the state at once.
        assertTrue(local(merged.id)!!.annotations.isEmpty())

        vm.deleteLocalTracks(setOf(merged.id))
        waitUntil("deleted") { stored(merged.id) == null }
        assertFalse(state.localTracks.any { it.id == merged.id })
    }
}
