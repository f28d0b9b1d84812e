/*
 * Wraps province selection as a nullable-string callback, so the content can pass null through to
 * the view model.
 */
package com.elnedex.ridediary

internal class SelectRouteGuideProvinceRef(
    private val viewModel: com.elnedex.ridediary.ui.RideDiaryViewModel
) : Function1<String?, Unit> {
  /**
   * A null province is forwarded as is and never replaced by a default.
   */
  override fun invoke(p1: String?) {
        viewModel.selectRouteGuideProvince(p1)
    }

}
