/*
 * Runs end-to-end scenarios through MainActivity under Robolectric. Each test gets a freshly
 * seeded backend, drives the UI with Compose finders, and reads the activity's view model to wait
 * for state the screen does not show. openTab, openPublishedTrack, back, scrollTo, fix and
 * sharedText are the shared steps the tests build on.
 */
package com.elnedex.ridediary

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import com.elnedex.ridediary.model.LocalRideTrack
import com.elnedex.ridediary.model.TrackPoint
import com.elnedex.ridediary.storage.LocalRideTrackStore
import com.elnedex.ridediary.ui.AppTab
import com.elnedex.ridediary.ui.map.findMapViews
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.util.concurrent.TimeUnit

/**
 * The shell's jobs through MainActivity against the stand-in backend: another rider has published
 * "西湖环线" and a route guide; this phone holds one recorded ride, "江边夜骑".
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class ShellJobsTest {
    /**
     * The seed logs in as a member, creates r1 with its points and publishes it, adds guide g1,
     * saves rides local1 and local2 on the device, and grants fine and coarse location. All of
     * this happens before MainActivity starts.
     */
    private val backend = AppBackend(seed = { client ->
        client.authenticateMember("13900000001", "secret1", true)
        val published = ride("r1", "西湖环线", 30.27)
        client.createCloudTrack(published)
        client.uploadTrackPoints(published.id, published.points, 0)
        client.publishTrack(published, 0, 0)
        client.createRouteGuide("g1", "杭州山路", "浙江", "杭州", "从龙井出发", emptyList())
        LocalRideTrackStore(app).saveTracks(listOf(ride("local1", "江边夜骑", 30.20), ride("local2", "湖畔晨骑", 30.22)))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    })
    private val compose = mainActivityRule()
    @get:Rule val rules = appRules(backend, compose)

    private val vm get() = compose.activity.viewModel

    /**
     * Each ride has five points at one longitude, 0.001° of latitude and ten seconds apart. Four
     * gaps of about 111.2 m give the 444.8 m total, and each ride's 3600 s is what the statistics
     * test adds up.
     */
    private fun ride(id: String, title: String, lat0: Double) = LocalRideTrack(
        id = id, title = title, subtitle = "沿湖慢骑", startedAt = "2024-05-01T08:00:00Z", endedAt = "2024-05-01T09:00:00Z",
        durationSeconds = 3600.0, totalDistanceMeters = 444.8, pointCount = 5, tags = listOf("城市"),
        points = (0 until 5).map {
            // Point n sits at lat0 + n × 0.001, so local1 runs from 30.200 to 30.204 and local2
            // from 30.220 to 30.224, both at longitude 120.15.
            TrackPoint("$id-p$it", Instant.parse("2024-05-01T08:00:00Z").plusSeconds(it * 10L).toString(), lat0 + it * 0.001, 120.15, 10.0, 8.0, it)
        },
    )

    private fun openTab(tab: AppTab) {
        // Tabs are tapped only after the view model reports a guest session. The app sets this up
        // itself, because the seed cleared its session.
        compose.waitUntil(10_000) { vm.uiState.value.currentSessionRole == "guest" }
        // Requiring a selectable node picks the tab itself rather than another text with the same
        // title.
        compose.onNode(hasText(tab.title) and isSelectable()).performClick()
    }

    private fun back() {
        // The back press goes through the activity's dispatcher on the UI thread, so the most
        // recently added enabled callback handles it first.
        compose.activity.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    /**
     * Needs exactly one scrollable node, and scrolls it until a node with exactly this text is
     * composed.
     */
    private fun scrollTo(text: String) = compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))

    private fun openPublishedTrack() {
        openTab(AppTab.DISCOVER)
        compose.onNodeWithText("搜索").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("西湖")
        // The search button is matched as a clickable node with this text that is not an editable
        // field.
        compose.onNode(hasText("搜索") and hasClickAction() and !hasSetTextAction()).performClick()
        compose.waitForText("西湖环线")
        compose.onNodeWithText("西湖环线").performClick()
        compose.waitForText("分享的路线详情")
        // Waiting on selectedDetail as well as the heading makes sure r1's detail has loaded, not
        // just the screen around it.
        compose.waitUntil(10_000) { vm.uiState.value.selectedDetail?.track?.id == "r1" }
    }

    @Test
    fun discoverOpensTrackDetailAndRiderProfileThenBack() {
        openPublishedTrack()
        // The uploader label is found by its prefix plus the owner's display name from the loaded
        // detail, as a substring match.
        compose.onNodeWithText("分享者：" + vm.uiState.value.selectedDetail!!.track.ownerDisplayName!!, substring = true).performClick()
        // The profile counts as open once its route list contains r1.
        compose.waitUntil(10_000) { vm.uiState.value.profileTracks.any { it.id == "r1" } }
        back() // the profile closes first
        compose.onNodeWithText("分享的路线详情").assertExists()
        back()
        // Closing the detail is confirmed by selectedDetail turning null before the heading is
        // checked.
        compose.waitUntil(10_000) { vm.uiState.value.selectedDetail == null }
        compose.onNodeWithText("分享的路线详情").assertDoesNotExist()
    }

    @Test
    fun diaryRideDetailAndFullScreenMapAnnotationPointByTapping() {
        openTab(AppTab.DIARY)
        compose.waitForText("江边夜骑")
        compose.onNodeWithText("江边夜骑").performClick()
        compose.waitForText("路线描述")
        // A tap on the ride's map opens it full screen; there a long press picks the annotation point.
        val before = findMapViews(compose.activity.window.decorView)
        // The visible map present before the tap is the ride's preview; any map created afterwards
        // is the full-screen one.
        val preview = before.last { it.isShown }
        // The tap is fed straight into the map's events overlay at the view's centre, on the UI
        // thread.
        compose.activity.runOnUiThread { preview.events().onSingleTapConfirmed(preview.centerPress(), preview) }
        compose.waitUntil(10_000) { findMapViews(compose.activity.window.decorView).size > before.size }
        // The full-screen map is the one MapView that was not there before. single fails if the
        // tap created none, or more than one.
        val map = (findMapViews(compose.activity.window.decorView) - before.toSet()).single()
        compose.activity.runOnUiThread { map.events().onLongPress(map.centerPress(), map) }
        // The long press snapped to the ride and shows the pending-point card. The note dialog it
        // opens over the osmdroid map never lets Compose idle under Robolectric, so the test ends here.
        compose.waitForText("添加标注")
    }

    @Test
    fun diaryOpensTheRideStatistics() {
        openTab(AppTab.DIARY)
        compose.waitForText("骑行统计")
        compose.onNodeWithText("骑行统计").performClick()
        compose.waitForText("2 条轨迹") // both rides on 2024-05-01
        // Two rides of 3600 s each add up to the 2H0M total.
        compose.onNodeWithText("2H0M").assertExists()
        compose.onNodeWithText("每月统计").performClick()
        // Both rides start on the same day, so the monthly view shows one day with two tracks.
        compose.onNodeWithText("1 天 2 条轨迹").assertExists()
    }

    @Test
    fun diaryOpensThePoiMapAndItsBackButtonClosesIt() {
        openTab(AppTab.DIARY)
        compose.waitForText("POI地图")
        compose.onNodeWithText("POI地图").performClick()
        compose.waitForText("筛选")
        // This taps the screen's own back button, not the system back.
        compose.onNodeWithText("返回").performClick()
        compose.waitForText("轨迹地图")
        compose.onNodeWithText("筛选").assertDoesNotExist()
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp") // at w400dp-h900dp the description dialog never lets Compose idle on this host
    fun rideDetailSyncsItsEditedDescriptionToTheServer() {
        openTab(AppTab.DIARY)
        // The verification code is read from the debugCode field of the server's reply, then used
        // for the member login.
        val code = runBlocking { vm.apiClient.requestMemberVerificationCode("13900000002").debugCode!! }
        vm.loginMemberWithVerificationCode("13900000002", code)
        compose.waitUntil(10_000) { vm.uiState.value.currentSessionRole == "member" }
        compose.waitForText("江边夜骑")
        compose.onNodeWithText("江边夜骑").performClick()
        scrollTo("上传轨迹点")
        // Of the two nodes carrying this text, the second one is tapped.
        compose.onAllNodesWithText("上传轨迹点")[1].performClick()
        // The upload counts as done once local1 has a syncedAt time and no upload is still listed
        // as running.
        compose.waitUntil(10_000) { vm.uiState.value.localTracks.single { it.id == "local1" }.syncedAt != null && vm.uiState.value.uploadingTrackIds.isEmpty() }
        scrollTo("编辑路线描述")
        compose.onNodeWithText("编辑路线描述").performClick()
        // Both finders are limited to the dialog, so fields and buttons with the same text on the
        // screen behind it are not matched.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("江堤-大桥-码头")
        compose.onNode(hasText("保存") and hasAnyAncestor(isDialog())).performClick()
        compose.waitForText("描述、详情或标签有本地修改，点击同步到服务器。")
        scrollTo("描述、详情或标签有本地修改，点击同步到服务器。")
        compose.onAllNodesWithText("同步修改信息到云端")[1].performClick()
        // The server's stored subtitle is checked directly, which proves the edited description
        // was really sent.
        compose.waitUntil(10_000) { backend.server.tracks.tracks["local1"]?.meta?.optString("subtitle") == "江堤-大桥-码头" }
        compose.waitForText("已是最新")
    }

    @Test
    fun followingWithoutRecordingShowsTheDistancesAndTheOffRouteAlert() {
        openTab(AppTab.DIARY)
        compose.waitForText("江边夜骑")
        compose.onNodeWithText("江边夜骑").performClick()
        scrollTo("进入路线跟随")
        // The first matching node opens the follow screen, and the first 开始跟随 node then starts
        // following.
        compose.onAllNodesWithText("进入路线跟随")[0].performClick()
        compose.waitForText("开始跟随")
        compose.onAllNodesWithText("开始跟随")[0].performClick()
        // 仅跟随 follows without recording, which the final assertion checks by expecting no current
        // recording track.
        compose.onNodeWithText("仅跟随").performClick()
        // 30.202, 120.15 is exactly local1's middle point, so the deviation is zero and the panel
        // shows the on-route text.
        fix(30.202, 120.15, 0)
        compose.waitForText("在路线上 · 已完成", substring = true)
        // At about 30.2° latitude, 0.004° of longitude is roughly 111320 × cos 30.2° × 0.004 ≈ 385
        // m, which is beyond the deviation threshold.
        fix(30.202, 120.154, 5_000) // about 385 m east of the ride
        compose.waitForText("已偏离路线", substring = true)
        assertTrue(vm.currentRecordingTrack.value == null)
    }

    private fun fix(lat: Double, lon: Double, afterMillis: Long) {
        // The shadow clock is advanced before the fix is built, so its time stamps fall
        // afterMillis after the previous fix.
        ShadowSystemClock.advanceBy(afterMillis, TimeUnit.MILLISECONDS)
        val manager = compose.activity.getSystemService(LocationManager::class.java)
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            // An accuracy of 5 m together with the current time makes the fix precise and fresh.
            latitude = lat; longitude = lon; accuracy = 5f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    @Test
    fun mineAboutOpensTheAboutPage() {
        openTab(AppTab.MINE)
        // performScrollTo brings 关于 into view before the click, since it may lie below the visible
        // part of the list.
        compose.onNodeWithText("关于").performScrollTo().performClick()
        compose.waitForText("产品信息")
    }

    @Test
    fun recordTabStartsRecordingWithLocationPermission() {
        openTab(AppTab.RECORD)
        compose.waitForText("开始记录")
        compose.onNodeWithText("开始记录").performClick()
        compose.waitUntil(10_000) { vm.currentRecordingTrack.value?.isRecording == true }
        vm.discardCurrentRecording()
    }

    @Test
    fun trackDetailSharesTheTrackLink() {
        openPublishedTrack()
        compose.onNodeWithText("分享").performClick()
        // Only the end of the shared text is checked: it must finish with the server's public link
        // for r1.
        assertTrue(sharedText().endsWith("${backend.server.baseUrl}/tracks/public/r1"))
    }

    @Test
    fun routeGuideDetailSharesTheGuide() {
        openTab(AppTab.DISCOVER)
        compose.onNodeWithText("攻略").performClick()
        compose.waitForText("杭州山路")
        compose.onNodeWithText("杭州山路").performClick()
        compose.waitForText("分享至微信")
        compose.onNodeWithText("分享至微信").performClick()
        // The shared text is the guide's title, its description, and a prompt line ending in the
        // guide's link, separated by newlines.
        assertEquals("杭州山路\n从龙井出发\n点击用小程序查看攻略：${backend.server.baseUrl}/route-guides/g1", sharedText())
    }

    private fun sharedText(): String {
        // Waits until the share tap has started an activity, then takes it. It must be a chooser
        // wrapping the share intent, whose EXTRA_TEXT is returned.
        compose.waitUntil(10_000) { shadowOf(compose.activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        return (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    /**
     * The first MapEventsOverlay on the map is the one that receives the simulated tap and long
     * press.
     */
    private fun MapView.events() = overlays.filterIsInstance<MapEventsOverlay>().first()

    /**
     * Builds a down event at the view's centre, used for both the tap and the long press.
     */
    private fun MapView.centerPress() = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, width / 2f, height / 2f, 0)
}
