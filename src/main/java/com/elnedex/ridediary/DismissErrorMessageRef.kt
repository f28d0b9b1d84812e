/*
 * RideDiaryApp calls this from its error effect after the snackbar for the message finishes
 * showing.
 */
package com.elnedex.ridediary

internal class DismissErrorMessageRef(
    private val viewModel: com.elnedex.ridediary.ui.RideDiaryViewModel
) : Function0<Unit> {
  /**
   * Each call forwards with no arguments and holds no state itself.
   */
  override fun invoke() {
        viewModel.dismissErrorMessage()
    }

}
