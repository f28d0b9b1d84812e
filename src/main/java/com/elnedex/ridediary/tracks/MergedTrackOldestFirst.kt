package com.elnedex.ridediary.tracks

import com.elnedex.ridediary.model.LocalRideTrack

/** Orders tracks by start time, oldest first. */
class MergedTrackOldestFirst : Comparator<LocalRideTrack> {
    /**
     * Natural startedAt order, so ties give zero and a stable sort keeps the input order.
     */
    override fun compare(left: LocalRideTrack, right: LocalRideTrack): Int =
        compareValues(left.startedAt, right.startedAt)
}
