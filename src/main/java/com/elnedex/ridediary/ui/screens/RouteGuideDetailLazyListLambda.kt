/*
 * Packages the arguments of routeGuideDetailLazyList into a function object that runs with a
 * LazyListScope, the form a lazy list expects for its content builder. Its twenty-one fields hold
 * the detail data, the loading flag, callbacks and six MutableState holders. The states are shared
 * references, so writes made while the list is built or used are seen by whoever created them.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.elnedex.ridediary.model.RouteGuide
import com.elnedex.ridediary.model.RouteGuideDetail

class RouteGuideDetailLazyListLambda(
  val title: String,
  val detail: RouteGuideDetail,
  val items: List<*>,
  val onRefresh: () -> Unit,
  val isLoading: Boolean,
  val onLoadMore: () -> Unit,
  val expandedState: MutableState<*>,
  val guide: RouteGuide,
  val onReply: (Any?, Any?) -> Unit,
  val isOwner: Boolean,
  val onEdit: () -> Unit,
  val onDelete: () -> Unit,
  val onSelectComment: (Any?) -> Unit,
  val selectedId: String,
  val replyTargetState: MutableState<*>,
  val showEditorState: MutableState<*>,
  val draftState: MutableState<*>,
  val showDeleteDialogState: MutableState<*>,
  val canComment: Boolean,
  val onSubmit: (Any?, Any?) -> Unit,
  val scrollState: MutableState<*>,
) : Function1<LazyListScope, Unit> {
  public override fun invoke(scope: LazyListScope) {
    // Fields are passed in declaration order with the receiving scope appended last. The states
    // are declared with star projections, so this class places no limit on the type of value each
    // one holds.
    com.elnedex.ridediary.ui.screens.routeGuideDetailLazyList(
            title,
            detail,
            items,
            onRefresh,
            isLoading,
            onLoadMore,
            expandedState,
            guide,
            onReply,
            isOwner,
            onEdit,
            onDelete,
            onSelectComment,
            selectedId,
            replyTargetState,
            showEditorState,
            draftState,
            showDeleteDialogState,
            canComment,
            onSubmit,
            scrollState,
            scope,
        )
  }
}
