/*
 * Two-argument callback taking a string and a follow flag, built once per view model by
 * RideDiaryApp.
 */
package com.elnedex.ridediary

internal class SetUserFollowRef(
    private val viewModel: com.elnedex.ridediary.ui.RideDiaryViewModel
) : Function2<String, Boolean, Unit> {
  /**
   * The Boolean flag is forwarded unchanged together with the string.
   */
  override fun invoke(p1: String, p2: Boolean) {
        viewModel.setUserFollow(p1, p2)
    }

}
