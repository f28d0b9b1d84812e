/*
 * Lets the UI pass downloadPublishedTrack as a one-argument callback; the track id is forwarded
 * unchanged.
 */
package com.elnedex.ridediary

import com.elnedex.ridediary.ui.RideDiaryViewModel

internal class DownloadPublishedTrackReference(private val owner: RideDiaryViewModel) : (String) -> Unit {
    override fun invoke(trackId: String) {
        owner.downloadPublishedTrack(trackId)
    }
}
