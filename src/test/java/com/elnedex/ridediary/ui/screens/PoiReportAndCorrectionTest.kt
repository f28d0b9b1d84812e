package com.elnedex.ridediary.ui.screens

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.elnedex.ridediary.model.MapPOI
import com.elnedex.ridediary.net.RideDiaryApiClient
import com.elnedex.ridediary.ui.VmJobsTest
import com.elnedex.ridediary.ui.map.mapView
import java.io.File
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.overlay.MapEventsOverlay
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Reporting a POI (a long press on the POI map) and correcting one. No screen hosts the correction pieces (no correction
 * dialog exists and POIInfoBubble offers no correction), so they are laid out as that dialog's list would be.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h800dp")
@OptIn(ExperimentalTestApi::class)
class PoiReportAndCorrectionTest : VmJobsTest() {
    @get:Rule(order = 0)
    val host = HostActivityRule()

    // The POI helpers' coroutines resume on the main thread, as in the app (their toasts need its looper).
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())

    private val client by lazy { RideDiaryApiClient(app).apply { baseUrl = server.baseUrl } }

    private fun tap(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    private fun until(condition: () -> Boolean) = compose.waitUntil(20_000, condition)

    /** A picture in the app's cache, handed back by the system picker. */
    private fun photo(): Uri = Uri.fromFile(File(app.cacheDir, "camera.png").apply {
        outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    })

    private fun pickPhoto(uri: Uri) {
        val activity = shadowOf(compose.activity)
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        compose.waitForIdle()
    }

    /** A long press on the POI map opens the report dialog; it submits through reportPoiAndRefresh. */
    @Test
    @Config(qualifiers = "h1200dp") // the whole form in view
    fun reportNewPoiWithPhoto() {
        PoiCityPrefs.save(app, "杭州市") // the city of the last report is offered again
        RideDiaryApiClient(app).baseUrl = server.baseUrl // the app's own setting, pointed at the stand-in
        compose.setContent { POIMapScreen(onClose = {}, onBack = {}) }
        compose.waitForIdle()
        val map = compose.activity.mapView()
        compose.runOnUiThread { // the map's own long press
            map.overlays.filterIsInstance<MapEventsOverlay>().first()
                .onLongPress(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, map.width / 2f, map.height / 2f, 0), map)
        }
        compose.mainClock.advanceTimeBy(100)
        compose.waitForIdle()
        tap("添加照片")
        pickPhoto(photo())
        tap("提交")
        until { compose.onAllNodes(hasText("提交")).fetchSemanticsNodes().isEmpty() }
        val reported = server.pois.pois.values.single()
        assertEquals(
            listOf("camera", "杭州市", "snap_point"),
            listOf(reported.fields.getString("poiType"), reported.fields.getString("city"), reported.fields.getJSONObject("typeSpecific").getString("cameraType")),
        )
        assertEquals(1, reported.photos.size)
    }

    /** The correction pieces laid out as the dialog's list would be; the submit item hands the choices to submitPoiCorrection. */
    @Test
    fun submitCorrection() {
        val selected = mutableStateOf<MapPOI?>(runBlocking {
            client.reportPoi("rest_station", 30.282, 120.162, "杭州", "湖畔小站", "", null, emptyList())
            client.fetchPOIs(30.2, 120.1, 30.3, 120.2).pois.single()
        })
        val types = mutableStateListOf<String>()
        val fields = mutableStateMapOf<String, String>()
        val description = mutableStateOf("")
        compose.setContent {
            val scope = rememberCoroutineScope()
            LazyColumn {
                item { POICorrectionDialogTypesItem(listOf("wrong_location" to "位置不准", "closed" to "已不存在"), types, fields, mutableStateOf(false)) }
                item { POICorrectionDialogDescriptionItem(description) }
                item {
                    POICorrectionDialogSubmitItem(types, { errorTypes, text, photos, corrected ->
                        scope.launch { submitPoiCorrection(photos, corrected, client, selected.value!!, errorTypes, text, app, null, selected) }
                    }, mutableStateListOf(), fields, description)
                }
            }
        }
        tap("已不存在")
        compose.onNode(hasSetTextAction()).performTextInput("驿站已关门")
        tap("提交纠错")
        until { selected.value?.correctionStatus?.reviewStatus == "pending" }
        val correction = server.pois.pois.values.single().corrections.single()
        assertEquals(listOf("[\"closed\"]", "驿站已关门"), listOf(correction.getJSONArray("errorTypes").toString(), correction.getString("description")))
    }
}
