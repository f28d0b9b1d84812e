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
import com.elnedex.ridediary.update.UpdateChecker
import kotlinx.coroutines.launch

internal class MainActivityOnCreateContent(
    private val activity: MainActivity,
) {
    @Composable
    operator fun invoke() {
        val context = LocalContext.current
        // The `remember` has no key, so the preferences handle is fetched once per composition
        // entry and reused on every recomposition.
        val prefs = remember { context.getSharedPreferences("ride_diary_android", Context.MODE_PRIVATE) }
        // Read from preferences only when first composed. From then on `onAgree` updates this
        // state and the stored flag together, so the screen switches without reading preferences
        // again.
        var privacyAgreed by remember { mutableStateOf(prefs.getBoolean("privacy_agreed", false)) }
        // Nothing else is shown until the privacy terms have been accepted.
        if (!privacyAgreed) {
            // Remembered so the consent screen gets the same lambda on each recomposition instead
            // of a new one.
            val onAgree = remember(prefs) { {
                // `apply()` writes in the background, so the state is set directly on the next
                // line rather than waiting for the write to finish.
                prefs.edit().putBoolean("privacy_agreed", true).apply()
                privacyAgreed = true
            } }
            // Declining stores nothing, so the consent screen appears again on the next launch.
            val onDecline = remember(activity) { {
                activity.finish()
            } }
            PrivacyConsentScreen(
                onAgree = onAgree,
                onDecline = onDecline,
            )
            // This early return is what gates everything below. Until consent is given, the update
            // check, the view-model collection and `observeRecording` never enter composition.
            return
        }

        // Null until `checkForUpdate` returns. While it is null the `when` falls through and the
        // main app shows. Plain `remember` does not survive activity recreation, so this result
        // and `updateDismissed` reset, and the check runs again.
        var updateResult by remember { mutableStateOf<UpdateCheckResult?>(null) }
        // Kept only in memory. A dismissed optional update is offered again when this content is
        // next composed from scratch.
        var updateDismissed by remember { mutableStateOf(false) }

        // Keyed on `Unit`, so the check runs once each time this branch enters composition.
        // Because it sits after the consent return, it only starts once the terms are accepted.
        LaunchedEffect(Unit) { updateResult = UpdateChecker.checkForUpdate() }

        // Copied into a local so the branches can smart-cast it. A delegated `var` cannot be
        // smart-cast.
        when (val result = updateResult) {
            is UpdateCheckResult.ForceUpdate -> {
                // `onDismissRequest` is empty and there is no dismiss button, so back presses and
                // outside taps leave the dialog up. Together with the return below, the app cannot
                // be reached past this point. A failed `startActivity`, such as a bad URL or no
                // app that can open it, is swallowed and the dialog stays.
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
                // Nothing below is composed while a forced update is pending, including the
                // view-model collectors.
                return
            }
            is UpdateCheckResult.OptionalUpdate -> {
                // Dismissing by tapping outside, by back, or by the dismiss button all set the
                // same flag, after which the main app is composed.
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
                    // While the optional dialog is open, the main app is not composed behind it.
                    // It appears only after dismissal.
                    return
                }
            }
            else -> {}
        }

        // Collection of the UI state and the recording track starts only after both gates above
        // have passed.
        val state = activity.viewModel.uiState.collectAsState().value
        val recordingTrack = activity.viewModel.currentRecordingTrack.collectAsState().value
        // Runs once per composition entry, for the same reason as the update check.
        LaunchedEffect(Unit) { activity.observeRecording() }
        val scope = rememberCoroutineScope()
        // Each `viewModel::x` reference makes a new function object every time it is evaluated.
        // Remembering them keyed on the view model hands `RideDiaryApp` the same instances across
        // recompositions, so parameters stay equal and unchanged parts can skip. The same pattern
        // applies to every action below.
        val loadInitialDataAction: () -> Unit = remember(activity.viewModel) { activity.viewModel::loadInitialData }
        val selectTabAction = remember(activity.viewModel) { activity.viewModel::selectTab }
        val selectTrackFilterAction = remember(activity.viewModel) { activity.viewModel::selectTrackFilter }
        val disconnectNavigationAction = remember(activity.viewModel) { activity.viewModel::disconnectAiNavigationSession }
        val refreshNavigationAction = remember(activity.viewModel) { activity.viewModel::refreshAiNavigationSession }
        val selectGuideFilterAction = remember(activity.viewModel) { activity.viewModel::selectGuideFilter }
        val updateDraftTitleAction = remember(activity.viewModel) { activity.viewModel::updateDraftTitle }
        val updateDraftNoteAction = remember(activity.viewModel) { activity.viewModel::updateDraftNote }
        val clearTrackFilterAction = remember(activity.viewModel) { activity.viewModel::clearTrackFilter }
        val updateDraftTrackTypeAction = remember(activity.viewModel) { activity.viewModel::updateDraftTrackType }
        val startRecordingAction = remember(activity.viewModel) { activity.viewModel::startRecording }
        val stopRecordingAction = remember(activity.viewModel) { activity.viewModel::stopRecording }
        val savePendingRecordingAction = remember(activity.viewModel) { activity.viewModel::savePendingRecording }
        val toggleTrackLikeAction = remember(activity.viewModel) { activity.viewModel::toggleTrackLike }
        val toggleGuideLikeAction = remember(activity.viewModel) { activity.viewModel::toggleGuideLike }
        val recordGuideViewAction = remember(activity.viewModel) { activity.viewModel::recordGuideView }
        val cancelPendingRecordingAction = remember(activity.viewModel) { activity.viewModel::cancelPendingRecording }
        val updateGuideDraftTitleAction = remember(activity.viewModel) { activity.viewModel::updateGuideDraftTitle }
        val openCommunityGuideEditorAction = remember(activity.viewModel) { activity.viewModel::openCommunityGuideEditor }
        val openGuideEditorAction = remember(activity.viewModel) { activity.viewModel::openGuideEditor }
        val closeGuideEditorAction = remember(activity.viewModel) { activity.viewModel::closeGuideEditor }
        // Bound to `loginVerificationCode`. The short name is only the local label.
        val loginAction = remember(activity.viewModel) { activity.viewModel::loginVerificationCode }
        val updateGuideDraftSummaryAction = remember(activity.viewModel) { activity.viewModel::updateGuideDraftSummary }
        val saveCommunityGuideWithStatusAction = remember(activity.viewModel) { activity.viewModel::saveCommunityGuideWithStatus }
        val updateGuideDraftRiskAction = remember(activity.viewModel) { activity.viewModel::updateGuideDraftRisk }
        val updateGuideDraftRouteAction = remember(activity.viewModel) { activity.viewModel::updateGuideDraftRoute }
        val closeCommunityGuideEditorAction = remember(activity.viewModel) { activity.viewModel::closeCommunityGuideEditor }
        val logoutAction = remember(activity.viewModel) { activity.viewModel::logout }
        val renameRecordingAction = remember(activity.viewModel) { activity.viewModel::renameRecording }
        val setRecordingCoverAction = remember(activity.viewModel) { activity.viewModel::setRecordingCover }
        val updateGuideDraftCautionAction = remember(activity.viewModel) { activity.viewModel::updateGuideDraftCaution }
        val updateRecordingNoteInFolderAction = remember(activity.viewModel) { activity.viewModel::updateRecordingNoteInFolder }
        val updateGuideDraftPreferenceAction = remember(activity.viewModel) { activity.viewModel::updateGuideDraftPreference }
        val updateGuideAction = remember(activity.viewModel) { activity.viewModel::updateGuide }
        val closeCreateFolderAction = remember(activity.viewModel) { activity.viewModel::closeCreateFolder }
        val updateGuideCommunityDraftTitleAction = remember(activity.viewModel) { activity.viewModel::updateGuideCommunityDraftTitle }
        val updateGuideCommunityDraftSummaryAction = remember(activity.viewModel) { activity.viewModel::updateGuideCommunityDraftSummary }
        val updateRecordingTrackTypeAction = remember(activity.viewModel) { activity.viewModel::updateRecordingTrackType }
        val handleSystemBackAction = remember(activity.viewModel) { activity.viewModel::handleSystemBack }
        val consumeGuideDraftMediaMessageAction = remember(activity.viewModel) { activity.viewModel::consumeGuideDraftMediaMessage }
        // Bound to `openCreateFolder`, so invoking it opens the folder-creation flow. Folders are
        // actually created through `createNamedFolderAction`.
        val createTrackFolderAction = remember(activity.viewModel) { activity.viewModel::openCreateFolder }
        val updateGuideCommunityDraftCaptionAction = remember(activity.viewModel) { activity.viewModel::updateGuideCommunityDraftCaption }
        val createGuideAction = remember(activity.viewModel) { activity.viewModel::createGuide }
        val createNamedFolderAction = remember(activity.viewModel) { activity.viewModel::createNamedFolder }
        val updateGuideDraftTextAction = remember(activity.viewModel) { activity.viewModel::updateGuideDraftText }
        val clearStartAddressAction = remember(activity.viewModel) { activity.viewModel::clearNavigationStartAddress }
        val updateNewFolderNameAction = remember(activity.viewModel) { activity.viewModel::updateNewFolderName }
        val setInitialMapLocationAction = remember(activity.viewModel) { activity.viewModel::setInitialMapLocation }
        val openBugFeedbackAction = remember(activity.viewModel) { activity.viewModel::openBugFeedback }
        val closeBugFeedbackAction = remember(activity.viewModel) { activity.viewModel::closeBugFeedback }
        val updateBugDraftAction = remember(activity.viewModel) { activity.viewModel::updateBugDraft }
        // These three wrap the call in a lambda keyed on the activity rather than referencing a
        // view-model member. `activity.viewModel` is therefore read each time the lambda runs, not
        // once when it is remembered.
        val submitBugFeedbackAction: (String) -> Unit = remember(activity) {
            { content -> activity.viewModel.submitBugFeedback(content) }
        }
        val fetchBugFeedbackAction: () -> Unit = remember(activity) {
            { activity.viewModel.fetchBugFeedback() }
        }
        val replyToBugFeedbackAction: (String, String) -> Unit = remember(activity) {
            { feedbackId, reply -> activity.viewModel.replyToBugFeedback(feedbackId, reply) }
        }
        val openAboutAction = remember(activity.viewModel) { activity.viewModel::openAbout }
        val closeAboutAction = remember(activity.viewModel) { activity.viewModel::closeAbout }
        val openVersionHistoryAction = remember(activity.viewModel) { activity.viewModel::openVersionHistory }
        val closeVersionHistoryAction = remember(activity.viewModel) { activity.viewModel::closeVersionHistory }
        val openPrivacyPolicyAction = remember(activity.viewModel) { activity.viewModel::openPrivacyPolicy }
        val closePrivacyPolicyAction = remember(activity.viewModel) { activity.viewModel::closePrivacyPolicy }
        val changeSpeakerModeAction = remember(activity.viewModel) { activity.viewModel::changeSpeakerMode }
        val changeBroadcastPriorityAction = remember(activity.viewModel) { activity.viewModel::changeBroadcastPriority }
        val refreshTracksPageAction = remember(activity.viewModel) { activity.viewModel::refreshTracksPage }
        val loadGuideDetailAction = remember(activity.viewModel) { activity.viewModel::loadGuideDetail }
        val refreshGuidesPageAction = remember(activity.viewModel) { activity.viewModel::refreshGuidesPage }
        val deleteTrackItemAction = remember(activity.viewModel) { activity.viewModel::deleteTrackItem }
        val deleteGuideItemAction = remember(activity.viewModel) { activity.viewModel::deleteGuideItem }
        val renameFolderAction = remember(activity.viewModel) { activity.viewModel::renameFolder }
        val deleteNamedFolderAction = remember(activity.viewModel) { activity.viewModel::deleteNamedFolder }
        val deleteRecordingAction = remember(activity.viewModel) { activity.viewModel::deleteRecording }
        val deleteRecordingFolderAction = remember(activity.viewModel) { activity.viewModel::deleteRecordingFolder }
        val logAction = remember(activity.viewModel) { activity.viewModel::log }
        val fetchNearbyEventListAction = remember(activity.viewModel) { activity.viewModel::fetchNearbyEventList }
        val downloadGuideToLibraryAction = remember(activity.viewModel) { activity.viewModel::downloadGuideToLibrary }
        val showTransientMessageAction = remember(activity.viewModel) { activity.viewModel::showTransientMessage }
        val startNavigationAction = remember(activity.viewModel) { activity.viewModel::startAiNavigationSession }
        val setPreferredMapProviderAction = remember(activity.viewModel) { activity.viewModel::setPreferredMapProvider }
        val selectNearbyCategoryAction = remember(activity.viewModel) { activity.viewModel::selectNearbyCategory }
        val updateNavigationStartAddressAction = remember(activity.viewModel) { activity.viewModel::updateNavigationStartAddress }
        val deleteDownloadedGuideAction = remember(activity.viewModel) { activity.viewModel::deleteDownloadedGuide }
        val stopNavigationAction = remember(activity.viewModel) { activity.viewModel::stopAiNavigationSession }
        val cancelNavigationPreviewAction = remember(activity.viewModel) { activity.viewModel::cancelNavigationPreview }
        val refreshNearbyEventsAction = remember(activity.viewModel) { activity.viewModel::refreshNearbyEvents }
        val loadHotCityGuidesAction = remember(activity.viewModel) { activity.viewModel::loadHotCityGuides }
        val loadDownloadedGuidesAction = remember(activity.viewModel) { activity.viewModel::loadDownloadedGuides }
        val clearGuideCacheAction = remember(activity.viewModel) { activity.viewModel::clearGuideCache }
        val preloadGuideToRamAction = remember(activity.viewModel) { activity.viewModel::preloadGuideToRam }
        val evictGuideFromRamAction = remember(activity.viewModel) { activity.viewModel::evictGuideFromRam }
        val updateGuideAutoDownloadAction = remember(activity.viewModel) { activity.viewModel::updateGuideAutoDownload }
        val updateGuideBandwidthAction = remember(activity.viewModel) { activity.viewModel::updateGuideBandwidth }
        val updateStorageLimitAction = remember(activity.viewModel) { activity.viewModel::updateStorageLimit }
        val clearAiTrackArticleAction = remember(activity.viewModel) { activity.viewModel::clearAiTrackArticle }
        val clearAiGuideArticleAction = remember(activity.viewModel) { activity.viewModel::clearAiGuideArticle }
        val dismissAiErrorAction = remember(activity.viewModel) { activity.viewModel::dismissAiError }
        val appendAiTrackPolishAction = remember(activity.viewModel) { activity.viewModel::appendAiTrackPolish }
        val appendAiGuidePolishAction = remember(activity.viewModel) { activity.viewModel::appendAiGuidePolish }
        val generateAiTrackArticleAction = remember(activity.viewModel) { activity.viewModel::generateAiTrackArticle }
        val generateAiGuideArticleAction = remember(activity.viewModel) { activity.viewModel::generateAiGuideArticle }
        val generateAiCoverImageAction = remember(activity.viewModel) { activity.viewModel::generateAiCoverImage }
        val appendAiTrackImageToEditorAction = remember(activity.viewModel) { activity.viewModel::appendAiTrackImageToEditor }
        val appendAiGuideImageToEditorAction = remember(activity.viewModel) { activity.viewModel::appendAiGuideImageToEditor }
        // Both selection handlers launch in the composition's coroutine scope. If this content
        // leaves composition, that scope is cancelled, and any selection still in flight stops
        // with it. Keying on `scope`, `activity` and `context` rebuilds the lambda if any of them
        // changes.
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
        // `RideDiaryApp` rather than the declaration order above. For example,
        // `updateNavigationStartAddressAction` is passed right after `logAction`. Many actions
        // share a type such as `() -> Unit`, so swapping two of them would still compile and wire
        // the wrong handler.
        RideDiaryApp(
            state,
            recordingTrack,
            loadInitialDataAction,
            selectTabAction,
            selectTrackFilterAction,
            disconnectNavigationAction,
            refreshNavigationAction,
            selectGuideFilterAction,
            updateDraftTitleAction,
            updateDraftNoteAction,
            clearTrackFilterAction,
            updateDraftTrackTypeAction,
            startRecordingAction,
            stopRecordingAction,
            savePendingRecordingAction,
            toggleTrackLikeAction,
            toggleGuideLikeAction,
            recordGuideViewAction,
            cancelPendingRecordingAction,
            updateGuideDraftTitleAction,
            openCommunityGuideEditorAction,
            openGuideEditorAction,
            closeGuideEditorAction,
            loginAction,
            updateGuideDraftSummaryAction,
            saveCommunityGuideWithStatusAction,
            updateGuideDraftRiskAction,
            updateGuideDraftRouteAction,
            closeCommunityGuideEditorAction,
            logoutAction,
            renameRecordingAction,
            setRecordingCoverAction,
            updateGuideDraftCautionAction,
            updateRecordingNoteInFolderAction,
            updateGuideDraftPreferenceAction,
            updateGuideAction,
            closeCreateFolderAction,
            updateGuideCommunityDraftTitleAction,
            updateGuideCommunityDraftSummaryAction,
            updateRecordingTrackTypeAction,
            handleSystemBackAction,
            consumeGuideDraftMediaMessageAction,
            createTrackFolderAction,
            updateGuideCommunityDraftCaptionAction,
            createGuideAction,
            createNamedFolderAction,
            updateGuideDraftTextAction,
            clearStartAddressAction,
            updateNewFolderNameAction,
            setInitialMapLocationAction,
            openBugFeedbackAction,
            closeBugFeedbackAction,
            updateBugDraftAction,
            submitBugFeedbackAction,
            fetchBugFeedbackAction,
            replyToBugFeedbackAction,
            openAboutAction,
            closeAboutAction,
            openVersionHistoryAction,
            closeVersionHistoryAction,
            openPrivacyPolicyAction,
            closePrivacyPolicyAction,
            changeSpeakerModeAction,
            changeBroadcastPriorityAction,
            refreshTracksPageAction,
            loadGuideDetailAction,
            refreshGuidesPageAction,
            deleteTrackItemAction,
            deleteGuideItemAction,
            renameFolderAction,
            deleteNamedFolderAction,
            deleteRecordingAction,
            deleteRecordingFolderAction,
            logAction,
            updateNavigationStartAddressAction,
            fetchNearbyEventListAction,
            downloadGuideToLibraryAction,
            showTransientMessageAction,
            startNavigationAction,
            setPreferredMapProviderAction,
            selectNearbyCategoryAction,
            deleteDownloadedGuideAction,
            stopNavigationAction,
            cancelNavigationPreviewAction,
            refreshNearbyEventsAction,
            loadHotCityGuidesAction,
            loadDownloadedGuidesAction,
            clearGuideCacheAction,
            preloadGuideToRamAction,
            evictGuideFromRamAction,
            updateGuideAutoDownloadAction,
            updateGuideBandwidthAction,
            updateStorageLimitAction,
            clearAiTrackArticleAction,
            clearAiGuideArticleAction,
            dismissAiErrorAction,
            appendAiTrackPolishAction,
            appendAiGuidePolishAction,
            generateAiTrackArticleAction,
            generateAiGuideArticleAction,
            generateAiCoverImageAction,
            appendAiTrackImageToEditorAction,
            appendAiGuideImageToEditorAction,
            onSelectTrackAction,
            onSelectGuideAction,
        )
    }
}
