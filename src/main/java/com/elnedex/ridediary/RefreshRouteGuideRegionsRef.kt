/*
 * Callback for refreshing route guide regions, remembered in RideDiaryApp so recompositions reuse
 * the same instance.
 */
package com.elnedex.ridediary

internal class RefreshRouteGuideRegionsRef(
    private val viewModel: com.elnedex.ridediary.ui.RideDiaryViewModel
) : Function0<Unit> {
  /**
   * No arguments are passed, and each call forwards immediately with nothing cached here.
   */
  override fun invoke() {
        viewModel.refreshRouteGuideRegions()
    }

}
