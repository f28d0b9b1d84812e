/*
 * Wraps the route guide load as a no-argument function object bound to one view model.
 */
package com.elnedex.ridediary

internal class LoadRouteGuidesRef(
    private val viewModel: com.elnedex.ridediary.ui.RideDiaryViewModel
) : Function0<Unit> {
  /**
   * The view model is reached on every call, with no arguments or guard.
   */
  override fun invoke() {
        viewModel.loadRouteGuides()
    }

}
