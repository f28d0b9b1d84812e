/*
 * Renders the fixed "navigate and record" label at 14 sp inside a RowScope slot whose receiver is
 * checked under the Button name. The boxed invoke forwards to the int overload, which skips,
 * traces and draws.
 */
package com.elnedex.ridediary.ui.screens;

import androidx.compose.foundation.layout.RowScope;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.unit.TextUnitKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;

final class ComposableSingletonsRouteFollowScreenKt14 implements Function3<RowScope, Composer, Integer, Unit> {
    /**
     * No state is kept, so one shared instance serves every composition.
     */
    public static final ComposableSingletonsRouteFollowScreenKt14 INSTANCE = new ComposableSingletonsRouteFollowScreenKt14();

    @Override
    public Unit invoke(RowScope rowScope, Composer composer, Integer num) {
        // This is the bridge Function3 calls with a boxed flag. A null flag throws when unboxed.
        invoke(rowScope, composer, num.intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(RowScope Button, Composer composer, int i) {
        // The receiver is never read after this null check, which stops the call on a null scope.
        Intrinsics.checkNotNullParameter(Button, "$this$Button");
        // Skip when the inputs are unchanged and the composer allows skipping
        if ((i & 17) == 16 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return;
        }
        // Because the start sits after the skip return, no trace section is left open.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-1351372291, i, -1, "com.elnedex.ridediary.ui.screens.ComposableSingletons$RouteFollowScreenKt.lambda-21.<anonymous> (RouteFollowScreen.kt:812)");
        }
        // Default mask 131062 clears only bits 0 and 3, so just the text and the 14 sp size are
        // passed. Colour, line limit and style stay at their defaults.
        TextKt.Text__4IGK_g("导航并记录", null, 0L, TextUnitKt.getSp(14), null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 3078, 0, 131062);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
