/*
 * Holds one track's generation status. Fields backed by mutableStateOf are Compose state that
 * triggers recomposition when changed, while completedUri and generator are plain fields.
 */
package com.elnedex.ridediary.ui.map.animation

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 动画生成状态 - 存储某个轨迹的生成进度
 */
class AnimationGenerationState {
    var isGenerating by mutableStateOf(false)
    var progress by mutableStateOf(0f)
    var completedUri: Uri? = null
    var generator: AnimationGenerator? = null
    var statusText by mutableStateOf("")
    var estimatedDurationSec by mutableStateOf(0)
}
