package com.elnedex.ridediary.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.elnedex.ridediary.model.LocalRideTrack
import com.elnedex.ridediary.ui.components.privacyMetersForOption
import com.elnedex.ridediary.ui.map.animation.AnimationGenerationState

// Shows the confirmation dialog when asked to, otherwise passes the privacy distances and name on.
private fun handleShareTap(confirmed: Boolean, onPrivacy: (Int, Int, String) -> Unit, showState: MutableState<Boolean>, leftFirst: MutableState<String>, leftSecond: MutableState<String>, rightFirst: MutableState<String>, rightSecond: MutableState<String>, nameState: MutableState<String>) {
    // Each pair of option strings becomes one distance in meters.
    if (confirmed) showState.value = true else onPrivacy(privacyMetersForOption(leftFirst.value, leftSecond.value), privacyMetersForOption(rightFirst.value, rightSecond.value), nameState.value)
}

// While an animation is being generated only the prompt is shown; below Android 10 the storage
// permission is requested before the download starts.
private fun handleStoragePermission(context: Context, launcher: ManagedActivityResultLauncher<String, Boolean>, onDownload: () -> Unit, state: AnimationGenerationState, prompted: MutableState<Boolean>) {
    // A tap during generation neither requests permission nor downloads.
    if (state.isGenerating) {
        prompted.value = true
        return
    }
    // From Android 10 (Q) on, the permission is never checked.
    val needsStoragePermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
    // When the permission request is launched, onDownload is not called here.
    if (needsStoragePermission) launcher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE) else onDownload()
}
/**
 * Throws NullPointerException when downloadedFromOwnerUserId is null, so call it only for
 * downloaded tracks.
 */
private fun openOwnerProfile(onOwnerId: (String) -> Unit, track: LocalRideTrack) = onOwnerId(track.downloadedFromOwnerUserId!!)
