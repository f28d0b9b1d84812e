package com.elnedex.ridediary

internal class MainActivityOnCreate1_1_88_1(
    private val viewModel: com.elnedex.ridediary.ui.RideDiaryViewModel
) : Function1<String, Unit> {
  /**
   * The string is passed straight through with no lookup or validation.
   */
  override fun invoke(p1: String) {
        viewModel.dismissSharePublishFailure(p1)
    }

}
