/*
 * Renders the fixed "cancel" label at 14 sp in the theme's cyan accent colour, inside a RowScope
 * slot whose receiver is checked under the TextButton name. The colour is read from the theme each
 * time the body runs rather than being stored in the class.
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

final class ComposableSingletonsRouteFollowScreenKt16 implements Function3<RowScope, Composer, Integer, Unit> {
    /**
     * No fields are kept, so one instance can back every use.
     */
    public static final ComposableSingletonsRouteFollowScreenKt16 INSTANCE = new ComposableSingletonsRouteFollowScreenKt16();

    @Override
    public Unit invoke(RowScope rowScope, Composer composer, Integer num) {
        // This is the boxed bridge that Function3 invokes. A null flag throws on unboxing before
        // composing.
        invoke(rowScope, composer, num.intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(RowScope TextButton, Composer composer, int i) {
        // The receiver serves only this check, which throws on a null scope before any drawing.
        Intrinsics.checkNotNullParameter(TextButton, "$this$TextButton");
        // Skip when the inputs are unchanged and the composer allows skipping
        if ((i & 17) == 16 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return;
        }
        // Tracing opens only on the drawing path, so the end call below always has a start.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-202376557, i, -1, "com.elnedex.ridediary.ui.screens.ComposableSingletons$RouteFollowScreenKt.lambda-23.<anonymous> (RouteFollowScreen.kt:835)");
        }
        // Mask 131058 is 131062 minus 4. Clearing bit 2 makes the getAppAccentCyan colour take
        // effect, while every argument after the font size keeps its default.
        TextKt.Text__4IGK_g("取消", null, RideDiaryThemeKt.getAppAccentCyan(composer, 0), TextUnitKt.getSp(14), null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 3078, 0, 131058);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
