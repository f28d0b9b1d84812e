/*
 * Wraps sixteen fixed composable blocks, each taking no outside values, as plain function objects.
 * Thirteen have the shape (RowScope, Composer, Int), one has (ColumnScope, Composer, Int) and two
 * have (Composer, Int). Each class keeps its block in a private field. invoke casts that block to
 * the matching Function type and forwards the scope, composer and change flags unchanged. Every
 * class has exactly one shared INSTANCE, so callers reuse one object and never allocate a new
 * lambda per recomposition. Blocks that delegate to RecordPanelContents keep their label code
 * there, so changing a label needs no change here.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The capture-free blocks of the record screen and its panel that ComposableSingletonsRecordScreenKt
// wraps (lambdaN wraps the class named in its INSTANCE argument). Each class runs its block with
// the composer and change flags it is given.

/** lambda1: the filter button of the record screen. */
@Suppress("UNCHECKED_CAST")
internal class ComposableSingletonsRecordScreenKt1 : Function3<RowScope, Composer, Int, Unit> {
    /**
     * An icon alone with no text; contentDescription gives screen readers the only label, and the
     * icon is fixed at 18 dp.
     */
    private val block: @Composable RowScope.() -> Unit = { Icon(Icons.Rounded.Tune, contentDescription = "筛选", modifier = Modifier.size(18.dp)) }

    override fun invoke(scope: RowScope, composer: Composer, changed: Int) = (block as Function3<RowScope, Composer, Int, Unit>).invoke(scope, composer, changed)

    companion object {
        // @JvmField turns INSTANCE into a static field on the class itself rather than a companion
        // getter, so it can be read as ComposableSingletonsRecordScreenKt1.INSTANCE.
        @JvmField
        val INSTANCE = ComposableSingletonsRecordScreenKt1()
    }
}

/** lambda2: "keep recording" in the stop dialog. */
@Suppress("UNCHECKED_CAST")
internal class ComposableSingletonsRecordScreenKt9 : Function3<RowScope, Composer, Int, Unit> {
    /**
     * Fixed text with default styling; its RowScope receiver fits a button's content slot.
     */
    private val block: @Composable RowScope.() -> Unit = { Text("继续记录") }

    /**
     * Forwards all three arguments unchanged, so whether the block may skip depends entirely on
     * the caller's change flags.
     */
    override fun invoke(scope: RowScope, composer: Composer, changed: Int) = (block as Function3<RowScope, Composer, Int, Unit>).invoke(scope, composer, changed)

    companion object {
        @JvmField
        val INSTANCE = ComposableSingletonsRecordScreenKt9()
    }
}

/** lambda3: confirm of the text-annotation dialog. */
@Suppress("UNCHECKED_CAST")
internal class ComposableSingletonsRecordScreenKt10 : Function3<RowScope, Composer, Int, Unit> {
    /**
     * Confirm label for the annotation dialog, as plain text with no styling of its own.
     */
    private val block: @Composable RowScope.() -> Unit = { Text("写入地图") }

    override fun invoke(scope: RowScope, composer: Composer, changed: Int) = (block as Function3<RowScope, Composer, Int, Unit>).invoke(scope, composer, changed)

    companion object {
        @JvmField
        val INSTANCE = ComposableSingletonsRecordScreenKt10()
    }
}

/** lambda4: dismiss of the text-annotation dialog. */
@Suppress("UNCHECKED_CAST")
internal class ComposableSingletonsRecordScreenKt11 : Function3<RowScope, Composer, Int, Unit> {
    /**
     * Dismiss label, again plain text in a RowScope slot.
     */
    private val block: @Composable RowScope.() -> Unit = { Text("取消") }

    override fun invoke(scope: RowScope, composer: Composer, changed: Int) = (block as Function3<RowScope, Composer, Int, Unit>).invoke(scope, composer, changed)

    companion object {
        @JvmField
        val INSTANCE = ComposableSingletonsRecordScreenKt11()
    }
}

/** lambda5: title of the text-annotation dialog. */
@Suppress("UNCHECKED_CAST")
internal class ComposableSingletonsRecordScreenKt12 : Function2<Composer, Int, Unit> {
    /**
     * This block has no receiver, so the class is a Function2 and the slot it fills passes no
     * layout scope. It is the only block here that sets its own size (17 sp) and weight.
     */
    private val block: @Composable () -> Unit = { Text("标记文本", fontSize = 17.sp, fontWeight = FontWeight.Bold) }

    /**
     * Same forwarding as the Function3 classes, minus the scope argument.
     */
    override fun invoke(composer: Composer, changed: Int) = (block as Function2<Composer, Int, Unit>).invoke(composer, changed)

    companion object {
        @JvmField
        val INSTANCE = ComposableSingletonsRecordScreenKt12()
    }
}

/** lambda6: placeholder of the annotation field. */
@Suppress("UNCHECKED_CAST")
internal class ComposableSingletonsRecordScreenKt13 : Function2<Composer, Int, Unit> {
    /**
     * Placeholder text with no receiver, like the title block, so it also takes the two-argument
     * shape.
     */
    private val block: @Composable () -> Unit = { Text("写入当前位置底图") }

    override fun invoke(composer: Composer, changed: Int) = (block as Function2<Composer, Int, Unit>).invoke(composer, changed)

    companion object {
        @JvmField
        val INSTANCE = ComposableSingletonsRecordScreenKt13()
    }
}

/** lambda7: compact start. */
@Suppress("UNCHECKED_CAST")
internal class ComposableSingletonsRecordScreenKt14 : Function3<RowScope, Composer, Int, Unit> {
    /**
     * Emits whatever RecordPanelContents.CompactStartLabel draws, so the wording and icon are kept
     * in one place.
     */
    private val block: @Composable RowScope.() -> Unit = { RecordPanelContents.CompactStartLabel() }

    override fun invoke(scope: RowScope, composer: Composer, changed: Int) = (block as Function3<RowScope, Composer, Int, Unit>).invoke(scope, composer, changed)

    companion object {
        @JvmField
        val INSTANCE = ComposableSingletonsRecordScreenKt14()
    }
}

/** lambda8: compact pause. */
@Suppress("UNCHECKED_CAST")
internal class ComposableSingletonsRecordScreenKt15 : Function3<RowScope, Composer, Int, Unit> {
    /**
     * Delegates to RecordPanelContents.CompactPauseLabel in the same way.
     */
    private val block: @Composable RowScope.() -> Unit = { RecordPanelContents.CompactPauseLabel() }

    override fun invoke(scope: RowScope, composer: Composer, changed: Int) = (block as Function3<RowScope, Composer, Int, Unit>).invoke(scope, composer, changed)

    companion object {
        @JvmField
        val INSTANCE = ComposableSingletonsRecordScreenKt15()
    }
}

/** lambda9: compact resume. */
@Suppress("UNCHECKED_CAST")
internal class ComposableSingletonsRecordScreenKt16 : Function3<RowScope, Composer, Int, Unit> {
    /**
     * Delegates to RecordPanelContents.CompactResumeLabel in the same way.
     */
    private val block: @Composable RowScope.() -> Unit = { RecordPanelContents.CompactResumeLabel() }

    override fun invoke(scope: RowScope, composer: Composer, changed: Int) = (block as Function3<RowScope, Composer, Int, Unit>).invoke(scope, composer, changed)

    companion object {
        @JvmField
        val INSTANCE = ComposableSingletonsRecordScreenKt16()
    }
}

/** lambda10: missing-permission hint. */
@Suppress("UNCHECKED_CAST")
internal class ComposableSingletonsRecordScreenKt2 : Function3<ColumnScope, Composer, Int, Unit> {
    /**
     * This is the only block with a ColumnScope receiver, so its class and invoke take ColumnScope
     * where the others take RowScope.
     */
    private val block: @Composable ColumnScope.() -> Unit = { RecordPanelContents.PermissionHint() }

    /**
     * The cast targets Function3 with a ColumnScope first argument; a RowScope caller would not
     * match this signature.
     */
    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) = (block as Function3<ColumnScope, Composer, Int, Unit>).invoke(scope, composer, changed)

    companion object {
        @JvmField
        val INSTANCE = ComposableSingletonsRecordScreenKt2()
    }
}

/** lambda11: open settings. */
@Suppress("UNCHECKED_CAST")
internal class ComposableSingletonsRecordScreenKt3 : Function3<RowScope, Composer, Int, Unit> {
    /**
     * Delegates to RecordPanelContents.OpenSettingsLabel.
     */
    private val block: @Composable RowScope.() -> Unit = { RecordPanelContents.OpenSettingsLabel() }

    override fun invoke(scope: RowScope, composer: Composer, changed: Int) = (block as Function3<RowScope, Composer, Int, Unit>).invoke(scope, composer, changed)

    companion object {
        @JvmField
        val INSTANCE = ComposableSingletonsRecordScreenKt3()
    }
}

/** lambda12: request permission. */
@Suppress("UNCHECKED_CAST")
internal class ComposableSingletonsRecordScreenKt4 : Function3<RowScope, Composer, Int, Unit> {
    /**
     * Delegates to RecordPanelContents.RequestPermissionLabel.
     */
    private val block: @Composable RowScope.() -> Unit = { RecordPanelContents.RequestPermissionLabel() }

    override fun invoke(scope: RowScope, composer: Composer, changed: Int) = (block as Function3<RowScope, Composer, Int, Unit>).invoke(scope, composer, changed)

    companion object {
        @JvmField
        val INSTANCE = ComposableSingletonsRecordScreenKt4()
    }
}

/** lambda13: start. */
@Suppress("UNCHECKED_CAST")
internal class ComposableSingletonsRecordScreenKt5 : Function3<RowScope, Composer, Int, Unit> {
    /**
     * Delegates to RecordPanelContents.StartLabel, the non-compact counterpart of the class
     * holding CompactStartLabel.
     */
    private val block: @Composable RowScope.() -> Unit = { RecordPanelContents.StartLabel() }

    override fun invoke(scope: RowScope, composer: Composer, changed: Int) = (block as Function3<RowScope, Composer, Int, Unit>).invoke(scope, composer, changed)

    companion object {
        @JvmField
        val INSTANCE = ComposableSingletonsRecordScreenKt5()
    }
}

/** lambda14: pause. */
@Suppress("UNCHECKED_CAST")
internal class ComposableSingletonsRecordScreenKt6 : Function3<RowScope, Composer, Int, Unit> {
    /**
     * Delegates to RecordPanelContents.PauseLabel.
     */
    private val block: @Composable RowScope.() -> Unit = { RecordPanelContents.PauseLabel() }

    override fun invoke(scope: RowScope, composer: Composer, changed: Int) = (block as Function3<RowScope, Composer, Int, Unit>).invoke(scope, composer, changed)

    companion object {
        @JvmField
        val INSTANCE = ComposableSingletonsRecordScreenKt6()
    }
}

/** lambda15: resume. */
@Suppress("UNCHECKED_CAST")
internal class ComposableSingletonsRecordScreenKt7 : Function3<RowScope, Composer, Int, Unit> {
    /**
     * Delegates to RecordPanelContents.ResumeLabel.
     */
    private val block: @Composable RowScope.() -> Unit = { RecordPanelContents.ResumeLabel() }

    override fun invoke(scope: RowScope, composer: Composer, changed: Int) = (block as Function3<RowScope, Composer, Int, Unit>).invoke(scope, composer, changed)

    companion object {
        @JvmField
        val INSTANCE = ComposableSingletonsRecordScreenKt7()
    }
}

/** lambda16: stop. */
@Suppress("UNCHECKED_CAST")
internal class ComposableSingletonsRecordScreenKt8 : Function3<RowScope, Composer, Int, Unit> {
    /**
     * Delegates to RecordPanelContents.StopLabel; like every block here, it reads nothing from
     * outside, so one shared instance can serve every caller.
     */
    private val block: @Composable RowScope.() -> Unit = { RecordPanelContents.StopLabel() }

    override fun invoke(scope: RowScope, composer: Composer, changed: Int) = (block as Function3<RowScope, Composer, Int, Unit>).invoke(scope, composer, changed)

    companion object {
        @JvmField
        val INSTANCE = ComposableSingletonsRecordScreenKt8()
    }
}
