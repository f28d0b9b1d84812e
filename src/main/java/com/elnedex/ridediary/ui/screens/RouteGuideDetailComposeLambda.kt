/*
 * Wraps a call to routeGuideDetailContent in a function object that takes a Composer and an int
 * flag. The constructor captures eighteen values, and invoke forwards them unchanged and in the
 * same order, then appends the composer and changed arguments. The field order here must therefore
 * match that function's parameter list.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.runtime.Composer
import com.elnedex.ridediary.model.RouteGuideDetail

class RouteGuideDetailComposeLambda(
  val detail: RouteGuideDetail,
  val isLiked: Boolean,
  val isFollowed: Boolean,
  val isEditable: Boolean,
  val title: String,
  val onBack: () -> Unit,
  val onShare: () -> Unit,
  val onEdit: () -> Unit,
  val onReply: (Any?, Any?) -> Unit,
  val onSelect: (Any?) -> Unit,
  val subtitle: String,
  val onLike: (Any?) -> Unit,
  val onPin: (Any?) -> Unit,
  val onDelete: () -> Unit,
  val onSubmit: (Any?, Any?) -> Unit,
  val index: Int,
  val count: Int,
  val limit: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * Nothing is computed here; each call passes the same captured values, so showing different
   * values needs a new instance.
   */
  public override fun invoke(composer: Composer, changed: Int) {
    com.elnedex.ridediary.ui.screens.routeGuideDetailContent(
            detail,
            isLiked,
            isFollowed,
            isEditable,
            title,
            onBack,
            onShare,
            onEdit,
            onReply,
            onSelect,
            subtitle,
            onLike,
            onPin,
            onDelete,
            onSubmit,
            index,
            count,
            limit,
            composer,
            changed,
        )
  }
}
