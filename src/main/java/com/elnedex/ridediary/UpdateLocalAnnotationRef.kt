/*
 * Three-string callback for editing a local annotation, created by RideDiaryApp under remember
 * keyed on the view model and passed on.
 */
package com.elnedex.ridediary

internal class UpdateLocalAnnotationRef(
    private val viewModel: com.elnedex.ridediary.ui.RideDiaryViewModel
) : Function3<String, String, String, Unit> {
  /**
   * Three strings are forwarded in order, and no argument is checked here.
   */
  override fun invoke(p1: String, p2: String, p3: String) {
        viewModel.updateLocalAnnotation(p1, p2, p3)
    }

}
