/*
 * Provides the building blocks of a series screen. Thin getters and setters wrap Compose
 * `MutableState` holders for the season list, the page index and the episode result. Two functions
 * add the season row and the episode list, with a pager row, to a caller's `LazyListScope`. An
 * extension merges provider artwork into a `PlaylistChannel`. The result pair holds the current
 * page's episodes and a flag telling whether a next page exists. The pager buttons read and write
 * the same `page` state the caller passes in.
 */
package com.example.alvoradatv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Button
import androidx.tv.material3.Text

@Composable
internal fun pagerButtonContent(text: String) { Text(text, color = AppTheme.Text) }

internal fun seasonsValue(seasons: MutableState<List<Int>?>): List<Int>? = seasons.value

private fun setSeasonsValue(seasons: MutableState<List<Int>?>, value: List<Int>?) { seasons.value = value }

internal fun pageValue(page: MutableState<Int>): Int = page.value

private fun setPageValue(page: MutableState<Int>, value: Int) { page.value = value }

private fun resultValue(result: MutableState<Pair<List<SeriesEpisode>, Boolean>?>): Pair<List<SeriesEpisode>, Boolean>? = result.value

private fun setResultValue(result: MutableState<Pair<List<SeriesEpisode>, Boolean>?>, value: Pair<List<SeriesEpisode>, Boolean>?) { result.value = value }

private fun failedValue(failed: MutableState<Boolean>): Boolean = failed.value

private fun setFailedValue(failed: MutableState<Boolean>, value: Boolean) { failed.value = value }

internal fun seasonRowContent(seasons: MutableState<List<Int>?>, selectedSeason: Int?, firstSeasonFocus: FocusRequester, onSeasonSelected: (Int) -> Unit, lazyListScope: LazyListScope) {
    // A null season list adds no items. Each `SeasonItem` also gets the shared `seasons` state,
    // not just its own number.
    lazyListScope.items(seasonsValue(seasons) ?: emptyList()) { season -> SeasonItem(season = season, selectedSeason = selectedSeason, firstSeasonFocus = firstSeasonFocus, onSeasonSelected = onSeasonSelected, seasons = seasons) }
}

internal fun episodeListContent(result: MutableState<Pair<List<SeriesEpisode>, Boolean>?>, selectedSeason: Int?, entry: SeriesEntry, artwork: ProviderSeriesArt?, onPlay: (PlaylistChannel) -> Unit, episodeImages: Map<String, String>, page: MutableState<Int>, lazyListScope: LazyListScope) {
    // A null result adds no episode items.
    lazyListScope.items(resultValue(result)?.first ?: emptyList()) { episode -> EpisodeItem(episode = episode, selectedSeason = selectedSeason, entry = entry, artwork = artwork, onPlay = onPlay, episodeImages = episodeImages) }
    // Pager row is shown only when there is a previous or a next page
    if (pageValue(page) > 0 || resultValue(result)?.second == true) {
        lazyListScope.item {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                // "Anterior" lowers the page by one and is disabled at page 0, so this button
                // never moves the index below zero; for example, page 2 becomes 1. Weight 1 on
                // both buttons gives them equal width.
                Button(onClick = { setPageValue(page, pageValue(page) - 1) }, modifier = Modifier.weight(1.0f), enabled = pageValue(page) > 0, contentPadding = PaddingValues(horizontal = 3.dp, vertical = 0.dp)) {
                    pagerButtonContent("Anterior")
                }
                // "Próxima" is enabled only when the result's second flag is true.
                Button(onClick = { setPageValue(page, pageValue(page) + 1) }, modifier = Modifier.weight(1.0f), enabled = resultValue(result)?.second == true, contentPadding = PaddingValues(horizontal = 3.dp, vertical = 0.dp)) {
                    pagerButtonContent("Próxima")
                }
            }
        }
    }
}

/**
 * With null artwork, the channel is returned unchanged. The backdrop is picked from artwork
 * backdrop, then artwork cover, then the existing backdrop. The logo is picked from artwork cover,
 * then the existing logo, then artwork backdrop. For example, cover "c" with no backdrop sets both
 * the logo and the backdrop to "c", creating `MovieDetails` if it was null.
 */
internal fun PlaylistChannel.withSeriesArtwork(artwork: ProviderSeriesArt?): PlaylistChannel { if (artwork == null) return this; val backdrop = artwork.backdrop ?: artwork.cover ?: this.movieDetails?.backdrop; return this.copy(logoUrl = artwork.cover ?: this.logoUrl ?: artwork.backdrop, movieDetails = backdrop?.let { (this.movieDetails ?: MovieDetails()).copy(backdrop = it) } ?: this.movieDetails) }
