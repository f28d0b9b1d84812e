/*
 * Binds the local track publish call as a String, Int, Int, String function object, remembered per
 * view model by RideDiaryApp.
 */
package com.elnedex.ridediary

internal class PublishLocalTrackRef(
    private val viewModel: com.elnedex.ridediary.ui.RideDiaryViewModel
) : Function4<String, Int, Int, String, Unit> {
  /**
   * Arguments are forwarded positionally, so swapping the two Int values compiles silently.
   */
  override fun invoke(p1: String, p2: Int, p3: Int, p4: String) {
        viewModel.publishLocalTrack(p1, p2, p3, p4)
    }

}
