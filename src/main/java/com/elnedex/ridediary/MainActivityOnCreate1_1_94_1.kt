package com.elnedex.ridediary

internal class MainActivityOnCreate1_1_94_1(
    private val viewModel: com.elnedex.ridediary.ui.RideDiaryViewModel
) : Function0<Unit> {
  /**
   * Calls are not deduplicated here, and every click is forwarded.
   */
  override fun invoke() {
        viewModel.loadMoreRouteGuides()
    }

}
