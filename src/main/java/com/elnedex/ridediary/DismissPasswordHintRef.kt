/*
 * Wraps the password hint dismissal as a no-argument callback, remembered per view model in
 * RideDiaryApp.
 */
package com.elnedex.ridediary

internal class DismissPasswordHintRef(
    private val viewModel: com.elnedex.ridediary.ui.RideDiaryViewModel
) : Function0<Unit> {
  /**
   * It takes no input, and each invocation triggers the dismissal once.
   */
  override fun invoke() {
        viewModel.dismissPasswordHint()
    }

}
