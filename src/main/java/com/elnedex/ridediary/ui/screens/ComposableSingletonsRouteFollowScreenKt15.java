/*
 * Renders the fixed "navigate only" label at 14 sp inside a RowScope slot whose receiver is
 * checked under the TextButton name, using the same skip, trace and Text steps as the other labels
 * here.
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

final class ComposableSingletonsRouteFollowScreenKt15 implements Function3<RowScope, Composer, Integer, Unit> {
    /**
     * The class has no fields, so this single instance is shared.
     */
    public static final ComposableSingletonsRouteFollowScreenKt15 INSTANCE = new ComposableSingletonsRouteFollowScreenKt15();

    @Override
    public Unit invoke(RowScope rowScope, Composer composer, Integer num) {
        // This is the boxed entry used by Function3, and unboxing a null flag throws.
        invoke(rowScope, composer, num.intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(RowScope TextButton, Composer composer, int i) {
        // The scope is checked but unused afterwards, so a null receiver ends the call before
        // drawing.
        Intrinsics.checkNotNullParameter(TextButton, "$this$TextButton");
        // Skip when the inputs are unchanged and the composer allows skipping
        if ((i & 17) == 16 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return;
        }
        // The trace start follows the skip return, so each start has a matching end below.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-568591702, i, -1, "com.elnedex.ridediary.ui.screens.ComposableSingletons$RouteFollowScreenKt.lambda-22.<anonymous> (RouteFollowScreen.kt:831)");
        }
        // In mask 131062, only bits 0 and 3 are clear: the text and the 14 sp font size are
        // supplied, and everything else is default.
        TextKt.Text__4IGK_g("仅导航", null, 0L, TextUnitKt.getSp(14), null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 3078, 0, 131062);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
