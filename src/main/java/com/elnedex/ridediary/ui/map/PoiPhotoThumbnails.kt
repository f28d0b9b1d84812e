package com.elnedex.ridediary.ui.map

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.elnedex.ridediary.model.PoiPhoto

/**
 * A scrolling row of a POI's photos. Relative photo URLs are resolved against the server's
 * base URL.
 */
@Composable
fun PoiPhotoThumbnails(
    photos: List<PoiPhoto>,
    baseUrl: String,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        photos.forEach { photo ->
            AsyncImage(
                model = poiPhotoUrl(photo.url, baseUrl),
                contentDescription = photo.note ?: photo.originalName,
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(72.dp).clip(RoundedCornerShape(8.dp)),
            )
        }
    }
}

internal fun poiPhotoUrl(url: String, baseUrl: String): String =
    if (url.startsWith("http://") || url.startsWith("https://")) url
    else baseUrl.trimEnd('/') + "/" + url.trimStart('/')
