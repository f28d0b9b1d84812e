/*
 * Tests the POI layer of the record screen's map in a bare ComponentActivity, using the vm, app
 * and server that VmJobsTest provides. seedPois files three POIs straight to the server before the
 * screen appears. showLakePois then centres the map on the lake, so only the two lake POIs fall in
 * the visible box while the Shanghai one stays out. Filtering, voting and verifying are then
 * checked against marker titles and server state.
 */
package com.elnedex.ridediary.ui.screens

import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import com.elnedex.ridediary.model.MapPOI
import com.elnedex.ridediary.net.RideDiaryApiClient
import com.elnedex.ridediary.ui.VmJobsTest
import com.elnedex.ridediary.ui.map.findMapView
import com.elnedex.ridediary.ui.map.tapMapAt
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** POIs on the record screen's map: shown for the visible box, filtered by type, voted on and verified. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h800dp")
@OptIn(ExperimentalTestApi::class)
class PoiScreensTest : VmJobsTest() {
    /**
     * Order 0 puts the host rule outside the compose rule.
     */
    @get:Rule(order = 0)
    val host = HostActivityRule()

    // The screens' own coroutines resume on the main thread, as in the app (their toasts need its looper).
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())

    private fun tap(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    private fun until(condition: () -> Boolean) = compose.waitUntil(20_000, condition)

    /** Another rider reports two POIs by West Lake and one in Shanghai, before the view model starts. */
    private fun seedPois() = runBlocking {
        // A separate client pointed at the test server files the seed directly, without going
        // through the view model.
        val client = RideDiaryApiClient(app).apply { baseUrl = server.baseUrl }
        client.authenticateMember("13700000001", "secret1", true)
        client.reportPoi("camera", 30.28, 120.16, "杭州", "北山路口", "", JSONObject().put("cameraType", "snap_point"), emptyList())
        client.reportPoi("rest_station", 30.282, 120.162, "杭州", "湖畔小站", "", null, emptyList())
        client.reportPoi("camera", 31.23, 121.47, "上海", "外滩", "", null, emptyList())
        // Ends the seeding client's session after the three reports are filed.
        client.clearGuestSession()
    }

    /**
     * The record screen holds one map, so the first one found is used; !! fails if none exists.
     */
    private fun map(): MapView = findMapView(compose.activity.window.decorView)!!

    /**
     * Throws instead of returning null, so call it only after showLakePois has seen the markers.
     */
    private fun marker(title: String) = map().overlays.filterIsInstance<Marker>().first { (it.relatedObject as? MapPOI)?.title == title }

    /**
     * Titles are sorted so that comparisons don't depend on overlay order.
     */
    private fun shownPois() = map().overlays.filterIsInstance<Marker>().mapNotNull { (it.relatedObject as? MapPOI)?.title }.sorted()

    private fun poi(title: String) = server.pois.pois.values.first { it.fields.optString("title") == title }

    /** The record tab as the shell shows it; the rider pans the map over the lake and it reports its visible box. */
    private fun showLakePois() {
        seedPois()
        compose.showRecordScreen(vm)
        compose.waitForIdle()
        map().controller.setCenter(GeoPoint(30.281, 120.161))
        // The exact list proves that Shanghai's POI, outside the box, was not loaded.
        until { shownPois() == listOf("北山路口", "湖畔小站") }
    }

    private fun tapMarker(title: String) = compose.tapMapAt(map(), marker(title).position)

    @Test
    fun poisOfTheVisibleMapFilteredByType() {
        showLakePois()
        // The filter control has no text, so it is found by its content description.
        compose.onNodeWithContentDescription("筛选").performSemanticsAction(SemanticsActions.OnClick)
        // Hides rest stations, leaving only the camera marker.
        tap("驿站")
        until { shownPois() == listOf("北山路口") }
        tap("驿站") // shown again: reloaded for the last box
        until { shownPois() == listOf("北山路口", "湖畔小站") }
    }

    @Test
    fun voteHelpfulThenUnhelpfulAndVerify() {
        showLakePois()
        tapMarker("北山路口")
        tap("有用 0")
        // An exact count of 1 means the helpful count on the card has updated.
        until { compose.onAllNodesWithTextCount("有用 1") == 1 }
        assertEquals(listOf(true), poi("北山路口").votes.values.toList())
        tap("没用 0")
        until { compose.onAllNodesWithTextCount("没用 1") == 1 }
        assertEquals(listOf(false), poi("北山路口").votes.values.toList()) // one vote per rider: it moved

        tapMarker("湖畔小站")
        tap("我来过")
        // The button disappearing shows that the card closed after the verification.
        until { compose.onAllNodesWithTextCount("我来过") == 0 }
        assertEquals(1, poi("湖畔小站").verifications)
    }
}
