/*
 * Shows a series catalog for one playlist: a header with search and categories, a paged grid of
 * covers, a title panel and a season and episode details panel, either stacked or in three columns
 * depending on available height. Keyed effects load the category groups and the current page off
 * the main thread, so changing the category, query or page reloads the listing. Artwork comes from
 * a provider found from the playlist or, failing that, from a sample episode URL; its catalog
 * index supplies per-series art and, while details are shown, episode images. Saveable flags keep
 * the chosen series and a pending return to the details across a trip to the player.
 */
package com.example.alvoradatv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

private val seriesText  = Color(0xFFD2E1F6)

/**
 * The screen never plays anything itself: onPlay receives the episode converted with
 * toPlaylistChannel, after the screen has marked the details for restoring.
 */
@Composable
fun SeriesScreen(
    cache: PlaylistCache,
    onPlay: (PlaylistChannel) -> Unit
) {
    // Navigation state is saveable, so it survives recreation.
    var selectedCategory by rememberSaveable { mutableStateOf<String?>(null) }
    // Every query change from the header also sets currentPage to 0, so a page number always
    // refers to the current filter.
    var query            by rememberSaveable { mutableStateOf("") }
    var currentPage      by rememberSaveable { mutableStateOf(0) }
    // The key and the group together identify the chosen series, because the lookup below compares
    // both fields.
    var selectedCoverKey by rememberSaveable { mutableStateOf<String?>(null) }
    var selectedGroup    by rememberSaveable { mutableStateOf<String?>(null) }
    // Season chosen in the series details, or null.
    var focusedSeason by rememberSaveable { mutableStateOf<String?>(null) }
    // Current page of series listings, loaded by the effect below.
    val rows = remember { mutableStateOf<SeriesPage?>(null) }
    var groups         by remember { mutableStateOf<List<ChannelGroup>>(emptyList()) }
    // An empty string means no error; it is cleared at the start of every page load.
    var error          by remember { mutableStateOf("") }
    // Bumped each time the details are opened; non-zero means they are on screen.
    var returnToShowKey by remember { mutableStateOf(0) }
    // Whether the details should be restored; survives recreation.
    var returnToEpisodes  by rememberSaveable { mutableStateOf(false) }

    // Handed to the header; focus is requested on first entry and when a pending restore finds an
    // empty page.
    val categoryFocus = remember { FocusRequester() }

    // Series artwork provider for this playlist, whether it has been looked up yet, and the
    // artwork index it builds.
    val provider = remember(cache) { mutableStateOf<SeriesArtworkProvider?>(null) }
    // All three are keyed on cache, so a new playlist starts with no provider, an unchecked flag
    // and no index, and the lookup effects run again.
    val providerChecked = remember(cache) { mutableStateOf(false) }
    val artIndex = remember(cache) { mutableStateOf<SeriesArtworkIndex?>(null) }

    val listing = rows.value
    // Fall back to the listing's first entry.
    val selectedCover = listing?.items?.firstOrNull {
        // If the saved series is not on this page, for example after paging, selection falls back
        // to the first entry. selectedCover is null only when the listing is missing or empty.
        it.group == selectedGroup && it.key == selectedCoverKey
    } ?: listing?.items?.firstOrNull()
    // Cover URL of the listing's first entry, used to derive a provider when the playlist gives none.
    val episodeSample = listing?.items?.firstOrNull()?.cover?.url

    // Artwork for the selected series; null until the index is loaded.
    val selectedArt = selectedCover?.let {
        // A null index gives null art, which also makes readyToPlay false below.
        artIndex.value?.forTitle(it.cover.name, it.cover.movieDetails?.year)
    }

    // True once the details are opened, a season is chosen or a restore is pending.
    val showingDetail = returnToShowKey > 0 || focusedSeason != null || returnToEpisodes
    // Keyed on provider and series id, so switching series resets the map to empty and the
    // previous series' images are not shown while new ones load.
    var episodeImages by remember(provider.value, selectedArt?.id) {
        mutableStateOf<Map<Pair<Int, Int>, String>>(emptyMap())
    }

    LaunchedEffect(cache) {
        val source = withContext(Dispatchers.IO) { FavoritesStore.preferredSource(cache) }
        provider.value = SeriesArtworkProvider.fromPlaylist(source)
        // The flag is set only after fromPlaylist returns, so the fallback effect cannot replace a
        // provider that the playlist supplies.
        providerChecked.value = true
    }

    // Without a provider from the playlist, fall back to one derived from a sample episode URL.
    LaunchedEffect(cache, providerChecked.value, episodeSample) {
        // episodeSample is a key, so the fallback is tried again once the first page delivers a
        // sample URL.
        if (providerChecked.value && provider.value == null) {
            provider.value = SeriesArtworkProvider.fromEpisode(episodeSample)
        }
    }

    LaunchedEffect(provider.value) {
        // A null provider clears the index.
        artIndex.value = provider.value?.catalog()
    }

    // Episode images for the selected series while its details are shown.
    LaunchedEffect(provider.value, selectedArt?.id, showingDetail) {
        val seriesId = selectedArt?.id
        // Images are fetched only while details are showing. Closing them leaves the map
        // unchanged; it resets only when the provider or series id changes.
        if (showingDetail && seriesId != null) {
            episodeImages = provider.value?.episodeImages(seriesId) ?: emptyMap()
        }
    }

    LaunchedEffect(cache) {
        try {
            // On PlaylistImportException the groups stay empty and the message is shown in the
            // error box.
            groups = withContext(Dispatchers.IO) { loadGroups(cache) }
        } catch (e: PlaylistImportException) {
            error = e.message.orEmpty()
        }
    }

    // A change to any key cancels the running load, including its delay, which turns the delay
    // into a debounce: typing "a" then "b" within 200 ms cancels the "a" load before it queries.
    LaunchedEffect(selectedCategory, query, currentPage) {
        // Cleared first so a stale message disappears when a new load starts.
        error = ""
        try {
            // Debounce typing; category and paging changes load at once.
            if (query.isNotBlank()) delay(200)
            rows.value = withContext(Dispatchers.IO) {
                loadPage(cache, selectedCategory, query, currentPage)
            }
            // Nothing to restore into on an empty page: drop the restore and focus the categories.
            if (rows.value?.items.isNullOrEmpty() && returnToEpisodes) {
                returnToEpisodes = false
                categoryFocus.requestFocus()
            }
        } catch (e: PlaylistImportException) {
            error = e.message.orEmpty()
        }
    }

    // Runs once on entering composition. After coming back from the player, returnToEpisodes is
    // still true from saved state, so focus is not pulled to the categories.
    LaunchedEffect(Unit) {
        // Unless the details are being restored, start with focus on the categories.
        if (!returnToEpisodes) categoryFocus.requestFocus()
    }

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // True only once the index has art for the selected series; it chooses the bottom bar
        // arrangement.
        val readyToPlay = selectedArt != null

        // Short screens get a stacked layout.
        val compact = maxHeight < 700.dp
        // Title and details are lambdas so the same content can be placed in either layout.
        val details: @Composable () -> Unit = { SeriesDetailsColumn(
            covers = rows.value,
            selectedCover = selectedCover,
            tmdbCover = selectedArt,
            compact = compact,
            readyToPlay = readyToPlay,
            cache = cache,
            selectedCategory = selectedCategory,
            query = query,
            page = currentPage,
            chosenSeason = focusedSeason,
            selectedGroup = selectedGroup,
            returnToShowKey = returnToShowKey,
            episodeImages = episodeImages,
            onBack = { returnToEpisodes = false; returnToShowKey = 0 },
            onWatch = { episode ->
                // Restore the details when coming back from the player.
                returnToEpisodes = true
                onPlay(episode.toPlaylistChannel())
            }
        ) }
        val title: @Composable () -> Unit = { SeriesTitleColumn(
            compact = compact,
            movieDetails = selectedCover?.cover?.movieDetails,
            fallbackTitle = selectedCover?.cover?.name,
            artwork = selectedArt
        ) }

        Column(modifier = Modifier.fillMaxSize()) {
            SeriesHeader(
                query = query,
                onQueryChange = { query = it; currentPage = 0 },
                onSubmit = { query = it; currentPage = 0 },
                categories = groups,
                selectedCategory = selectedCategory,
                categoryFocus = categoryFocus,
                onCategorySelect = {
                    selectedCategory = it
                    selectedCoverKey = null
                    currentPage = 0
                }
            )

            if (error.isNotBlank()) SeriesErrorBox(message = error)

            if (compact) {
                // A fixed strip holding the title, with the details beside it once a season is chosen.
                val expanded = focusedSeason != null
                val stripHeight =
                    if (expanded) 112.dp
                    else SeriesTitleStripHeight

                Row(modifier = Modifier.fillMaxWidth().height(stripHeight).padding(horizontal = 12.dp)) {
                    Column(modifier = Modifier.weight(1f)) { title() }
                    if (expanded) {
                        Column(modifier = Modifier.weight(1f).focusProperties {
                            // The details column is rightmost in the strip, so focus moving right
                            // stops there.
                            exit = { direction -> if (direction == FocusDirection.Right) FocusRequester.Cancel else FocusRequester.Default }
                        }) { details() }
                    } else {
                        Box(modifier = Modifier.weight(1f)) { title() }
                    }
                }

                SeriesGridColumn(
                    covers = rows.value,
                    selectedCover = selectedCover,
                    artIndex = artIndex.value,
                    onCoverSelect = {
                        selectedCoverKey = it.key
                        selectedGroup = it.group
                        focusedSeason = null
                    },
                    onOpenDetails = {
                        selectedCoverKey = selectedCover?.key
                        selectedGroup = selectedCover?.group
                        returnToShowKey++
                    },
                    modifier = Modifier
                        .padding(start = 16.dp, end = 16.dp, top = 6.dp)
                        .weight(1f)
                )

                Box(modifier = Modifier.fillMaxWidth().height(34.dp).padding(horizontal = 12.dp, vertical = 2.dp)) {
                    BottomBarButtons(
                        currentPage = currentPage,
                        horizontalArrangement = if (expanded) {
                            // Expanded and ready gives SpaceEvenly, expanded and not ready gives
                            // Center; collapsed gives End when ready and Start otherwise.
                            if (readyToPlay) Arrangement.SpaceEvenly else Arrangement.Center
                        } else {
                            if (readyToPlay) Arrangement.End else Arrangement.Start
                        }
                    )
                }
            } else {
                // Shared by the title and details columns so both start at the same height.
                val columnTopPad = 34.dp
                Row(modifier = Modifier.fillMaxSize()) {
                    // With weights 1.15, 2 and 1.15, the grid gets 2 / 4.3, about 47% of the
                    // width.
                    Column(modifier = Modifier.weight(1.15f).fillMaxHeight().padding(start = 8.dp, end = 8.dp, top = columnTopPad)) { title() }
                    SeriesGridColumn(
                        covers = rows.value,
                        selectedCover = selectedCover,
                        artIndex = artIndex.value,
                        onCoverSelect = {
                            selectedCoverKey = it.key
                            selectedGroup = it.group
                            focusedSeason = null
                        },
                        onOpenDetails = {
                            selectedCoverKey = selectedCover?.key
                            selectedGroup = selectedCover?.group
                            returnToShowKey++
                        },
                        modifier = Modifier.weight(2f).fillMaxHeight().focusProperties {
                            // Keep focus from leaving the grid to the left.
                            exit = { direction -> if (direction == FocusDirection.Left) FocusRequester.Cancel else FocusRequester.Default }
                        }.padding(top = 4.dp)
                    )
                    // Together with the grid's rule, focus moving left from the details or the
                    // grid stays put rather than jumping across columns.
                    Column(modifier = Modifier.weight(1.15f).fillMaxHeight().padding(start = 8.dp, end = 8.dp, top = columnTopPad).focusProperties {
                        // Keep focus from leaving the details to the left.
                        exit = { direction -> if (direction == FocusDirection.Left) FocusRequester.Cancel else FocusRequester.Default }
                    }) { details() }
                }

                // Buttons sit at the end once series art is available, otherwise at the start.
                BottomBarButtons(
                    currentPage = currentPage,
                    horizontalArrangement = if (readyToPlay) Arrangement.End else Arrangement.Start
                )
            }
        }
    }
}
