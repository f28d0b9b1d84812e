/*
 * Function object for syncing a track's metadata, passed as onSyncTrackMetadata to the app
 * content.
 */
package com.elnedex.ridediary

internal class SyncTrackMetadataRef(
    private val viewModel: com.elnedex.ridediary.ui.RideDiaryViewModel
) : Function1<String, Unit> {
  /**
   * This holds only the view model and forwards its one string unchanged.
   */
  override fun invoke(p1: String) {
        viewModel.syncTrackMetadata(p1)
    }

}
