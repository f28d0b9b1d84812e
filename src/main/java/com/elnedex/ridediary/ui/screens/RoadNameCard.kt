/*
 * Renders the road name field inside a card in a lazy list: a section title, a small gap and a
 * single-line outlined text field. The text shown always comes from the roadName state, and every
 * edit is written back to that state through setRoadName. Because of this round trip, whatever the
 * state holds after an edit is what appears on screen.
 */
package com.elnedex.ridediary.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elnedex.ridediary.ui.theme.appSurface
import kotlin.text.take

internal class RoadNameCard(
    private val roadName: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Card(
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = appSurface),
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The title marks the field as required, but this card does not check whether the
                // field is empty.
                SectionTitle("名称/地址（必填）")
                Spacer(Modifier.height(4.dp))
                // Input is cut to its first 100 characters before it is stored. For example,
                // pasting 150 characters stores only characters 0 to 99, and the field then shows
                // that shorter text because its value is read back from the state.
                OutlinedTextField(
                    value = roadName.getRoadName(),
                    onValueChange = { roadName.setRoadName(it.take(100)) },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { RoadNamePlaceholder() },
                    singleLine = true,
                    colors = outlineFieldColors(),
                )
            }
        }
    }
}
