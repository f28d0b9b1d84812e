/*
 * Runs UpdateChecker against a local stub server, rewriting the served release JSON between calls
 * to get a forced update, an optional update and no update in turn.
 */
package com.elnedex.ridediary.update

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.elnedex.ridediary.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    private val server = StubServer().start()

    /**
     * Stops the server that each test instance starts, so its port is freed.
     */
    @After
    fun stop() = server.stop()

    @Test
    fun forcedOptionalAndNoUpdate() = runBlocking<Unit> {
        UpdateChecker.attach(ApplicationProvider.getApplicationContext<Context>())
        UpdateChecker.versionCheckUrl = "${server.baseUrl}/version.json"
        // Every call writes into the same server.release object, so each release(...) replaces the
        // previous values before the next check.
        fun release(latest: Int, min: Int) = server.release.put("latestVersionCode", latest).put("minVersionCode", min)
            .put("updateMessage", "修复记录中断").put("downloadUrl", "${server.baseUrl}/app.apk")

        release(25, 21)
        val force = UpdateChecker.checkForUpdate() as UpdateCheckResult.ForceUpdate
        assertEquals(listOf(25, "修复记录中断"), listOf(force.info.latestVersionCode, force.info.updateMessage))
        release(25, 1)
        assertEquals(25, (UpdateChecker.checkForUpdate() as UpdateCheckResult.OptionalUpdate).info.latestVersionCode)
        release(20, 1)
        assertEquals(UpdateCheckResult.NoUpdate, UpdateChecker.checkForUpdate())
    }
}
