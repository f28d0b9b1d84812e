/*
 * Renders a fixed one-line label at 14 sp in a RowScope slot whose receiver is checked under the
 * TextButton name. It draws through the same skip, trace and Text steps as
 * ComposableSingletonsRouteFollowScreenKt10 and Kt11, with its own text and key.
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

final class ComposableSingletonsRouteFollowScreenKt13 implements Function3<RowScope, Composer, Integer, Unit> {
    /**
     * Holding no fields, the class needs only this one shared instance.
     */
    public static final ComposableSingletonsRouteFollowScreenKt13 INSTANCE = new ComposableSingletonsRouteFollowScreenKt13();

    @Override
    public Unit invoke(RowScope rowScope, Composer composer, Integer num) {
        // Function3 passes the flags boxed, and a null value throws on unboxing.
        invoke(rowScope, composer, num.intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(RowScope TextButton, Composer composer, int i) {
        // This check is the receiver's only use, and it throws on null before drawing.
        Intrinsics.checkNotNullParameter(TextButton, "$this$TextButton");
        // Skip when the inputs are unchanged and the composer allows skipping
        if ((i & 17) == 16 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return;
        }
        // Tracing opens only after the skip check, so every start reaches the end call below.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-795552616, i, -1, "com.elnedex.ridediary.ui.screens.ComposableSingletons$RouteFollowScreenKt.lambda-20.<anonymous> (RouteFollowScreen.kt:777)");
        }
        // Default mask 122870 has bit 13 clear, so the passed maxLines of 1 applies and the label
        // stays on one line. 3072 in the second flag word marks that argument.
        TextKt.Text__4IGK_g("腾讯", null, 0L, TextUnitKt.getSp(14), null, null, null, 0L, null, null, 0L, 0, false, 1, 0, null, null, composer, 3078, 3072, 122870);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
