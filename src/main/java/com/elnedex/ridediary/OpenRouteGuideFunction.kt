package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel

/**
 * Usable wherever a (String) -> Unit is expected; the title is passed through as is.
 */
internal class OpenRouteGuideFunction(
  private val viewModel: RideDiaryViewModel,
) : (String) -> Unit {


  override fun invoke(title: String) {
    viewModel.openRouteGuide(title)
  }
}
