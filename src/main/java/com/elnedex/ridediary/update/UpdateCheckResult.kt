package com.elnedex.ridediary.update

/**
 * Errors during checking also map to NoUpdate, since no error variant exists.
 */
sealed class UpdateCheckResult {
    object NoUpdate : UpdateCheckResult()
    data class OptionalUpdate(val info: AppVersionInfo) : UpdateCheckResult()
    data class ForceUpdate(val info: AppVersionInfo) : UpdateCheckResult()
}
