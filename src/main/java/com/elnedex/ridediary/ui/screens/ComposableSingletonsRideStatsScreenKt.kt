/*
 * Holds the one shared composable for the ride stats screen, built once from
 * ComposableSingletonsRideStatsScreenKt1.INSTANCE under key -1917108036, the same key that class
 * passes to traceEventStart.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

object ComposableSingletonsRideStatsScreenKt {
    @JvmField
    val lambda1: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1917108036,
        false,
        ComposableSingletonsRideStatsScreenKt1.INSTANCE
    ) as Function2<Composer, Int, Unit>
}
