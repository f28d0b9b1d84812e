/*
 * Runs an update check as a suspending block and stores its result in Compose state.
 */
package com.elnedex.ridediary

import androidx.compose.runtime.MutableState
import com.elnedex.ridediary.update.UpdateCheckResult
import com.elnedex.ridediary.update.checkForUpdate
import kotlinx.coroutines.CoroutineScope

internal class CheckUpdateCoroutine(
    private val updateCheckResult: MutableState<UpdateCheckResult?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The state keeps its previous value until checkForUpdate returns.
        updateCheckResult.value = checkForUpdate()
    }
}
