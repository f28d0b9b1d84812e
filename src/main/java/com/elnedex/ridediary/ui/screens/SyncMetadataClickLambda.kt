/*
 * Wraps a sync click as a no-argument function: it stores the syncing flag, the label content and
 * six state holders, and each invoke passes them unchanged to SyncMetadataCardActions.onSyncClick,
 * returning its result.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.runtime.MutableState

import kotlin.Function0
import kotlin.Function3

class SyncMetadataClickLambda(
    val isSyncingMetadata: Boolean,
    val labelContent: Function3<androidx.compose.foundation.layout.RowScope, androidx.compose.runtime.Composer, Int, Unit>,
    val stateA: MutableState<*>,
    val stateB: MutableState<*>,
    val stateC: MutableState<*>,
    val stateD: MutableState<*>,
    val stateE: MutableState<*>,
    val stateF: MutableState<String>,
) : Function0<Any> {
    override fun invoke(): Any = SyncMetadataCardActions.onSyncClick(isSyncingMetadata, labelContent, stateA, stateB, stateC, stateD, stateE, stateF)
}
