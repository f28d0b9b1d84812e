/*
 * Callback taking a string and a tag list, remembered per view model and passed on as
 * onUpdateLocalTags.
 */
package com.elnedex.ridediary

internal class UpdateLocalTrackTagsRef(
    private val viewModel: com.elnedex.ridediary.ui.RideDiaryViewModel
) : Function2<String, List<String>, Unit> {
  /**
   * The tag list is passed as given, including empty or duplicate entries.
   */
  override fun invoke(p1: String, p2: List<String>) {
        viewModel.updateLocalTrackTags(p1, p2)
    }

}
