package com.elnedex.ridediary

internal class MainActivityOnCreate1_1_89_1(
    private val viewModel: com.elnedex.ridediary.ui.RideDiaryViewModel
) : Function0<Unit> {
  /**
   * Each call forwards with no arguments and holds no state itself.
   */
  override fun invoke() {
        viewModel.dismissErrorMessage()
    }

}
