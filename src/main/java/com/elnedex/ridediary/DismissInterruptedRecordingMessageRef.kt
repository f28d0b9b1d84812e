/*
 * Function object for dismissing the interrupted-recording message, created once per view model by
 * RideDiaryApp's remember.
 */
package com.elnedex.ridediary

internal class DismissInterruptedRecordingMessageRef(
    private val viewModel: com.elnedex.ridediary.ui.RideDiaryViewModel
) : Function0<Unit> {
  /**
   * A stateless forwarder, so repeated invocations each reach the view model.
   */
  override fun invoke() {
        viewModel.dismissInterruptedRecordingMessage()
    }

}
