package com.elnedex.ridediary.tracks

import com.elnedex.ridediary.model.LocalRideTrack

/** Orders tracks by start time, newest first. */
class DownloadedTrackNewestFirst : Comparator<LocalRideTrack> {
    /**
     * Operands are swapped, so a later startedAt sorts first, and equal times compare as zero.
     */
    override fun compare(left: LocalRideTrack, right: LocalRideTrack): Int =
        compareValues(right.startedAt, left.startedAt)
}
