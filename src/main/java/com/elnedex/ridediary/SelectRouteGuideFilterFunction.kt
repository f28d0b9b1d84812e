/*
 * Passes the filter string unchanged to RideDiaryViewModel.selectRouteGuideFilter, serving as a
 * (String) -> Unit callback.
 */
package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel

internal class SelectRouteGuideFilterFunction(
  private val viewModel: RideDiaryViewModel,
) : (String) -> Unit {


  override fun invoke(filter: String) {
    viewModel.selectRouteGuideFilter(filter)
  }
}
