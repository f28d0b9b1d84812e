package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel

/**
 * Usable wherever a (String) -> Unit is expected; the guide id is passed through as is.
 */
internal class OpenRouteGuideFunction(
  private val viewModel: RideDiaryViewModel,
) : (String) -> Unit {


  override fun invoke(id: String) {
    viewModel.openRouteGuide(id)
  }
}
