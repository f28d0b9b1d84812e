package com.elnedex.ridediary.tracks

import com.elnedex.ridediary.model.LocalRideTrack

/** Orders tracks by start time, newest first. */
class MergedTrackNewestFirst : Comparator<LocalRideTrack> {
    /**
     * This mirrors MergedTrackOldestFirst with swapped operands, so the later start comes first.
     */
    override fun compare(left: LocalRideTrack, right: LocalRideTrack): Int =
        compareValues(right.startedAt, left.startedAt)
}
