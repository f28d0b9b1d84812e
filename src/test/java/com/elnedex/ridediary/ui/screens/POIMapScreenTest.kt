/*
 * Drives the whole MainActivity against an in-process AppBackend, seeded by a member account with
 * two POI reports: a snap-point camera and a rest station. Each test waits for the guest session,
 * opens the map from the diary tab, and usually pans over the lake so both markers load. It then
 * taps markers at their screen positions or sends a long press straight into the map's
 * MapEventsOverlay. Assertions read the backend's stored POI records (votes, verifications,
 * photos, corrections and new reports) alongside texts on screen. Loading and submitting are
 * asynchronous, so nearly every step is followed by a waitForText or a polling until.
 */
package com.elnedex.ridediary.ui.screens

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.MotionEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.elnedex.ridediary.AppBackend
import com.elnedex.ridediary.appRules
import com.elnedex.ridediary.MainActivity
import com.elnedex.ridediary.model.MapPOI
import com.elnedex.ridediary.ui.AppTab
import com.elnedex.ridediary.ui.map.findMapView
import com.elnedex.ridediary.ui.map.tapMapAt
import com.elnedex.ridediary.ui.map.findMapViews
import com.elnedex.ridediary.waitForText
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The POI map as the diary opens it ("POI地图"): a tapped POI's card, votes, verification, correction,
 * a filter change, and reports by long press. Another rider has reported a snap-point camera and a
 * rest station by West Lake.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h800dp")
@OptIn(ExperimentalTestApi::class)
class POIMapScreenTest {
    /**
     * The seed runs before the app starts and signs in as a member. The tests then act as a guest
     * session, since openMap waits for the role "guest", so the counts on the seeded POIs start at
     * 0.
     */
    private val backend = AppBackend(seed = { client ->
        client.authenticateMember("13700000001", "secret1", true)
        val camera = JSONObject().put("cameraType", "snap_point").put("restrictionType", "all_moto").put("roadLevel", "elevated").put("roadName", "北山路")
        client.reportPoi("camera", 30.28, 120.16, "杭州", "北山路口", "", camera, emptyList())
        client.reportPoi("rest_station", 30.3, 120.19, "杭州", "湖畔小站", "", JSONObject().put("roadName", "湖畔路"), emptyList())
    })
    // The POI handlers' coroutines resume on the main thread, as in the app (their toasts need its looper).
    private val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())
    @get:Rule val rules = appRules(backend, compose)

    /**
     * This fires the node's OnClick semantics action instead of a touch, so the node need not be
     * fully on screen. onNodeWithText fails if the text matches more than one node.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Polls the condition for up to 20,000 ms. The condition is re-evaluated between idle passes
     * of the compose rule.
     */
    private fun until(condition: () -> Boolean) = compose.waitUntil(20_000, condition)

    /**
     * This matches substrings across all nodes. For example, shown("人来过") is true while a card
     * shows "0人来过".
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Reads the backend's stored POI by its title field. first throws NoSuchElementException when
     * no POI has that title.
     */
    private fun poi(title: String) = backend.server.pois.pois.values.first { it.fields.optString("title") == title }

    /** The POI map: the shell also holds a small map that renders track thumbnails. */
    private fun map(): MapView = findMapViews(compose.activity.window.decorView).maxBy { it.width * it.height }

    /**
     * Returns null until that POI has loaded onto the map; the until loops poll for this. Markers
     * without a MapPOI, such as route markers, are never matched.
     */
    private fun marker(title: String) = map().overlays.filterIsInstance<Marker>().firstOrNull { (it.relatedObject as? MapPOI)?.title == title }

    /** The diary's "POI地图" button. */
    private fun openMap() {
        // The session must settle to guest before the diary tab is clicked.
        compose.waitUntil(10_000) { compose.activity.viewModel.uiState.value.currentSessionRole == "guest" }
        // isSelectable() narrows the match to the tab itself, not any other node that carries the
        // diary title.
        compose.onNode(hasText(AppTab.DIARY.title) and isSelectable()).performClick()
        compose.waitForText("POI地图")
        tap("POI地图")
        compose.waitForIdle()
    }

    /**
     * Setting the centre changes the visible box, which is what loads its POIs. The point (30.281,
     * 120.161) lies right next to the seeded camera at (30.28, 120.16).
     */
    private fun panToLake() = compose.runOnUiThread { map().controller.setCenter(GeoPoint(30.281, 120.161)) }

    /** The rider pans the map over the lake, whose POIs load. */
    private fun openLakeMap() {
        openMap()
        panToLake()
        until { marker("北山路口") != null && marker("湖畔小站") != null }
    }

    /**
     * Taps the marker's screen position, so the map's own hit testing decides which marker opens.
     * The !! fails if the marker has not loaded yet.
     */
    private fun tapMarker(title: String) = compose.tapMapAt(map(), marker(title)!!.position)

    @Test
    fun cameraCardVotesHelpfulThenUnhelpful() {
        openLakeMap()
        tapMarker("北山路口")
        compose.waitForText("⚠️ 所有摩托限行 · 高架有抓拍，请勿驶入限行路段")
        listOf("抓拍点", "↑ 高架路段", "北山路").forEach { compose.onNodeWithText(it).assertExists() }
        // The button labels carry live counts. "有用 0" must become "有用 1", and the backend's votes
        // map must hold a single true entry.
        tap("有用 0")
        until { shown("有用 1") }
        assertEquals(listOf(true), poi("北山路口").votes.values.toList())
        tap("没用 0")
        until { shown("没用 1") }
        assertEquals(listOf(false), poi("北山路口").votes.values.toList()) // one vote per rider: it moved
    }

    @Test
    fun restStationCardVerifiedWithoutPhotos() {
        openLakeMap()
        tapMarker("湖畔小站")
        compose.waitForText("0人来过", substring = true)
        listOf("杭州", "驿站", "湖畔路").forEach { compose.onNodeWithText(it).assertExists() }
        tap("\uD83D\uDCCD 我来过")
        // Both must hold: the backend counts one verification, and no "人来过" text remains anywhere.
        until { poi("湖畔小站").verifications == 1 && !shown("人来过") } // the card closes
    }

    @Test
    fun cameraVerifiedWithNoteAndPhoto() {
        openLakeMap()
        tapMarker("北山路口")
        tap("我也拍到了")
        compose.waitForText("验证此摄像头")
        // hasSetTextAction with onNode requires exactly one editable field in the verification
        // form, or it fails.
        compose.onNode(hasSetTextAction()).performTextInput("高架入口有两个探头")
        tap("添加照片")
        // Must come right after the "添加照片" tap, because pickPhoto takes the activity-for-result
        // request that tap started.
        pickPhoto()
        tap("提交验证")
        until { poi("北山路口").verifications == 1 }
        // Exactly one photo is stored, and the typed note travels with it as its "note" field.
        assertEquals("高架入口有两个探头", poi("北山路口").photos.single().getString("note"))
    }

    @Test
    @Config(qualifiers = "+xxhdpi")
    fun correctionRefusedWithoutErrorTypeThenFiledWithMovedPosition() {
        openLakeMap()
        tapMarker("湖畔小站")
        tap("\uD83D\uDCDD 纠错")
        compose.waitForText("标注纠错")
        compose.onNode(hasSetTextAction()).performTextInput("驿站搬到了路对面")
        compose.onNodeWithText("提交纠错").assertIsNotEnabled() // no error type ticked
        tap("位置不准")
        tap("在地图上选择正确位置")
        compose.waitForText("确认位置")
        // The picker opens in a dialog with its own window, so its MapView is found under the
        // dialog's decor view, not the activity's.
        val picker = findMapView(ShadowDialog.getLatestDialog().window!!.decorView)!! // the picker's own window
        assertEquals(105, picker.overlays.filterIsInstance<Marker>().single().icon.intrinsicWidth) // 35dp at density 3
        // The test relies on the picker's centre being the chosen position. (30.301, 120.191) sits
        // about 0.001 degrees from the stored (30.3, 120.19), and it must come back within 1e-5.
        compose.runOnUiThread { picker.controller.setCenter(GeoPoint(30.301, 120.191)) }
        tap("确认位置")
        compose.waitForText("正确位置：", substring = true)
        tap("提交纠错")
        compose.waitForText("你已提交纠错，等待审核中")
        val correction = poi("湖畔小站").corrections.single()
        // errorTypes is stored as a JSON array that holds only "location", from the single "位置不准"
        // tick.
        assertEquals("[\"location\"]", correction.getJSONArray("errorTypes").toString())
        assertEquals("驿站搬到了路对面", correction.getString("description"))
        val moved = correction.getJSONObject("correctedFields")
        assertEquals(30.301, moved.getString("latitude").toDouble(), 1e-5)
        assertEquals(120.191, moved.getString("longitude").toDouble(), 1e-5)
    }

    @Test
    fun reportByLongPressOffersItsCityNextTime() {
        openLakeMap()
        // The press lands a quarter of the way across and down the view, away from the seeded
        // markers near the centre, so it opens the report form instead of a card.
        longPress()
        compose.waitForText("上报禁摩点")
        // The form opens as a camera report, titled "上报禁摩点". These two taps switch it to a rest
        // station, whose "上报驿站" title must be gone once submitting finishes.
        tap("禁摩点")
        tap("驿站")
        tap("选择城市")
        tap("杭州市")
        // The first editable field is the road name, which the backend stores as
        // typeSpecific.roadName.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("保俶路")
        tap("提交上报")
        // Three POIs means the two seeded ones plus this report. The last value in the store is
        // read as the new one.
        until { backend.server.pois.pois.size == 3 && !shown("上报驿站") }
        val reported = backend.server.pois.pois.values.last().fields
        assertEquals(listOf("rest_station", "杭州市", "保俶路"), listOf(reported.getString("poiType"), reported.getString("city"), reported.getJSONObject("typeSpecific").getString("roadName")))
        longPress()
        compose.waitForText("上报禁摩点")
        // On the next long press the form already offers "杭州市", the city chosen in the previous
        // report.
        compose.onNodeWithText("杭州市").assertExists()
    }

    @Test
    fun filterChangeReloadsTheShownBox() {
        openMap()
        tap("筛选")
        // With "禁摩抓拍" toggled in the filter, the load after the pan must bring in the rest station
        // without the camera.
        tap("禁摩抓拍")
        panToLake()
        until { marker("湖畔小站") != null } // loaded without cameras
        // "全部显示" must reload the box already on screen. The camera can only appear through that
        // reload, because the map is not panned again.
        tap("全部显示")
        until { marker("北山路口") != null } // the map has not moved
    }

    @Test
    fun cameraReportSendsTheChosenRestriction() {
        openLakeMap()
        longPress()
        compose.waitForText("上报禁摩点")
        tap("选择城市")
        tap("杭州市")
        // Index 7 scrolls the form's lazy list far enough that the road-name field and the submit
        // button are composed and reachable.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(7) // down to the submit button
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("保俶路")
        compose.onNodeWithText("提交上报").assertIsNotEnabled() // a snap point needs its restriction
        tap("外地车牌限行")
        tap("提交上报")
        // Waits until the backend holds the third POI and the "上报禁摩点" form is gone.
        until { backend.server.pois.pois.size == 3 && !shown("上报禁摩点") }
        val (id, reported) = backend.server.pois.pois.values.last().let { it.id to it.fields }
        assertEquals("out_of_town_plate", reported.getJSONObject("typeSpecific").getString("restrictionType"))
        // The new marker is found by its backend id. Tapping at its stored coordinates must open a
        // card that shows the chosen restriction's text, "外牌摩托限行".
        until { map().overlays.filterIsInstance<Marker>().any { (it.relatedObject as? MapPOI)?.id == id } }
        compose.tapMapAt(map(), GeoPoint(reported.getDouble("latitude"), reported.getDouble("longitude")))
        compose.waitForText("外牌摩托限行")
    }

    /**
     * Calls onLongPress on the first MapEventsOverlay from the UI thread, bypassing gesture
     * detection, with an ACTION_DOWN event at a quarter of the view's width and height.
     */
    private fun longPress() = compose.runOnUiThread {
        val map = map()
        map.overlays.filterIsInstance<MapEventsOverlay>().first()
            .onLongPress(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, map.width / 4f, map.height / 4f, 0), map)
    }

    /** The system picker hands back a picture from the app's cache. */
    private fun pickPhoto() {
        // A real 64x48 PNG is written to the app's cache, so the app can open and decode the file
        // URI handed back to it.
        val uri = Uri.fromFile(File(backend.app.cacheDir, "camera.png").apply {
            outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        })
        val activity = shadowOf(compose.activity)
        // nextStartedActivityForResult takes the pending request. It must be an ACTION_GET_CONTENT
        // picker, and the result is delivered back against that same intent with the file URI as
        // its data.
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        compose.waitForIdle()
    }
}
