/*
 * Draws the rounded, auto-mirrored back arrow icon, tinted with the theme's primary text colour,
 * as a receiver-less composable body that ComposableSingletonsRideStatsScreenKt wraps under the
 * same key it traces with.
 */
package com.elnedex.ridediary.ui.screens;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.automirrored.rounded.ArrowBackKt;
import androidx.compose.material3.IconKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import com.elnedex.ridediary.ui.theme.RideDiaryThemeKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * 顶栏返回按钮图标。
 */
final class ComposableSingletonsRideStatsScreenKt1 implements Function2<Composer, Integer, Unit> {
    /**
     * A single instance is enough because the class has no fields and the body reads only the
     * composer and the theme.
     */
    public static final ComposableSingletonsRideStatsScreenKt1 INSTANCE = new ComposableSingletonsRideStatsScreenKt1();

    @Override
    public Unit invoke(Composer composer, Integer num) {
        // This boxed overload is what Function2 calls. Unboxing with intValue means a null flag
        // argument throws before anything is composed.
        invoke(composer, num.intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(Composer composer, int i) {
        // Skip when the inputs are unchanged and the composer allows skipping
        if ((i & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return;
        }
        // The trace start comes after the skip return, so a skipped call never opens a trace
        // section it would not close.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-1917108036, i, -1, "com.elnedex.ridediary.ui.screens.ComposableSingletons$RideStatsScreenKt.lambda-1.<anonymous> (RideStatsScreen.kt:156)");
        }
        // Default mask 4 sets only bit 2, so the modifier keeps its default while the tint comes
        // from getAppTextPrimary. 48 marks the fixed description argument in the change flags.
        IconKt.Icon_ww6aTOc(ArrowBackKt.getArrowBack(Icons.AutoMirrored.Rounded.INSTANCE), "返回", null, RideDiaryThemeKt.getAppTextPrimary(composer, 0), composer, 48, 4);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
