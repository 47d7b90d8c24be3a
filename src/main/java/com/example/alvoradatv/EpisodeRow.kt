/*
 * Lays out one episode as a horizontal row: an optional thumbnail on the left, then a column that
 * takes the remaining width and holds a title line and, when known, a duration line. The row only
 * displays data; playback is triggered separately through EpisodePlayAction.
 */
package com.example.alvoradatv

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

class EpisodeRow(
    private val art: ImageBitmap?,
    private val item: SeriesEpisode,
    private val channel: PlaylistChannel,
) {
    @Composable
    fun Content() {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // With no art the image is skipped entirely, so the text starts at the row's edge.
            if (art != null) {
                Image(
                    bitmap = art,
                    contentDescription = null,
                    modifier = Modifier.size(44.dp, 30.dp).clip(RoundedCornerShape(5.dp)),
                    contentScale = ContentScale.Crop,
                )
            }
            Column(
                Modifier
                    .weight(1f)
                    .padding(start = if (art == null) 0.dp else 6.dp),
            ) {
                Text(
                    text = item.number?.let { "Episódio $it" } ?: channel.name,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The duration line appears only when both movieDetails and its duration are
                // non-null.
                channel.movieDetails?.duration?.let {
                    Text(it, fontSize = 10.sp, color = seriesText, maxLines = 1)
                }
            }
        }
    }
}
