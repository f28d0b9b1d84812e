/*
 * Keeps one generation state per track id, creating it on first lookup; removing a track cancels
 * its generator before dropping the state.
 */
package com.elnedex.ridediary.ui.map.animation

/**
 * 动画生成管理器 - 单例，管理多轨迹的独立生成状态
 */
object AnimationGenerationManager {
    private val states: MutableMap<String, AnimationGenerationState> = mutableMapOf()

    fun getState(trackId: String): AnimationGenerationState {
        return states.getOrPut(trackId) { AnimationGenerationState() }
    }

    fun removeState(trackId: String) {
        states[trackId]?.generator?.cancel()
        states.remove(trackId)
    }
}
