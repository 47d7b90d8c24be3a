/*
 * Renders the series browser from caller-owned MutableState and never loads data itself: listing,
 * groups, artwork and episode images are only read here (listing is also cleared), so the caller
 * must fill them. Clicks in the left column reset paging and selection. Grid clicks set
 * selectedKey and raise enterDetails. The detail column derives the shown season from
 * chosenSeason. Playing an episode clears enterDetails and raises restoreDetails before a
 * PlaybackItem is built and handed to onPlay.
 */
package com.example.alvoradatv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Three-column layout of the series screen: search and categories, the series list,
// and the selected series with its seasons and episodes.
@Composable
private fun BoxWithConstraintsScope.SeriesContent(
    query: MutableState<String>,
    category: MutableState<String?>,
    page: MutableState<Int>,
    selectedKey: MutableState<String?>,
    selectedGroup: MutableState<String?>,
    chosenSeason: MutableState<Int?>,
    restoreDetails: MutableState<Boolean>,
    categoryFocus: FocusRequester,
    listing: MutableState<List<SeriesEntry>>,
    enterDetails: MutableState<Boolean>,
    groups: MutableState<List<String>>,
    artwork: MutableState<ProviderSeriesArt?>,
    selected: SeriesEntry?,
    error: MutableState<String?>,
    selectedArt: ProviderSeriesArt?,
    cache: PlaylistCache,
    onPlay: (PlaybackItem) -> Unit,
    episodeImages: MutableState<Map<String, String?>>,
) {
    // Width below 660dp counts as compact, which shrinks the gaps to 7dp and the grid to 3 columns
    // instead of 4; for example, a maxWidth of 600dp gives the compact layout.
    val compact = maxWidth < 660.dp
    val stageGap = if (compact) 7.dp else 12.dp
    Row(
        Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(stageGap),
        verticalAlignment = Alignment.Top,
    ) {
        // The weights .78, 1.56 and 1.12 sum to 3.46, so the series grid gets about 45% of the
        // width left after the gaps.
        MoviePanel(Modifier.weight(.78f).fillMaxHeight(), compact = compact) {
            // Each keystroke resets browsing: page goes back to 0, selection and season are
            // cleared, listing is emptied and both detail flags are turned off, so pages from an
            // earlier query are never mixed with new results.
            SearchField(query.value) { query.value = it; page.value = 0; selectedKey.value = null; selectedGroup.value = null; chosenSeason.value = null; listing.value = emptyList(); enterDetails.value = false; restoreDetails.value = false }
            // Applies the same reset as the search field, with a null category meaning all series;
            // categoryFocus lets the caller move focus onto this button.
            MovieAction("Todas as s\u00e9ries", category.value == null, Modifier.focusRequester(categoryFocus)) { category.value = null; page.value = 0; selectedKey.value = null; selectedGroup.value = null; chosenSeason.value = null; listing.value = emptyList(); enterDetails.value = false; restoreDetails.value = false }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                items(groups.value) { group ->
                    MovieAction(group, category.value == group, onClick = { category.value = group; page.value = 0; selectedKey.value = null; selectedGroup.value = null; chosenSeason.value = null; listing.value = emptyList(); enterDetails.value = false; restoreDetails.value = false })
                }
            }
        }
        MoviePanel(Modifier.weight(1.56f).fillMaxHeight(), compact = compact) {
            Text(query.value, fontSize = 12.sp, lineHeight = 15.sp, maxLines = 1)
            Text(category.value ?: "Todas as s\u00e9ries", fontSize = 10.sp, lineHeight = 13.sp, maxLines = 1, modifier = Modifier.padding(bottom = 5.dp))
            // An error takes precedence over the listing, so the grid stays hidden while error is
            // non-null.
            val failure = error.value
            if (failure != null) {
                Text(failure, fontSize = 12.sp, lineHeight = 15.sp, maxLines = 2)
            } else {
                val matches = listing.value
                // An empty listing, including right after any reset, shows the not-found message
                // instead of the grid.
                if (matches.isEmpty()) { Text("Nenhuma s\u00e9rie encontrada", fontSize = 12.sp, lineHeight = 15.sp, maxLines = 1) } else {
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(if (compact) 3 else 4),
                        verticalArrangement = Arrangement.spacedBy(9.dp),
                        horizontalArrangement = Arrangement.spacedBy(9.dp),
                    ) {
                        // The seriesId serves as the lazy key, so ids must be unique within
                        // listing. The highlight prefers the resolved selected entry's id over
                        // selectedKey. A click records the current category as selectedGroup,
                        // clears the season and artwork, and raises enterDetails.
                        items(matches, key = { it.seriesId }) { entry ->
                            MovieAction(entry.title, entry.seriesId == (selected?.seriesId ?: selectedKey.value), onClick = { selectedKey.value = entry.seriesId; selectedGroup.value = category.value; chosenSeason.value = null; artwork.value = null; enterDetails.value = true; restoreDetails.value = false })
                        }
                        // Only increments page; this function never appends the next results
                        // itself.
                        item { MovieAction("Mais s\u00e9ries", false, onClick = { page.value++ }) }
                    }
                }
            }
        }
        Column(Modifier.weight(1.12f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(stageGap)) {
            MoviePanel(Modifier.fillMaxWidth().weight(.83f), compact = compact) {
                val item = selected
                // The season count prefers the artwork's seasonCount when it is positive; for
                // example, a seasonCount of 0 with 3 loaded seasons shows "3 temporadas".
                if (item == null) { Text("Nenhuma s\u00e9rie selecionada", fontSize = 12.sp, lineHeight = 15.sp, maxLines = 1) } else { MovieCopy(item.title, "${selectedArt?.seasonCount?.takeIf { it > 0 } ?: item.seasons.size} temporadas", hero = false) }
            }
            MoviePanel(Modifier.fillMaxWidth().weight(1.17f), compact = compact) {
                val item = selected
                // With nothing selected, the episode panel stays empty.
                if (item == null) return@MoviePanel
                val seasons = item.seasons
                // An empty season list is treated as still loading and shows a button whose click
                // does nothing.
                if (seasons.isEmpty()) { MovieAction("Carregando epis\u00f3dios", false, Modifier.fillMaxWidth(), onClick = {}) } else {
                    // A null or unknown chosenSeason falls back to the first season; for example,
                    // seasons 1 and 2 with chosenSeason 5 resolve to 1.
                    val season = chosenSeason.value.let { existing -> seasons.firstOrNull { it.seasonNumber == existing }?.seasonNumber ?: seasons.first().seasonNumber }
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                        // Labels are zero-padded to two digits, so season 3 becomes "S03"; each
                        // button gets equal weight.
                        seasons.forEach { entry -> MovieAction("S${"%02d".format(entry.seasonNumber)}", season == entry.seasonNumber, Modifier.weight(1f), onClick = { chosenSeason.value = entry.seasonNumber }) }
                    }
                    val current = seasons.firstOrNull { it.seasonNumber == season } ?: seasons.first()
                    val episodes = current.episodes
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Episode images keyed by episodeId win over the artwork still looked up
                        // by season and episode number. On play, both detail flags change even if
                        // episodePlaybackItem returns null, in which case onPlay is not called.
                        items(items = episodes, key = { it.episodeId }) { episode ->
                            SeriesEpisodeRow(
                                episode = episode,
                                stillUrl = episodeImages.value[episode.episodeId] ?: selectedArt?.episodeStill(season, episode.episodeNumber),
                                cache = cache,
                                onPlay = { resumeSeconds ->
                                    enterDetails.value = false
                                    restoreDetails.value = true
                                    episodePlaybackItem(
                                        series = item,
                                        episode = episode,
                                        seasonNumber = season,
                                        resumeSeconds = resumeSeconds,
                                    )?.let(onPlay)
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}
