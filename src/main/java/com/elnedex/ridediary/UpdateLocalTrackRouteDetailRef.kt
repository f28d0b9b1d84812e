/*
 * Binds the local route detail update as a two-string function object that RideDiaryApp remembers
 * per view model and passes on.
 */
package com.elnedex.ridediary

internal class UpdateLocalTrackRouteDetailRef(
    private val viewModel: com.elnedex.ridediary.ui.RideDiaryViewModel
) : Function2<String, String, Unit> {
  /**
   * The two strings are forwarded positionally, so swapping them goes undetected.
   */
  override fun invoke(p1: String, p2: String) {
        viewModel.updateLocalTrackRouteDetail(p1, p2)
    }

}
