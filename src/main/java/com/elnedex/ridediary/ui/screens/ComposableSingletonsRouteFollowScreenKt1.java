/*
 * Renders a fixed "back" label at 14 sp inside a RowScope slot whose receiver is checked under the
 * OutlinedButton name. One shared INSTANCE serves every use, with the boxed invoke forwarding to
 * the int overload that does the drawing.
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

final class ComposableSingletonsRouteFollowScreenKt1 implements Function3<RowScope, Composer, Integer, Unit> {
    /**
     * The class holds no state, so this one instance can be shared by every composition that shows
     * the label.
     */
    public static final ComposableSingletonsRouteFollowScreenKt1 INSTANCE = new ComposableSingletonsRouteFollowScreenKt1();

    @Override
    public Unit invoke(RowScope rowScope, Composer composer, Integer num) {
        // Function3 passes the flags boxed. Unboxing here means a null flag throws before
        // composing.
        invoke(rowScope, composer, num.intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(RowScope OutlinedButton, Composer composer, int i) {
        // The receiver is checked but never used afterwards, so a null scope throws here before
        // any text is drawn.
        Intrinsics.checkNotNullParameter(OutlinedButton, "$this$OutlinedButton");
        // Skip when the inputs are unchanged and the composer allows skipping
        if ((i & 17) == 16 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return;
        }
        // Tracing starts only after the skip check, so the end call below always pairs with a
        // start.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(310326675, i, -1, "com.elnedex.ridediary.ui.screens.ComposableSingletons$RouteFollowScreenKt.lambda-1.<anonymous> (RouteFollowScreen.kt:144)");
        }
        // Default mask 131062 leaves only bits 0 and 3 clear. Only the text and the 14 sp size are
        // supplied, and every other Text argument, colour included, takes its default.
        TextKt.Text__4IGK_g("返回", null, 0L, TextUnitKt.getSp(14), null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 3078, 0, 131062);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
