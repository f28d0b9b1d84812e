/*
 * Wraps the local subtitle update as a two-string callback, reused across recompositions through
 * RideDiaryApp's remember.
 */
package com.elnedex.ridediary

internal class UpdateLocalTrackSubtitleRef(
    private val viewModel: com.elnedex.ridediary.ui.RideDiaryViewModel
) : Function2<String, String, Unit> {
  /**
   * Both strings are passed through in the same order, unchecked here.
   */
  override fun invoke(p1: String, p2: String) {
        viewModel.updateLocalTrackSubtitle(p1, p2)
    }

}
