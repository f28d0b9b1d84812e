/*
 * Passes the sort string unchanged to RideDiaryViewModel.selectRouteGuideSort, serving as a
 * (String) -> Unit callback.
 */
package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel

internal class SelectRouteGuideSortFunction(
  private val viewModel: RideDiaryViewModel,
) : (String) -> Unit {


  override fun invoke(sort: String) {
    viewModel.selectRouteGuideSort(sort)
  }
}
