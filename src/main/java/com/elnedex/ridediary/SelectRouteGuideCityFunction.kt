/*
 * Passes the city, null included, unchanged to RideDiaryViewModel.selectRouteGuideCity, serving as
 * a (String?) -> Unit.
 */
package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel

internal class SelectRouteGuideCityFunction(
  private val viewModel: RideDiaryViewModel,
) : (String?) -> Unit {


  override fun invoke(city: String?) {
    viewModel.selectRouteGuideCity(city)
  }
}
