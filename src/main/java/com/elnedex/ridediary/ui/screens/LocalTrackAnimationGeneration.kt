/*
 * Runs an AnimationGenerator for a local track and copies its state into the given holders. The
 * generator and its estimated duration are published first, and each progress callback writes the
 * progress value and status text. Once generate returns, the generator is cleared and the
 * generating flag is dropped. The Result is then reported as a toast, and a successful Uri is kept
 * as completedUri.
 */
package com.elnedex.ridediary.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.elnedex.ridediary.model.LocalRideTrack
import com.elnedex.ridediary.ui.map.animation.AnimationGenerationState
import com.elnedex.ridediary.ui.map.animation.AnimationGenerator
import java.util.concurrent.CancellationException

internal suspend fun generateLocalTrackAnimation(
    context: Context,
    track: LocalRideTrack,
    animationState: AnimationGenerationState,
    animationProgress: AnimationGenerationState,
    animationStatusText: AnimationGenerationState,
    isGeneratingAnimation: AnimationGenerationState,
) {
    val generator = AnimationGenerator(context, track)
    // Set just before generate is called and reset to null right after it returns, so it is
    // non-null only while this generation runs.
    animationState.generator = generator
    animationState.estimatedDurationSec = generator.estimatedDurationSec

    // generate suspends until it finishes and returns a Result.
    val result = generator.generate { progress, text ->
        setAnimationProgress(animationProgress, progress)
        setAnimationStatusText(animationStatusText, text)
    }

    animationState.generator = null
    // Reached on both success and failure, before the toast. An exception thrown out of generate
    // would skip this and the generator reset.
    setIsGeneratingAnimation(isGeneratingAnimation, false)

    result.onSuccess { uri: Uri ->
        animationState.completedUri = uri
        Toast.makeText(
            context.applicationContext,
            "路线动画已保存到相册",
            Toast.LENGTH_LONG,
        ).show()
    }.onFailure { error ->
        // A cancelled generation is not reported as a failure.
        if (error !is CancellationException) {
            Toast.makeText(
                context.applicationContext,
                "生成失败: ${error.message}",
                Toast.LENGTH_LONG,
            ).show()
        }
    }
}

internal fun setAnimationProgress(state: AnimationGenerationState, progress: Float) {
    state.progress = progress
}

internal fun setAnimationStatusText(state: AnimationGenerationState, statusText: String) {
    state.statusText = statusText
}

internal fun setIsGeneratingAnimation(state: AnimationGenerationState, isGenerating: Boolean) {
    state.isGenerating = isGenerating
}
