/*
 * Gates the main screen of the app behind privacy consent and an update check, then wires
 * view-model actions into `RideDiaryApp`. Consent is read from and written to shared preferences,
 * and until it is given only the consent screen is composed. After that, an update check writes
 * its result into a state holder. A forced update blocks the app with a dialog that cannot be
 * closed, and an optional update shows a dialog the user can dismiss. Only when neither dialog is
 * showing are the view-model state flows collected and the remembered action callbacks passed to
 * `RideDiaryApp`.
 */
package com.elnedex.ridediary

import android.content.Context
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.elnedex.ridediary.ui.screens.PrivacyConsentScreen
import com.elnedex.ridediary.update.UpdateCheckResult
import kotlinx.coroutines.launch

internal class MainActivityOnCreateContent(
    private val activity: MainActivity,
) {
    @Composable
    operator fun invoke() {
        val context = LocalContext.current
        val prefs = remember { context.getSharedPreferences("ride_diary_android", Context.MODE_PRIVATE) }
        // Read from preferences only once per composition. After that, this state alone decides
        // whether the consent screen shows, and `onAgree` updates the preference and the state
        // together.
        var privacyAgreed by remember { mutableStateOf(prefs.getBoolean("privacy_agreed", false)) }
        // Nothing else is shown until the privacy terms have been accepted.
        if (!privacyAgreed) {
            val onAgree = remember(prefs) { {
                // `apply()` writes asynchronously. Setting `privacyAgreed` on the next line is
                // what makes the recomposition move past the gate right away.
                prefs.edit().putBoolean("privacy_agreed", true).apply()
                privacyAgreed = true
            } }
            val onDecline = remember(activity) { {
                activity.finish()
            } }
            PrivacyConsentScreen(
                onAgree = onAgree,
                onDisagree = onDecline,
            )
            // Returning here means that no update check, flow collection or recording observer
            // starts before consent.
            return
        }

        // The `MutableState` itself is passed to `CheckUpdateCoroutine` so the coroutine can
        // publish its result. Null means no result yet, and in that case the main UI is shown.
        val updateResultState = remember { mutableStateOf<UpdateCheckResult?>(null) }
        val updateResult by updateResultState
        var updateDismissed by remember { mutableStateOf(false) }

        // Keyed on `Unit`, so the check runs once when this branch first enters composition and
        // does not rerun on recomposition.
        LaunchedEffect(Unit, block = CheckUpdateCoroutine(updateResultState))

        when (val result = updateResult) {
            is UpdateCheckResult.ForceUpdate -> {
                // `onDismissRequest` is empty and there is no dismiss button, so back or an
                // outside tap cannot close this dialog. Any exception from `startActivity` is
                // caught, which leaves the dialog in place.
                AlertDialog(
                    onDismissRequest = {},
                    title = { Text("\u9700\u8981\u66f4\u65b0") },
                    text = { Text("\u5f53\u524d\u7248\u672c ${result.currentVersion} \u8fc7\u4f4e\uff0c\u65b0\u7248\u672c\u542b\u91cd\u8981\u5b89\u5168\u4fee\u590d\uff0c\u8bf7\u7acb\u5373\u66f4\u65b0\u540e\u7ee7\u7eed\u4f7f\u7528\u3002\n\n${result.message}") },
                    confirmButton = {
                        TextButton(onClick = {
                            try { context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(result.downloadUrl))) } catch (_: Exception) {}
                        }) { Text("\u7acb\u5373\u66f4\u65b0") }
                    },
                )
                // Returning keeps the main UI out of composition for as long as the result is
                // `ForceUpdate`.
                return
            }
            is UpdateCheckResult.OptionalUpdate -> {
                // `updateDismissed` is plain `remember` state, not saved to preferences. Both the
                // outside tap and the dismiss button set it, and doing so lets the main UI
                // compose.
                if (!updateDismissed) {
                    AlertDialog(
                        onDismissRequest = { updateDismissed = true },
                        title = { Text("\u53d1\u73b0\u65b0\u7248\u672c") },
                        text = { Text("\u65b0\u7248\u672c ${result.latestVersion} \u73b0\u5df2\u53d1\u5e03\uff08\u5f53\u524d\u7248\u672c ${result.currentVersion}\uff09\n\n${result.message}") },
                        confirmButton = {
                            TextButton(onClick = {
                                try { context.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(result.downloadUrl))) } catch (_: Exception) {}
                            }) { Text("\u7acb\u5373\u4e0b\u8f7d") }
                        },
                        dismissButton = { TextButton(onClick = { updateDismissed = true }) { Text("\u666e\u901a\u66f4\u65b0") } },
                    )
                    return
                }
            }
            else -> {}
        }

        // Reading `.value` from `collectAsState()` subscribes this composable, so each new
        // emission recomposes it and `RideDiaryApp`.
        val state = activity.viewModel.uiState.collectAsState().value
        val recordingTrack = activity.viewModel.currentRecordingTrack.collectAsState().value
        // Starts once when the main UI first composes, not on every recomposition.
        LaunchedEffect(Unit) { activity.observeRecording() }
        // Coroutines launched from this scope by the select actions belong to this composition and
        // are cancelled when it leaves.
        val scope = rememberCoroutineScope()
        val selectTrackFilterAction = remember(activity.viewModel) { SelectDiscoverFilterRef(activity.viewModel) }
        val selectGuideFilterAction = remember(activity.viewModel) { SelectRouteGuideFilterFunction(activity.viewModel) }
        // A bound reference creates a new function object each time it is evaluated. Remembering
        // it, keyed on the view model, keeps the instance stable across recompositions so
        // `RideDiaryApp` receives the same callback.
        val startRecordingAction = remember(activity.viewModel) { activity.viewModel::startRecording }
        val stopRecordingAction = remember(activity.viewModel) { activity.viewModel::stopRecording }
        val toggleTrackLikeAction = remember(activity.viewModel) { ToggleLikeRef(activity.viewModel) }
        val toggleGuideLikeAction = remember(activity.viewModel) { activity.viewModel::toggleRouteGuideLike }
        val cancelPendingRecordingAction = remember(activity.viewModel) { activity.viewModel::discardCurrentRecording }
        // Bound to `loginMemberWithVerificationCode`. The short name is only the local label.
        val loginAction = remember(activity.viewModel) { LoginMemberWithVerificationCodeReference(activity.viewModel) }
        val logoutAction = remember(activity.viewModel) { SignOutGuestSessionReference(activity.viewModel) }
        val updateGuideAction = remember(activity.viewModel) { activity.viewModel::updateRouteGuide }
        val createGuideAction = remember(activity.viewModel) { activity.viewModel::createRouteGuide }
        // Keyed on `activity` rather than the view model, so `activity.viewModel` is read each
        // time the lambda is called instead of being captured once.
        val submitBugFeedbackAction: (String) -> Unit = remember(activity) {
            { content -> activity.viewModel.submitBugFeedback(content) }
        }
        val fetchBugFeedbackAction: () -> Unit = remember(activity) {
            { activity.viewModel.fetchBugFeedback() }
        }
        val replyToBugFeedbackAction: (String, String) -> Unit = remember(activity) {
            { feedbackId, reply -> activity.viewModel.replyToBugFeedback(feedbackId, reply) }
        }
        val refreshTracksPageAction = remember(activity.viewModel) { RefreshTracksRef(activity.viewModel) }
        val loadGuideDetailAction = remember(activity.viewModel) { OpenRouteGuideFunction(activity.viewModel) }
        val refreshGuidesPageAction = remember(activity.viewModel) { LoadRouteGuidesRef(activity.viewModel) }
        val deleteTrackItemAction = remember(activity.viewModel) { activity.viewModel::deleteLocalTracks }
        // Each selection runs `selectTrack` in a new coroutine, so the tap handler returns at
        // once. The title may be null here, while the guide snippet below is non-null.
        val onSelectTrackAction: (String, String?) -> Unit = remember(scope, activity, context) {
            { trackId, title ->
                scope.launch { activity.selectTrack(trackId, title, context) }
            }
        }
        val onSelectGuideAction: (String, String) -> Unit = remember(scope, activity, context) {
            { guideId, snippet ->
                scope.launch { activity.selectGuide(guideId, snippet, context) }
            }
        }
        // Arguments are passed by position, so their order must follow the parameter list of
        // `RideDiaryApp` rather than the declaration order above. Many actions share a type such
        // as `() -> Unit`, so swapping two of them would still compile and wire the wrong handler.
        // `RideDiaryApp` binds the remaining view-model actions itself.
        RideDiaryApp(
            state,
            recordingTrack,
            selectTrackFilterAction,
            selectGuideFilterAction,
            startRecordingAction,
            stopRecordingAction,
            toggleTrackLikeAction,
            toggleGuideLikeAction,
            cancelPendingRecordingAction,
            loginAction,
            logoutAction,
            updateGuideAction,
            createGuideAction,
            submitBugFeedbackAction,
            fetchBugFeedbackAction,
            replyToBugFeedbackAction,
            refreshTracksPageAction,
            loadGuideDetailAction,
            refreshGuidesPageAction,
            deleteTrackItemAction,
            onSelectTrackAction,
            onSelectGuideAction,
            activity.viewModel,
        )
    }
}
