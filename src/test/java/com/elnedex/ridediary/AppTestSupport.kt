/*
 * Supplies the JUnit rules and Compose test helpers shared by the activity tests. AppBackend
 * prepares the server, the API client's base URL, the update checker and the consent flag in
 * before(). appRules chains it outside the Compose rule, so all of this is in place before
 * MainActivity launches, and the server stops only after the activity rule has finished.
 * waitForText and screenText handle waiting and failure reports.
 */
package com.elnedex.ridediary

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.elnedex.ridediary.net.RideDiaryApiClient
import com.elnedex.ridediary.stubs.StubServer
import com.elnedex.ridediary.update.UpdateChecker
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule

/**
 * Starts the stand-in backend and points the app's settings (base URL, update-check URL) at it
 * before MainActivity starts. [consent] stores the privacy agreement beforehand; [seed] runs first
 * with a client of its own whose session is then dropped, so the app starts as a new guest.
 */
class AppBackend(
    private val consent: Boolean = true,
    private val seed: suspend AppBackend.(RideDiaryApiClient) -> Unit = {},
) : ExternalResource() {
    val server = StubServer()
    val app: Application get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        // The library caches its AndroidViewModelFactory, with the Application it holds, in a
        // static field; each test has a new Application, so the cached factory is dropped.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        server.start()
        val client = RideDiaryApiClient(app)
        // updateBaseUrl runs before seed, so every seed request reaches this server. seed receives
        // the AppBackend as its receiver, so it can use app and server.
        runBlocking {
            client.updateBaseUrl(server.baseUrl)
            seed(client)
        }
        client.clearGuestSession()
        UpdateChecker.attach(app)
        UpdateChecker.versionCheckUrl = "${server.baseUrl}/version.json"
        // commit writes synchronously, so the flag is stored before the Compose rule starts
        // MainActivity.
        app.getSharedPreferences("ride_diary_android", Context.MODE_PRIVATE).edit()
            .putBoolean("privacy_agreed", consent).commit()
    }

    // Runs after the Compose rule has closed the activity, following the chain order in appRules.
    override fun after() = server.stop()
}

/** The backend rule around the compose rule that launches MainActivity. */
fun appRules(backend: AppBackend, compose: AndroidComposeTestRule<*, MainActivity>): TestRule =
    RuleChain.outerRule(backend).around(compose)

fun mainActivityRule() = createAndroidComposeRule<MainActivity>()

/** Waits (up to 10 s) until [text] is shown. */
fun AndroidComposeTestRule<*, *>.waitForText(text: String, substring: Boolean = false) = try {
    // On timeout, the current screen texts are printed before the failure is rethrown, which shows
    // what was there instead of the expected text.
    waitUntil(10_000) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }
} catch (e: Throwable) { println("[app] waited for $text; screen: " + screenText()); throw e }

/** The texts on screen (every window, dialogs too), in layout order, on one line. */
fun SemanticsNodeInteractionsProvider.screenText(): String {
    val texts = mutableListOf<String>()
    fun walk(node: SemanticsNode) {
        // The walk is pre-order, so a node's own texts come before its children's. useUnmergedTree
        // keeps the texts of merged children as separate entries.
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
        node.children.forEach(::walk)
    }
    onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
    return texts.joinToString(" | ")
}
