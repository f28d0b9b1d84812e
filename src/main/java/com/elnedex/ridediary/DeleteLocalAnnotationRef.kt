/*
 * Wraps the local annotation delete as a two-string function object that RideDiaryApp remembers
 * per view model.
 */
package com.elnedex.ridediary

internal class DeleteLocalAnnotationRef(
    private val viewModel: com.elnedex.ridediary.ui.RideDiaryViewModel
) : Function2<String, String, Unit> {
  /**
   * Both strings go to the delete call unchanged and in order.
   */
  override fun invoke(p1: String, p2: String) {
        viewModel.deleteLocalAnnotation(p1, p2)
    }

}
