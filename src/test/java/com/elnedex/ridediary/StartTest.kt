/*
 * Drives the whole app under Robolectric on a 400×900 dp screen against a local stub server. Each
 * class builds an AppBackend and joins it to the main-activity Compose rule through appRules, then
 * reads and clicks what the first screens show. The consent test accepts the privacy prompt, waits
 * for a guest session and visits every tab. The two update tests seed the server's release JSON so
 * that the app's update check shows either a dialog that can be closed or one that blocks the app.
 */
package com.elnedex.ridediary

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.elnedex.ridediary.ui.AppTab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The start: consent, then the four tabs. Also the app's run command (README): it prints what
 * each first screen shows, with the app pointed at the stand-in backend.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class StartTest {
    /**
     * consent = false makes the app open on the privacy prompt instead of going straight to the
     * tabs.
     */
    private val backend = AppBackend(consent = false)
    private val compose = mainActivityRule()
    @get:Rule val rules = appRules(backend, compose)

    @Test
    fun consentThenTheFourTabs() {
        compose.waitForText("同意并继续")
        println("[app] consent: " + compose.screenText())
        compose.onNodeWithText("同意并继续").performClick()
        assertTrue(backend.app.getSharedPreferences("ride_diary_android", Context.MODE_PRIVATE).getBoolean("privacy_agreed", false))
        // The tabs are visited only once the view model holds a guest session, so each screen is
        // read with that session in place.
        compose.waitUntil(10_000) { compose.activity.viewModel.uiState.value.currentSessionRole == "guest" }
        // Text expected somewhere on each tab's first screen. It is matched as a substring, so a
        // longer label that contains it also passes.
        val firstText = mapOf(AppTab.DIARY to "导入", AppTab.RECORD to "骑行记录", AppTab.DISCOVER to "攻略", AppTab.MINE to "游客")
        for (tab in listOf(AppTab.RECORD, AppTab.DISCOVER, AppTab.MINE, AppTab.DIARY)) {
            // Tab buttons are matched by both title and selectability, so a heading with the same
            // words is not clicked instead.
            compose.onNode(hasText(tab.title) and isSelectable()).performClick()
            compose.waitForText(firstText.getValue(tab), substring = true)
            println("[app] ${tab.title}: " + compose.screenText())
        }
    }
}

/** The update check against the stand-in's version.json: the optional dialog can be dismissed, the forced one cannot. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class OptionalUpdateTest {
    /**
     * The optional and forced cases differ only in minVersionCode (1 here, 21 in the forced case)
     * and in the message. Both offer version code 25, named 1.4.0, with a download on the same
     * server.
     */
    private val backend = AppBackend(seed = {
        server.release.put("latestVersionCode", 25).put("latestVersionName", "1.4.0").put("minVersionCode", 1)
            .put("updateMessage", "新增路线攻略").put("downloadUrl", "${server.baseUrl}/app.apk")
    })
    private val compose = mainActivityRule()
    @get:Rule val rules = appRules(backend, compose)

    @Test
    fun optionalUpdateIsOfferedAndDismissed() {
        compose.waitForText("发现新版本")
        compose.onNodeWithText("新版本 1.4.0", substring = true).assertExists()
        compose.onNodeWithText("普通更新").performClick()
        // After the dialog is dismissed, the tab bar is reachable again.
        compose.onNode(hasText(AppTab.DIARY.title) and isSelectable()).assertExists()
    }
}

/**
 * Same release as the optional case, but with minVersionCode 21. The dialog cannot be closed, its
 * button opens the download in a VIEW intent, and the tabs stay hidden.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class ForcedUpdateTest {
    private val backend = AppBackend(seed = {
        server.release.put("latestVersionCode", 25).put("latestVersionName", "1.4.0").put("minVersionCode", 21)
            .put("updateMessage", "重要安全修复").put("downloadUrl", "${server.baseUrl}/app.apk")
    })
    private val compose = mainActivityRule()
    @get:Rule val rules = appRules(backend, compose)

    @Test
    fun forcedUpdateBlocksTheAppAndOpensTheDownload() {
        compose.waitForText("需要更新")
        compose.onNodeWithText("立即更新").performClick()
        // Robolectric records the started activity instead of launching it, so the intent can be
        // inspected. It must carry the exact download URL from the seed.
        val opened = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("${backend.server.baseUrl}/app.apk", opened.dataString)
        // The blocking dialog is still showing after the download has been opened.
        compose.onNodeWithText("需要更新").assertExists()
        compose.onNode(hasText(AppTab.DIARY.title) and isSelectable()).assertDoesNotExist()
    }
}
