/*
 * Exposes the view model's GPX import as a function taking a LocalRideTrack; RideDiaryApp passes
 * it to the content as onImportGpx.
 */
package com.elnedex.ridediary

internal class ImportGpxTrackRef(
    private val viewModel: com.elnedex.ridediary.ui.RideDiaryViewModel
) : Function1<com.elnedex.ridediary.model.LocalRideTrack, Unit> {
  /**
   * The track object is forwarded unchanged to the view model's GPX import.
   */
  override fun invoke(p1: com.elnedex.ridediary.model.LocalRideTrack) {
        viewModel.importGpxTrack(p1)
    }

}
