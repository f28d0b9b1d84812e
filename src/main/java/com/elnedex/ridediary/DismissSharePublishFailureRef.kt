/*
 * Turns the share publish failure dismissal into a one-string callback that RideDiaryApp remembers
 * per view model.
 */
package com.elnedex.ridediary

internal class DismissSharePublishFailureRef(
    private val viewModel: com.elnedex.ridediary.ui.RideDiaryViewModel
) : Function1<String, Unit> {
  /**
   * The string is passed straight through with no lookup or validation.
   */
  override fun invoke(p1: String) {
        viewModel.dismissSharePublishFailure(p1)
    }

}
