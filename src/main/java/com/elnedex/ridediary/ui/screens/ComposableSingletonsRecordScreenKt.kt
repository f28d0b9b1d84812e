/*
 * Holds sixteen shared composable lambdas for the record screen. Each is built once, when the
 * object first loads, by wrapping a stateless INSTANCE from ComposableSingletonsRecordScreenKt1
 * through Kt16 with composableLambdaInstance. Callers read the fields directly and pass them as
 * content slots, so every recomposition reuses the same wrapper instead of creating a new lambda.
 * Thirteen fields take a RowScope receiver, lambda10 takes a ColumnScope receiver, and lambda5 and
 * lambda6 take none. Each cast must match the receiver that its wrapped INSTANCE declares.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Field numbers do not follow class numbers. lambda1 wraps Kt1, lambda2 through lambda9 wrap Kt9
 * through Kt16, and lambda10 through lambda16 wrap Kt2 through Kt8. When changing one, look at its
 * INSTANCE argument rather than the field name.
 */
object ComposableSingletonsRecordScreenKt {
    @JvmField
    val lambda1: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1458867962,
            false,
            ComposableSingletonsRecordScreenKt1.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Each field has its own key, so two fields never share one. Copying a field without changing
     * its key would give two different bodies the same group identity.
     */
    @JvmField
    val lambda2: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -131909628,
            false,
            ComposableSingletonsRecordScreenKt9.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    val lambda3: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1558339569,
            false,
            ComposableSingletonsRecordScreenKt10.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    val lambda4: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1687162515,
            false,
            ComposableSingletonsRecordScreenKt11.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * lambda5 and lambda6 are cast to Function2, so they take only the composer and the change
     * flags, with no scope receiver. This sets them apart from the row-scoped fields around them.
     */
    @JvmField
    val lambda5: Function2<Composer, Int, Unit> = composableLambdaInstance(
        604472925,
        false,
        ComposableSingletonsRecordScreenKt12.INSTANCE
    ) as Function2<Composer, Int, Unit>

    @JvmField
    val lambda6: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1156461805,
        false,
        ComposableSingletonsRecordScreenKt13.INSTANCE
    ) as Function2<Composer, Int, Unit>

    @JvmField
    val lambda7: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -22154244,
            false,
            ComposableSingletonsRecordScreenKt14.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    val lambda8: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1682966811,
            false,
            ComposableSingletonsRecordScreenKt15.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    val lambda9: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1835180549,
            false,
            ComposableSingletonsRecordScreenKt16.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * lambda10 is the only field cast with a ColumnScope receiver. It fits a column content slot
     * and cannot be passed where a RowScope lambda is expected.
     */
    @JvmField
    val lambda10: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1024328102,
            false,
            ComposableSingletonsRecordScreenKt2.INSTANCE
        ) as Function3<ColumnScope, Composer, Int, Unit>

    @JvmField
    val lambda11: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1335976664,
            false,
            ComposableSingletonsRecordScreenKt3.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    val lambda12: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -280673702,
            false,
            ComposableSingletonsRecordScreenKt4.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    val lambda13: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1477321733,
            false,
            ComposableSingletonsRecordScreenKt5.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    val lambda14: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            643461279,
            false,
            ComposableSingletonsRecordScreenKt6.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    val lambda15: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -732277080,
            false,
            ComposableSingletonsRecordScreenKt7.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>

    @JvmField
    val lambda16: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            1526258436,
            false,
            ComposableSingletonsRecordScreenKt8.INSTANCE
        ) as Function3<RowScope, Composer, Int, Unit>
}
