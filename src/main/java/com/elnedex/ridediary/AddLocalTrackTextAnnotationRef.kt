/*
 * Binds the view model's text-annotation call as a four-argument function object, which
 * RideDiaryApp remembers per view model and hands to the content.
 */
package com.elnedex.ridediary

internal class AddLocalTrackTextAnnotationRef(
    private val viewModel: com.elnedex.ridediary.ui.RideDiaryViewModel
) : Function4<String, String, Double?, Double?, Unit> {
  /**
   * Both Double values may be null and are forwarded without defaults.
   */
  override fun invoke(p1: String, p2: String, p3: Double?, p4: Double?) {
        viewModel.addLocalTrackTextAnnotation(p1, p2, p3, p4)
    }

}
