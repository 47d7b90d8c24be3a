/*
 * Renders the series part of a TV screen: a row of season buttons above a paged, scrollable list
 * of episode rows for the highlighted series. SeriesEpisodes loads the season list on the IO
 * dispatcher whenever the entry changes and picks the active season from the caller's request. It
 * then loads one page of episodes for each season and page pair, and a PlaylistImportException
 * from either load replaces the content with an error message. A season pick only goes upward
 * through onSeason, so the row changes only when the caller passes the new value back as
 * requestedSeason. Each episode becomes an EpisodeRow whose click builds a PlaylistChannel and
 * hands it to onPlay.
 */
package com.example.alvoradatv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ── Séries: row única (temporadas) + temporada + lista de episódios (em baixo) ─

private val seriesText = Color(0xFFD2E1F6)

/**
 * Declared on ColumnScope so the episode list can use weight(1f) to take the height left under the
 * headers and the season row.
 */
@Composable
private fun ColumnScope.SeriesEpisodes(
    cache: PlaylistCache,
    entry: SeriesEntry?,
    requestedSeason: Int?,
    enterDetails: Int,
    restoreDetails: Boolean,
    artwork: ProviderSeriesArt?,
    episodeImages: Map<Pair<Int, Int>, String>,
    onSeason: (Int) -> Unit,
    onFocusRestored: () -> Unit,
    onPlay: (PlaylistChannel) -> Unit
) {
    // Stays null until the season list arrives, and the entry key resets it to null for each new
    // series.
    var seasons by remember(entry) { mutableStateOf<List<Int>?>(null) }
    // Falls back to the first loaded season when the request is null or absent, e.g.
    // requestedSeason 5 with seasons [1, 2] gives 1; activeSeason stays null while seasons is
    // still null.
    val activeSeason = if (requestedSeason != null && requestedSeason in (seasons ?: emptyList())) {
        requestedSeason
    } else {
        seasons?.firstOrNull()
    }
    // The page goes back to 0 whenever the series or the active season changes.
    var episodePage by remember(entry, activeSeason) { mutableStateOf(0) }
    // Keyed on episodePage as well, so every page change clears it to null and shows the loading
    // text; the Boolean tells whether a next page exists.
    var episodes by remember(entry, activeSeason, episodePage) { mutableStateOf<Pair<List<SeriesEpisode>, Boolean>?>(null) }
    // Keyed only on entry and season, so moving between pages does not clear an earlier failure.
    var failed by remember(entry, activeSeason) { mutableStateOf(false) }
    // Attached only to the active season's button, so requesting focus lands on that season.
    val firstSeasonFocus = remember { FocusRequester() }
    val episodeListState = rememberLazyListState()

    // Restarting on a new entry cancels the previous load, so a slow result for an old series
    // cannot overwrite seasons.
    LaunchedEffect(entry) {
        if (entry != null) {
            try {
                seasons = withContext(Dispatchers.IO) { loadSeasonList(cache, entry) }
            } catch (e: PlaylistImportException) {
                failed = true
            }
        }
    }

    // Does nothing until the seasons have loaded, because activeSeason is null before then; each
    // page that loads scrolls the list back to its first item.
    LaunchedEffect(entry, activeSeason, episodePage) {
        if (entry != null && activeSeason != null) {
            try {
                episodes = withContext(Dispatchers.IO) { loadEpisodes(cache, entry, activeSeason, episodePage) }
                episodeListState.scrollToItem(0)
            } catch (e: PlaylistImportException) {
                failed = true
            }
        }
    }

    // enterDetails works as a counter: each increment restarts this effect and moves focus again,
    // even when entry and season are unchanged.
    LaunchedEffect(entry, activeSeason, enterDetails, restoreDetails) {
        if (activeSeason != null && (enterDetails > 0 || restoreDetails)) {
            // Waits one frame so the chosen season is in the row before moving focus to it.
            withFrameNanos { }
            firstSeasonFocus.requestFocus()
            // Runs only after focus has been requested, which lets the caller clear restoreDetails
            // once focus is back.
            if (restoreDetails) onFocusRestored()
        }
    }

    Text("Temporadas", color = seriesText, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    // The effects above are already registered, so returning here only skips the layout below.
    if (entry == null) {
        Text("Destaque uma série para ver os episódios.", color = seriesText, fontSize = 12.sp)
        return
    }
    if (failed) {
        Text("Não foi possível abrir as temporadas ou episódios.", color = seriesText, fontSize = 12.sp)
        return
    }

    // Season numbers serve as item keys, so each button keeps its identity and focus state when
    // the list changes.
    LazyRow(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
        items(seasons.orEmpty(), key = { it }) { season ->
            Button(
                onClick = { onSeason(season) },
                modifier = (if (season == activeSeason) Modifier.focusRequester(firstSeasonFocus) else Modifier)
                    .height(42.dp)
                    .widthIn(min = 118.dp),
                shape = ButtonDefaults.shape(shape = RectangleShape),
                colors = ButtonDefaults.colors(
                    containerColor = if (season == activeSeason) StudyButtonSelected else StudyButtonBg,
                    contentColor = Color.White,
                    focusedContainerColor = StudyButtonSelected
                )
            ) {
                Text("$season.º período", fontWeight = FontWeight.Bold, maxLines = 1)
            }
        }
    }

    Text("Episódios", color = seriesText, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    // Also shown before the seasons arrive, because episodes stays null until a season is active.
    if (episodes == null) {
        Text("Carregando episódios…", color = seriesText, fontSize = 12.sp)
    }

    LazyColumn(
        modifier = Modifier.weight(1f),
        state = episodeListState,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // While loading, the list has no items at all, not even the paging row.
        val result = episodes ?: return@LazyColumn
        items(result.first) { episode ->
            EpisodeRow(
                episode = episode,
                entry = entry,
                artwork = artwork,
                episodeImages = episodeImages,
                onClick = {
                    onPlay(
                        PlaylistChannel(
                            name = e(episode.title),
                            cmd = "http://placeholder",
                            streamType = "movie",
                            tvgId = null,
                            tvgLogo = episode.poster,
                            categoryName = e(entry.name),
                            group = "",
                            contentKey = "SERIES|${entry.id}|${episode.id}|${e(episode.title).normalizedTitle()}",
                            contentImdbId = episode.imdbId,
                            contentTmdbId = episode.tmdbId,
                            posterUrl = episode.poster,
                            backdropUrl = episode.backdrop,
                            seriesArtwork = artwork,
                            seriesEpisode = episode
                        )
                    )
                }
            )
        }
        // The paging buttons sit in a final list item, so the user reaches them by scrolling past
        // the episodes.
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(top = 6.dp)) {
                // "Anterior" appears only after the first page, and "Mais episódios" only while
                // the loader reports another page.
                if (episodePage > 0) Button(onClick = { episodePage-- }) { Text("Anterior", maxLines = 1) }
                if (result.second) Button(onClick = { episodePage++ }) { Text("Mais episódios", maxLines = 1) }
            }
        }
    }
}

@Composable
private fun EpisodeRow(
    episode: SeriesEpisode,
    entry: SeriesEntry,
    artwork: ProviderSeriesArt?,
    episodeImages: Map<Pair<Int, Int>, String>,
    onClick: () -> Unit
) {
    // Drives the row background, because a plain Row has no focus styling of its own.
    var focused by remember { mutableStateOf(false) }
    val background = if (focused) StudyButtonSelected else StudyButtonBg
    // The candidate list is rebuilt only when its inputs change. The lambdas defer each lookup and
    // run from most to least specific: the episode image keyed by series id and episode id, then
    // by episode number, the episode artwork and poster, and finally the series cover, backdrop,
    // poster and the entry's cover.
    val imageCandidates = remember(entry, episode, artwork, episodeImages) {
        posterCandidates(
            positions = listOf(
                { episodeImages[entry.id to episode.id.toIntOrNull().orNull()] },
                { episodeImages[entry.id to episode.number] },
                { artwork?.episodeCover(entry.id, episode) },
                { episode.poster },
                { artwork?.coverOrNull },
                { artwork?.backdropOrNull },
                { artwork?.posterOrNull },
                { entry.cover }
            )
        )
    }
    // onFocusChanged sits before focusable, so hasFocus reflects this row's own focus.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp)
            .background(background, RoundedCornerShape(5.dp))
            .onFocusChanged { focused = it.hasFocus }
            .focusable()
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Shows the white logo while loading, on failure, or when the model is null.
        AsyncImage(
            model = imageCandidates,
            contentDescription = episode.title,
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .width(48.dp)
                .height(38.dp)
                .clip(RoundedCornerShape(5.dp)),
            placeholder = painterResource(R.drawable.logo_white),
            error = painterResource(R.drawable.logo_white),
            fallback = painterResource(R.drawable.logo_white)
        )
        Column(Modifier.weight(1f)) {
            Text(episode.title, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Adds a second, dimmer line only when the episode has info.
            episode.info?.let { item ->
                Text(item, color = StudyTextDim, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
