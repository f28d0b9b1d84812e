/*
 * Sorts annotations by createdAt ascending, so the oldest comes first.
 */
package com.elnedex.ridediary.tracks

import com.elnedex.ridediary.model.LocalTrackAnnotation

class AnnotationOldestFirst : Comparator<LocalTrackAnnotation> {
    override fun compare(left: LocalTrackAnnotation, right: LocalTrackAnnotation): Int =
        compareValues(left.createdAt, right.createdAt)
}
