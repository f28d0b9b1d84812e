/*
 * Comparator that sorts cloud track summaries by startedAt, newest first.
 */
package com.elnedex.ridediary.ui.screens

import com.elnedex.ridediary.model.CloudTrackSummary

import kotlin.comparisons.compareValues

class CloudTrackStartedAtDescending : Comparator<CloudTrackSummary> {
    override fun compare(a: CloudTrackSummary, b: CloudTrackSummary): Int {
        // The arguments are swapped, so comparing startedAt 200 with 100 gives a negative result
        // and puts the 200 track first.
        return compareValues(b.startedAt, a.startedAt)
    }
}
