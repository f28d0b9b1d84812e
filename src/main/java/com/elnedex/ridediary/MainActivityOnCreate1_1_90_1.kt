package com.elnedex.ridediary

internal class MainActivityOnCreate1_1_90_1(
    private val viewModel: com.elnedex.ridediary.ui.RideDiaryViewModel
) : Function0<Unit> {
  /**
   * A stateless forwarder, so repeated invocations each reach the view model.
   */
  override fun invoke() {
        viewModel.dismissInterruptedRecordingMessage()
    }

}
