/*
 * Renders a fixed "back" label at 14 sp in the theme's primary text colour, inside a RowScope slot
 * whose receiver is checked under the OutlinedButton name. It differs from
 * ComposableSingletonsRouteFollowScreenKt1 only in supplying that colour and in its trace key.
 */
package com.elnedex.ridediary.ui.screens;

import androidx.compose.foundation.layout.RowScope;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.unit.TextUnitKt;

import com.elnedex.ridediary.ui.theme.RideDiaryThemeKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;

final class ComposableSingletonsRouteFollowScreenKt12 implements Function3<RowScope, Composer, Integer, Unit> {
    /**
     * No fields are held, so one shared instance is enough.
     */
    public static final ComposableSingletonsRouteFollowScreenKt12 INSTANCE = new ComposableSingletonsRouteFollowScreenKt12();

    @Override
    public Unit invoke(RowScope rowScope, Composer composer, Integer num) {
        // This is the boxed bridge for Function3. A null flag argument fails on unboxing before
        // composing.
        invoke(rowScope, composer, num.intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(RowScope OutlinedButton, Composer composer, int i) {
        // The scope is only null-checked, so a null receiver throws here and nothing is drawn.
        Intrinsics.checkNotNullParameter(OutlinedButton, "$this$OutlinedButton");
        // Skip when the inputs are unchanged and the composer allows skipping
        if ((i & 17) == 16 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return;
        }
        // Tracing starts after the skip return, keeping start and end paired.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(1461181876, i, -1, "com.elnedex.ridediary.ui.screens.ComposableSingletons$RouteFollowScreenKt.lambda-2.<anonymous> (RouteFollowScreen.kt:370)");
        }
        // Mask 131058 is 131062 minus 4. Clearing bit 2 makes the colour read from
        // getAppTextPrimary take effect, while every argument after the font size keeps its
        // default.
        TextKt.Text__4IGK_g("返回", null, RideDiaryThemeKt.getAppTextPrimary(composer, 0), TextUnitKt.getSp(14), null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 3078, 0, 131058);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
