/*
 * No-argument callback for paging more route guides, created under remember keyed on the view
 * model.
 */
package com.elnedex.ridediary

internal class LoadMoreRouteGuidesRef(
    private val viewModel: com.elnedex.ridediary.ui.RideDiaryViewModel
) : Function0<Unit> {
  /**
   * Calls are not deduplicated here, and every click is forwarded.
   */
  override fun invoke() {
        viewModel.loadMoreRouteGuides()
    }

}
