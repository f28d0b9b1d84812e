/*
 * Renders a fixed single-line label at 14 sp inside a RowScope slot whose receiver is checked
 * under the TextButton name. The shared INSTANCE's boxed invoke forwards to the int overload,
 * which skips, traces and draws.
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

final class ComposableSingletonsRouteFollowScreenKt10 implements Function3<RowScope, Composer, Integer, Unit> {
    /**
     * With no fields, a single instance can back every use of this label.
     */
    public static final ComposableSingletonsRouteFollowScreenKt10 INSTANCE = new ComposableSingletonsRouteFollowScreenKt10();

    @Override
    public Unit invoke(RowScope rowScope, Composer composer, Integer num) {
        // This is the bridge Function3 calls with a boxed flag value. A null value throws on
        // unboxing.
        invoke(rowScope, composer, num.intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(RowScope TextButton, Composer composer, int i) {
        // The scope serves only this null check, and a null receiver stops the call before
        // drawing.
        Intrinsics.checkNotNullParameter(TextButton, "$this$TextButton");
        // Skip when the inputs are unchanged and the composer allows skipping
        if ((i & 17) == 16 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return;
        }
        // Tracing begins only on the drawing path, so each start here meets the end call below.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-176043056, i, -1, "com.elnedex.ridediary.ui.screens.ComposableSingletons$RouteFollowScreenKt.lambda-18.<anonymous> (RouteFollowScreen.kt:763)");
        }
        // Mask 122870 is 131062 minus 8192. Clearing bit 13 makes the passed maxLines value of 1
        // take effect, so the label stays on one line, and 3072 in the second flag word marks that
        // fixed argument.
        TextKt.Text__4IGK_g("高德", null, 0L, TextUnitKt.getSp(14), null, null, null, 0L, null, null, 0L, 0, false, 1, 0, null, null, composer, 3078, 3072, 122870);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
