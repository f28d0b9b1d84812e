/*
 * Wraps the local track unpublish call as a one-string callback that RideDiaryApp remembers per
 * view model.
 */
package com.elnedex.ridediary

internal class UnpublishLocalTrackRef(
    private val viewModel: com.elnedex.ridediary.ui.RideDiaryViewModel
) : Function1<String, Unit> {
  /**
   * A single string is forwarded as is, with no empty-string check.
   */
  override fun invoke(p1: String) {
        viewModel.unpublishLocalTrack(p1)
    }

}
