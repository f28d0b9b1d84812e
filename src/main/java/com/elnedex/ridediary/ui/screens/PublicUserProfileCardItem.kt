/*
 * Renders the public user's profile card as one lazy-list item: a full-width Material 3 card with
 * 12 dp corners on the appSurface colour. The card's body is drawn by
 * PublicUserProfileCardContent, built from the same ten values this class holds.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elnedex.ridediary.model.PublishedTrack
import com.elnedex.ridediary.ui.theme.appSurface

@Suppress("unused")
internal class PublicUserProfileCardItem(
    private val firstTrack: PublishedTrack?,
    private val canFollow: Boolean,
    private val onSetUserFollow: (String, Boolean) -> Unit,
    private val ownerUserId: String,
    private val isFollowing: Boolean,
    private val isMemberSession: Boolean,
    private val displayName: String,
    private val vehicle: String?,
    private val ownerTracks: List<PublishedTrack>,
    private val creditBalance: Int
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Inside Card's content lambda, this is the card's ColumnScope, which is handed to the
        // content's invoke. A new content holder is built on every recomposition, with the fields
        // passed in constructor order.
        Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = appSurface), content = { PublicUserProfileCardContent(firstTrack, canFollow, onSetUserFollow, ownerUserId, isFollowing, isMemberSession, displayName, vehicle, ownerTracks, creditBalance).invoke(this) })
    }

}
