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
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.key

internal val seriesText  = Color(0xFFD2E1F6)
private val seriesButton = Color(0xFF092039)
private val seriesSelected = Color(0xFF164DAD)
private val seriesFocus = Color(0xFF2469D2)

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
    var chosenSeason by rememberSaveable { mutableStateOf<String?>(null) }
    // Current page of series listings, loaded by the effect below.
    val rows = remember { mutableStateOf<SeriesPage?>(null) }
    var groups         by remember { mutableStateOf<List<ChannelGroup>>(emptyList()) }
    // An empty string means no error; it is cleared at the start of every page load.
    var error          by remember { mutableStateOf("") }
    // Bumped each time the details are opened; non-zero means they are on screen.
    var enterDetails by remember { mutableStateOf(0) }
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
    val showingDetail = enterDetails > 0 || chosenSeason != null || returnToEpisodes
    // Keyed on provider and series id, so switching series resets the map to empty and the
    // previous series' images are not shown while new ones load.
    var episodeImages by remember(provider.value, selectedArt?.id) {
        mutableStateOf<Map<Pair<Int, Int>, String>>(emptyMap())
    }

    LaunchedEffect(cache) {
        val source = withContext(Dispatchers.IO) { cache.sourceAddress() }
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
            groups = withContext(Dispatchers.IO) { cache.groups(ChannelKind.SERIES) }
        } catch (e: PlaylistImportException) {
            error = e.message.orEmpty()
        }
    }

    // A change to any key cancels the running load, including its delay, which turns the delay
    // into a debounce: typing "a" then "b" within 200 ms cancels the "a" load before it queries.
    LaunchedEffect(cache, selectedCategory, query, currentPage) {
        // Cleared first so a stale message disappears when a new load starts.
        error = ""
        try {
            // Debounce typing; category and paging changes load at once.
            if (query.isNotBlank()) delay(200)
            rows.value = withContext(Dispatchers.IO) {
                cache.seriesPage(selectedCategory, query, currentPage)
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
        val compact = maxHeight < 480.dp
        // Title and details are lambdas so the same content can be placed in either layout.
        val details: @Composable () -> Unit = { SeriesDetailsColumn(
            covers = rows.value,
            selectedCover = selectedCover,
            artwork = selectedArt,
            compact = compact,
            readyToPlay = readyToPlay,
            cache = cache,
            selectedCategory = selectedCategory,
            query = query,
            page = currentPage,
            chosenSeason = chosenSeason,
            selectedGroup = selectedGroup,
            enterDetails = enterDetails,
            restoreDetails = returnToEpisodes,
            episodeImages = episodeImages,
            onSeason = { chosenSeason = it.toString() },
            onBack = { returnToEpisodes = false; enterDetails = 0 },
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
                // A fixed strip holding the title, with the details beside it once they are shown.
                val expanded = showingDetail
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
                    }
                }

                SeriesGridColumn(
                    covers = rows.value,
                    selectedCover = selectedCover,
                    artIndex = artIndex.value,
                    onCoverSelect = {
                        selectedCoverKey = it.key
                        selectedGroup = it.group
                        chosenSeason = null
                    },
                    onOpenDetails = {
                        selectedCoverKey = selectedCover?.key
                        selectedGroup = selectedCover?.group
                        enterDetails++
                    },
                    modifier = Modifier
                        .padding(start = 16.dp, end = 16.dp, top = 6.dp)
                        .weight(1f)
                )

                Box(modifier = Modifier.fillMaxWidth().height(34.dp).padding(horizontal = 12.dp, vertical = 2.dp)) {
                    BottomBarButtons(
                        currentPage = currentPage,
                        total = rows.value?.total,
                        onPageChange = { currentPage = it },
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
                Row(modifier = Modifier.fillMaxWidth().weight(1f)) {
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
                            chosenSeason = null
                        },
                        onOpenDetails = {
                            selectedCoverKey = selectedCover?.key
                            selectedGroup = selectedCover?.group
                            enterDetails++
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
                    total = rows.value?.total,
                    onPageChange = { currentPage = it },
                    horizontalArrangement = if (readyToPlay) Arrangement.End else Arrangement.Start
                )
            }
        }
    }
}


// Height of the compact title strip while the details are closed.
private val SeriesTitleStripHeight = 96.dp

/**
 * Search field, "Todas as séries" and one button per category above the listing. categoryFocus
 * sits on "Todas as séries", outside the lazy row, so it can take focus on the first frame.
 */
@Composable
private fun SeriesHeader(
    query: String,
    onQueryChange: (String) -> Unit,
    onSubmit: (String) -> Unit,
    categories: List<ChannelGroup>,
    selectedCategory: String?,
    categoryFocus: FocusRequester,
    onCategorySelect: (String?) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // SearchField has no submit key, so onSubmit is not reached from here; edits go through
        // onQueryChange as typed.
        Box(modifier = Modifier.width(200.dp)) { SearchField(query, onQueryChange) }
        MovieAction("Todas as séries", selectedCategory == null, Modifier.width(150.dp).focusRequester(categoryFocus)) {
            onCategorySelect(null)
        }
        LazyRow(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            items(categories, key = { it.name }) { group ->
                MovieAction(group.name.ifEmpty { "Sem categoria" }, selectedCategory == group.name, Modifier.width(150.dp)) {
                    onCategorySelect(group.name)
                }
            }
        }
    }
}

@Composable
private fun SeriesErrorBox(message: String) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .background(Color(0xFF5A1D24), RoundedCornerShape(9.dp))
            .padding(horizontal = 10.dp, vertical = 6.dp)
    ) {
        Text(message, color = Color.White, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * The selected series' synopsis. Provider art, when the index has it, fills in the cover and
 * backdrop; the compact strip has room for the title and the start of the synopsis only.
 */
@Composable
private fun SeriesTitleColumn(
    compact: Boolean,
    movieDetails: MovieDetails?,
    fallbackTitle: String?,
    artwork: ProviderSeriesArt?
) {
    val series = fallbackTitle?.let { PlaylistChannel(it, "", movieDetails = movieDetails).withSeriesArtwork(artwork) }
    MoviePanel(Modifier.fillMaxSize(), compact) {
        if (compact) {
            Text(series?.name ?: "Destaque uma série.", color = Color.White, fontSize = 13.sp,
                fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(movieDetails?.synopsis ?: "Sinopse indisponível na lista.", color = seriesText,
                fontSize = 11.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
        } else {
            MovieSynopsis(series, heading = "Sinopse da série")
        }
    }
}

/**
 * The page's covers. Focusing a cover selects it; clicking the selected cover opens its details.
 * Provider art stands in for a cover the playlist lacks or that fails to load.
 */
@Composable
private fun SeriesGridColumn(
    covers: SeriesPage?,
    selectedCover: SeriesEntry?,
    artIndex: SeriesArtworkIndex?,
    onCoverSelect: (SeriesEntry) -> Unit,
    onOpenDetails: () -> Unit,
    modifier: Modifier
) {
    val items = covers?.items.orEmpty()
    if (items.isEmpty()) {
        // A null listing is still loading; an empty one has no matches.
        Text(if (covers == null) "Carregando séries…" else "Nenhuma série encontrada.", modifier, color = seriesText, fontSize = 13.sp)
        return
    }
    LazyVerticalGrid(
        columns = GridCells.Adaptive(96.dp),
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp)
    ) {
        items(items, key = { "${it.group}\n${it.key}" }) { entry ->
            val art = artIndex?.forTitle(entry.cover.name, entry.cover.movieDetails?.year)
            Poster(
                entry.cover,
                entry == selectedCover,
                Modifier.onFocusChanged { if (it.isFocused) onCoverSelect(entry) },
                fallbackArtwork = art?.cover ?: art?.backdrop,
                onClick = onOpenDetails
            )
        }
    }
}

/**
 * Seasons and episodes of the selected series. A season pick goes up through onSeason and comes
 * back as chosenSeason. The listing values key the content, so a new listing starts it afresh.
 */
@Composable
private fun SeriesDetailsColumn(
    covers: SeriesPage?,
    selectedCover: SeriesEntry?,
    artwork: ProviderSeriesArt?,
    compact: Boolean,
    readyToPlay: Boolean,
    cache: PlaylistCache,
    selectedCategory: String?,
    query: String,
    page: Int,
    chosenSeason: String?,
    selectedGroup: String?,
    enterDetails: Int,
    restoreDetails: Boolean,
    episodeImages: Map<Pair<Int, Int>, String>,
    onSeason: (Int) -> Unit,
    onBack: () -> Unit,
    onWatch: (SeriesEpisode) -> Unit
) {
    // Moving the selection to another series closes the open details, so browsing the grid does
    // not pull focus back into them.
    val shown = remember { mutableStateOf(selectedCover) }
    LaunchedEffect(selectedCover) {
        if (shown.value != null && shown.value != selectedCover) onBack()
        shown.value = selectedCover
    }
    val content: @Composable ColumnScope.() -> Unit = {
        key(selectedCategory, query, page, selectedGroup) {
            SeriesEpisodes(
                cache = cache,
                entry = selectedCover,
                requestedSeason = chosenSeason?.toIntOrNull(),
                enterDetails = enterDetails,
                restoreDetails = restoreDetails,
                artwork = artwork,
                episodeImages = episodeImages,
                onSeason = onSeason,
                // The compact strip keeps the details open until the selection moves, since
                // closing them would drop the focus just restored.
                onFocusRestored = { if (!compact) onBack() },
                onPlay = { channel -> onWatch(SeriesEpisode(null, channel)) }
            )
        }
    }
    // The short compact strip has no room for a panel's padding.
    if (compact) Column(Modifier.fillMaxSize(), content = content) else MoviePanel(Modifier.fillMaxSize(), false, content)
}

/**
 * The series pager: "Anterior", "Página N de M" and "Próximo", shown once the listing's total
 * spans more than one page of 50.
 */
@Composable
private fun BottomBarButtons(
    currentPage: Int,
    total: Int?,
    onPageChange: (Int) -> Unit,
    horizontalArrangement: Arrangement.Horizontal
) {
    val lastPage = ((total ?: 1) - 1) / CHANNEL_PAGE_SIZE
    if (lastPage <= 0) return
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp),
        horizontalArrangement = horizontalArrangement,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Button(
            onClick = { onPageChange(currentPage - 1) },
            enabled = currentPage > 0,
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp)
        ) { Text("Anterior", maxLines = 1) }
        Text(
            "Página ${currentPage + 1} de ${lastPage + 1}",
            modifier = Modifier.padding(horizontal = 10.dp),
            color = seriesText,
            fontSize = 11.sp
        )
        Button(
            onClick = { onPageChange(currentPage + 1) },
            enabled = currentPage < lastPage,
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp)
        ) { Text("Próximo", maxLines = 1) }
    }
}

// The episode's own channel is what the player receives.
private fun SeriesEpisode.toPlaylistChannel(): PlaylistChannel = channel


/*
 * Keeps a series screen's Compose state in separate MutableState holders and reaches each one only
 * through small create, get and set functions that read or write its value. A composition that
 * reads a getter is recomposed when the matching setter stores a different value, because
 * mutableStateOf compares values by structural equality by default. The create functions set the
 * starting values: null category, empty query, page 0, no selection, group or season, enter value
 * 0 and restore off. resetSelection writes several holders together to drop the current series
 * while leaving the rest as they were.
 */
/**
 * Starts as null, so getCategory returns null until setCategory stores a category.
 */
private fun createCategoryState(): MutableState<String?> = mutableStateOf(null)

private fun getCategory(categoryDelegate: MutableState<String?>): String? = categoryDelegate.value

private fun setCategory(categoryDelegate: MutableState<String?>, category: String?) {
    categoryDelegate.value = category
}

/**
 * Starts as the empty string rather than null, so getQuery never returns null and callers need no
 * null check.
 */
private fun createQueryState(): MutableState<String> = mutableStateOf("")

private fun getQuery(queryDelegate: MutableState<String>): String = queryDelegate.value

private fun setQuery(queryDelegate: MutableState<String>, query: String) {
    queryDelegate.value = query
}

private fun getPage(pageDelegate: MutableState<Int>): Int = pageDelegate.value

private fun setPage(pageDelegate: MutableState<Int>, page: Int) {
    pageDelegate.value = page
}

/**
 * Starts at 0; setPage stores any Int as given, with no range check.
 */
private fun createPageState(): MutableState<Int> = mutableStateOf(0)

private fun getSelectedKey(selectedKeyDelegate: MutableState<String?>): String? = selectedKeyDelegate.value

private fun setSelectedKey(selectedKeyDelegate: MutableState<String?>, selectedKey: String?) {
    selectedKeyDelegate.value = selectedKey
}

/**
 * Starts as null, which is also the value resetSelection writes back.
 */
private fun createSelectedKeyState(): MutableState<String?> = mutableStateOf(null)

private fun getSelectedGroup(selectedGroupDelegate: MutableState<String?>): String? = selectedGroupDelegate.value

private fun setSelectedGroup(selectedGroupDelegate: MutableState<String?>, selectedGroup: String?) {
    selectedGroupDelegate.value = selectedGroup
}

private fun createSelectedGroupState(): MutableState<String?> = mutableStateOf(null)

/**
 * Starts as null, which is also the value resetSelection writes back.
 */
private fun getChosenSeason(chosenSeasonDelegate: MutableState<Int?>): Int? = chosenSeasonDelegate.value

private fun setChosenSeason(chosenSeasonDelegate: MutableState<Int?>, chosenSeason: Int?) {
    chosenSeasonDelegate.value = chosenSeason
}

private fun createChosenSeasonState(): MutableState<Int?> = mutableStateOf(null)

private fun getListing(listingDelegate: MutableState<SeriesPage?>): SeriesPage? = listingDelegate.value

/**
 * A null page clears the listing; resetSelection stores null here.
 */
private fun setListing(listingDelegate: MutableState<SeriesPage?>, page: SeriesPage?) {
    listingDelegate.value = page
}

private fun getGroups(groupsDelegate: MutableState<List<ChannelGroup>>): List<ChannelGroup> = groupsDelegate.value

private fun setGroups(groupsDelegate: MutableState<List<ChannelGroup>>, groups: List<ChannelGroup>) {
    groupsDelegate.value = groups
}

private fun getError(errorDelegate: MutableState<String?>): String? = errorDelegate.value

private fun setError(errorDelegate: MutableState<String?>, error: String?) {
    errorDelegate.value = error
}

private fun getEnterDetails(enterDetailsDelegate: MutableState<Int>): Int = enterDetailsDelegate.value

private fun setEnterDetails(enterDetailsDelegate: MutableState<Int>, enterDetails: Int) {
    enterDetailsDelegate.value = enterDetails
}

/**
 * Starts at 0, the same value resetSelection writes back.
 */
private fun createEnterDetailsState(): MutableState<Int> = mutableStateOf(0)

private fun getRestoreDetails(restoreDetailsDelegate: MutableState<Boolean>): Boolean = restoreDetailsDelegate.value

private fun setRestoreDetails(restoreDetailsDelegate: MutableState<Boolean>, restoreDetails: Boolean) {
    restoreDetailsDelegate.value = restoreDetails
}

private fun createRestoreDetailsState(): MutableState<Boolean> = mutableStateOf(false)

private fun getProvider(providerDelegate: MutableState<SeriesArtworkProvider?>): SeriesArtworkProvider? = providerDelegate.value

private fun setProvider(providerDelegate: MutableState<SeriesArtworkProvider?>, provider: SeriesArtworkProvider?) {
    providerDelegate.value = provider
}

private fun getSourceChecked(sourceCheckedDelegate: MutableState<Boolean>): Boolean = sourceCheckedDelegate.value

private fun setSourceChecked(sourceCheckedDelegate: MutableState<Boolean>, sourceChecked: Boolean) {
    sourceCheckedDelegate.value = sourceChecked
}

/**
 * resetSelection does not touch this holder, so the artwork index stays when the selection is
 * cleared.
 */
private fun getArtwork(artworkDelegate: MutableState<SeriesArtworkIndex?>): SeriesArtworkIndex? = artworkDelegate.value

private fun setArtwork(artworkDelegate: MutableState<SeriesArtworkIndex?>, index: SeriesArtworkIndex?) {
    artworkDelegate.value = index
}

private fun getEpisodeImages(
    episodeImagesDelegate: MutableState<Map<Pair<Int, Int>, String>>,
): Map<Pair<Int, Int>, String> = episodeImagesDelegate.value

/**
 * The map type is read-only, so a change means passing a whole new map; a map with entries equal
 * to the current ones triggers no recomposition.
 */
private fun setEpisodeImages(
    episodeImagesDelegate: MutableState<Map<Pair<Int, Int>, String>>,
    episodeImages: Map<Pair<Int, Int>, String>,
) {
    episodeImagesDelegate.value = episodeImages
}

// Clears the selected series, its group, season, listing and the details state.
private fun resetSelection(
    selectedKeyDelegate: MutableState<String?>,
    selectedGroupDelegate: MutableState<String?>,
    chosenSeasonDelegate: MutableState<Int?>,
    listingDelegate: MutableState<SeriesPage?>,
    enterDetailsDelegate: MutableState<Int>,
    restoreDetailsDelegate: MutableState<Boolean>,
) {
    // Only the six holders passed in are written; category, query, page, groups, error, provider,
    // source check, artwork and episode images keep their values.
    setSelectedKey(selectedKeyDelegate, null); setSelectedGroup(selectedGroupDelegate, null)
    setChosenSeason(chosenSeasonDelegate, null); setListing(listingDelegate, null)
    // The enter value returns to 0 and restore to false, the same values the create functions
    // give, so the details state matches a newly created one.
    setEnterDetails(enterDetailsDelegate, 0); setRestoreDetails(restoreDetailsDelegate, false)
}


/*
 * Renders the series part of a TV screen: a row of season buttons above a paged, scrollable list
 * of episode rows for the highlighted series. SeriesEpisodes loads the season list on the IO
 * dispatcher whenever the entry changes and picks the active season from the caller's request. It
 * then loads one page of episodes for each season and page pair, and a PlaylistImportException
 * from either load replaces the content with an error message. A season pick only goes upward
 * through onSeason, so the row changes only when the caller passes the new value back as
 * requestedSeason. Each episode becomes an EpisodeItem whose click hands the episode's channel
 * to onPlay.
 */
// ── Séries: row única (temporadas) + temporada + lista de episódios (em baixo) ─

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
    val seasonsState = remember(entry) { mutableStateOf<List<Int>?>(null) }
    var seasons by seasonsState
    // Falls back to the first loaded season when the request is null or absent, e.g.
    // requestedSeason 5 with seasons [1, 2] gives 1; activeSeason stays null while seasons is
    // still null.
    val activeSeason = if (requestedSeason != null && requestedSeason in (seasons ?: emptyList())) {
        requestedSeason
    } else {
        seasons?.firstOrNull()
    }
    // The page goes back to 0 whenever the series or the active season changes.
    val episodePageState = remember(entry, activeSeason) { mutableStateOf(0) }
    var episodePage by episodePageState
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
                seasons = withContext(Dispatchers.IO, SeriesSeasonsLoader(cache, entry))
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
                episodes = withContext(Dispatchers.IO, SeriesEpisodesLoader(cache, entry, activeSeason, episodePageState))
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
        items(seasons.orEmpty(), key = { it }) { season -> SeasonItem(season, activeSeason, firstSeasonFocus, onSeason, seasonsState) }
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
            EpisodeItem(episode, activeSeason, entry, artwork, onPlay, episodeImages)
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

/**
 * One season button; the active season carries the focus requester the details move focus to.
 */
@Composable
private fun SeasonItem(
    season: Int,
    selectedSeason: Int?,
    firstSeasonFocus: FocusRequester,
    onSeasonSelected: (Int) -> Unit,
    seasons: MutableState<List<Int>?>
) {
    Button(
        onClick = SeasonSelectAction(onSeasonSelected, season),
        modifier = (if (season == selectedSeason) Modifier.focusRequester(firstSeasonFocus) else Modifier)
            .height(42.dp)
            .widthIn(min = 118.dp),
        shape = ButtonDefaults.shape(shape = RectangleShape),
        colors = ButtonDefaults.colors(
            containerColor = if (season == selectedSeason) seriesSelected else seriesButton,
            contentColor = Color.White,
            focusedContainerColor = seriesFocus,
            focusedContentColor = Color.White
        )
    ) {
        SeasonLabel(season, seasons).Label()
    }
}

/**
 * One episode row. Its image is the provider's still for this season and episode, else the
 * episode's own logo, else the series art.
 */
@Composable
private fun EpisodeItem(
    episode: SeriesEpisode,
    selectedSeason: Int?,
    entry: SeriesEntry,
    artwork: ProviderSeriesArt?,
    onPlay: (PlaylistChannel) -> Unit,
    episodeImages: Map<Pair<Int, Int>, String>
) {
    val still = episode.number?.let { number -> selectedSeason?.let { episodeImages[it to number] } }
    val art = rememberArtwork(still ?: episode.channel.logoUrl, 128, artwork?.cover ?: entry.cover.logoUrl)
    Button(
        onClick = EpisodePlayAction(onPlay, episode.channel),
        modifier = Modifier.fillMaxWidth(),
        shape = ButtonDefaults.shape(RoundedCornerShape(5.dp)),
        colors = ButtonDefaults.colors(
            containerColor = seriesButton,
            contentColor = Color.White,
            focusedContainerColor = seriesFocus,
            focusedContentColor = Color.White
        ),
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp)
    ) {
        EpisodeRow(art, episode, episode.channel).Content()
    }
}

/*
 * Browsing logic for the series screen, built from handlers for a search box and for clearing a
 * category, a lazy list of group buttons, and a panel with a card grid and pager. All of them read
 * and write the caller's MutableState holders through small accessor functions. Every change to
 * the query, the category or the page also sets the page to 0, or to the new page, and passes the
 * selection, season, listing and details states to resetSelection. The panel then draws whatever
 * listing and error state is present.
 */
private fun onSearchChanged(
    queryState: MutableState<String>,
    categoryState: MutableState<String?>,
    pageState: MutableState<Int>,
    selectedKeyState: MutableState<String?>,
    selectedGroupState: MutableState<String?>,
    chosenSeasonState: MutableState<Int?>,
    listingState: MutableState<SeriesPage?>,
    enterDetailsState: MutableState<Int>,
    restoreDetailsState: MutableState<Boolean>,
    input: String,
) {
    // Input is cut to 100 characters before the comparison. If a 120-character input truncates to
    // the query already stored, nothing is reset.
    val term = input.take(100)
    // Acts only on a real change, so repeated callbacks with the same text keep the current page
    // and selection.
    if (term != getQuery(queryState)) {
        // A new search drops any category filter and starts again from the first page.
        setQuery(queryState, term); setCategory(categoryState, null); setPage(pageState, 0)
        resetSelection(selectedKeyState, selectedGroupState, chosenSeasonState, listingState, enterDetailsState, restoreDetailsState)
    }
}

/**
 * Clears the category and returns to page 0, which also applies when no category is set but a
 * later page is showing.
 */
private fun onCategoryCleared(
    categoryState: MutableState<String?>,
    pageState: MutableState<Int>,
    selectedKeyState: MutableState<String?>,
    selectedGroupState: MutableState<String?>,
    chosenSeasonState: MutableState<Int?>,
    listingState: MutableState<SeriesPage?>,
    enterDetailsState: MutableState<Int>,
    restoreDetailsState: MutableState<Boolean>,
) {
    // Does nothing when there is no category and the page is already 0, so selection state is not
    // reset without need.
    if (getCategory(categoryState) != null || 0 != getPage(pageState)) {
        setCategory(categoryState, null); setPage(pageState, 0)
        resetSelection(selectedKeyState, selectedGroupState, chosenSeasonState, listingState, enterDetailsState, restoreDetailsState)
    }
}

/**
 * Adds one button per group to a lazy list. Clicking a button toggles that group as the category
 * filter.
 */
private fun LazyListScope.groupList(
    groupsState: MutableState<List<ChannelGroup>>,
    categoryState: MutableState<String?>,
    pageState: MutableState<Int>,
    selectedKeyState: MutableState<String?>,
    selectedGroupState: MutableState<String?>,
    chosenSeasonState: MutableState<Int?>,
    restoreDetailsState: MutableState<Boolean>,
    listingState: MutableState<SeriesPage?>,
    enterDetailsState: MutableState<Int>,
) {
    val groupValues = getGroups(groupsState)
    // Group names serve as lazy-list keys, so they must be unique among the items.
    items(groupValues, key = { it.name }) { group ->
        val title = group.name
        // The stored category is set from this same group name, so both sides of the comparison
        // use the same form.
        val selected = title == getCategory(categoryState)

        // A click on the selected group sets the category to null, which clears the filter. A
        // click on any other group selects it. Either way the page goes back to 0 and the
        // selection is reset.
        Button(
            onClick = {
                val nextTitle = if (selected) null else title
                setCategory(categoryState, nextTitle)
                setPage(pageState, 0)
                resetSelection(
                    selectedKeyState,
                    selectedGroupState,
                    chosenSeasonState,
                    listingState,
                    enterDetailsState,
                    restoreDetailsState,
                )
            },
            modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
            colors = ButtonDefaults.colors(
                containerColor = if (selected) seriesSelected else seriesButton,
                contentColor = Color.White,
                focusedContainerColor = seriesFocus,
                focusedContentColor = Color.White,
            ),
            shape = ButtonDefaults.shape(RoundedCornerShape(9.dp)),
        ) {
            // A blank title shows a fallback label, but the blank string is still what gets stored
            // as the category. The panel heading then shows it as "Sem categoria".
            Text(
                text = title.ifBlank { "Sem grupo" },
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(horizontal = 4.dp),
            )
        }
    }
}

/**
 * Declared on ColumnScope so the grid can take the remaining height through weight. The compact
 * flag changes only the heading size.
 */
@Composable
private fun ColumnScope.seriesPanel(
    compact: Boolean,
    selectedKeyState: MutableState<String?>,
    selectedGroupState: MutableState<String?>,
    chosenSeasonState: MutableState<Int?>,
    restoreDetailsState: MutableState<Boolean>,
    artworkState: MutableState<Any?>,
    selected: SeriesEntry?,
    categoryState: MutableState<String?>,
    listingState: MutableState<SeriesPage?>,
    errorState: MutableState<String?>,
    queryState: MutableState<String>,
    pageState: MutableState<Int>,
    enterDetailsState: MutableState<Int>,
) {
    // A null category shows the generic "Séries" heading, while a blank one shows "Sem categoria".
    Text(
        text = getCategory(categoryState)?.ifBlank { "Sem categoria" } ?: "Séries",
        color = seriesText,
        fontSize = if (compact) 15.sp else 18.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )

    // A missing listing is treated as no cards.
    val cards = getListing(listingState)?.items ?: emptyList()

    if (cards.isEmpty()) {
        Text(
            text = getError(errorState).orEmpty().ifBlank {
                // An error message takes priority. Without one, a null listing means loading is
                // still in progress, and an empty non-null listing means there are no results.
                if (getListing(listingState) == null) {
                    "Carregando séries…"
                } else {
                    "Nenhuma série encontrada."
                }
            },
            color = seriesText,
            fontSize = 13.sp,
        )
    } else {
        // Keying on category, query and page recreates the grid whenever any of them changes, so
        // it starts again with fresh scroll state.
        key(getCategory(categoryState), getQuery(queryState), getPage(pageState)) {
            LazyVerticalGrid(
                columns = GridCells.Fixed(4),
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(7.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Card paths are the item keys and are also matched against the selected series
                // and the restore value. Focus is requested only for the selected card while
                // artworkState is null.
                items(items = cards, key = { it.key }) { series ->
                    GridSeriesCard(series = series, selected = series.key == selected?.key, restore = restoreDetailsState.value && series.key == selected?.key, requestFocus = series.key == selected?.key && artworkState.value == null, onOpen = { enterDetails(series, selectedKeyState, selectedGroupState, chosenSeasonState, restoreDetailsState, artworkState) }, onFocus = { selectSeries(series, selectedKeyState, selectedGroupState, chosenSeasonState, enterDetailsState, restoreDetailsState) })
                }
            }
        }

        // 50 series per page; zero-based index of the last page
        val lastPage = ((getListing(listingState)?.total ?: 1) - 1) / CHANNEL_PAGE_SIZE

        // The pager appears only when there is more than one page. For example, a total of 120
        // gives (119)/50 = 2, so pages 0 to 2. A total of 50, a null listing (treated as 1) or a
        // total of 0 (-1/50 truncates to 0) all give 0 and hide the pager.
        if (lastPage > 0) {
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
                // Disabled on the first page.
                Button(
                    onClick = {
                        onPreviousPage(
                            pageState,
                            selectedKeyState,
                            selectedGroupState,
                            chosenSeasonState,
                            listingState,
                            enterDetailsState,
                            restoreDetailsState,
                        )
                    },
                    enabled = getPage(pageState) > 0,
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(horizontal = 3.dp, vertical = 0.dp),
                ) {
                    Text(text = "Anterior", maxLines = 1, overflow = TextOverflow.Ellipsis)
                }

                // Disabled once the page reaches the last index computed above.
                Button(
                    onClick = {
                        onNextPage(
                            pageState,
                            selectedKeyState,
                            selectedGroupState,
                            chosenSeasonState,
                            listingState,
                            enterDetailsState,
                            restoreDetailsState,
                        )
                    },
                    enabled = getPage(pageState) < lastPage,
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(horizontal = 3.dp, vertical = 0.dp),
                ) {
                    Text(text = "Próximo", maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            // Shows one-based numbers. Page index 1 with a total of 120 reads "Página 2 de 3".
            Text(
                text = "Página ${getPage(pageState) + 1} de ${lastPage + 1}",
                color = seriesText,
                fontSize = 11.sp
            )
        }
    }
}


// Focusing a card selects its series with no season and leaves any open or pending details.
private fun selectSeries(
    series: SeriesEntry,
    selectedKeyState: MutableState<String?>,
    selectedGroupState: MutableState<String?>,
    chosenSeasonState: MutableState<Int?>,
    enterDetailsState: MutableState<Int>,
    restoreDetailsState: MutableState<Boolean>,
) {
    setSelectedKey(selectedKeyState, series.key); setSelectedGroup(selectedGroupState, series.group)
    setChosenSeason(chosenSeasonState, null)
    setEnterDetails(enterDetailsState, 0); setRestoreDetails(restoreDetailsState, false)
}

// Opening a card selects its series with no season, clears the artwork and drops a pending restore.
private fun enterDetails(
    series: SeriesEntry,
    selectedKeyState: MutableState<String?>,
    selectedGroupState: MutableState<String?>,
    chosenSeasonState: MutableState<Int?>,
    restoreDetailsState: MutableState<Boolean>,
    artworkState: MutableState<Any?>,
) {
    setSelectedKey(selectedKeyState, series.key); setSelectedGroup(selectedGroupState, series.group)
    setChosenSeason(chosenSeasonState, null); setRestoreDetails(restoreDetailsState, false)
    artworkState.value = null
}

private fun onPreviousPage(
    pageState: MutableState<Int>,
    selectedKeyState: MutableState<String?>,
    selectedGroupState: MutableState<String?>,
    chosenSeasonState: MutableState<Int?>,
    listingState: MutableState<SeriesPage?>,
    enterDetailsState: MutableState<Int>,
    restoreDetailsState: MutableState<Boolean>,
) {
    setPage(pageState, getPage(pageState) - 1)
    resetSelection(selectedKeyState, selectedGroupState, chosenSeasonState, listingState, enterDetailsState, restoreDetailsState)
}

private fun onNextPage(
    pageState: MutableState<Int>,
    selectedKeyState: MutableState<String?>,
    selectedGroupState: MutableState<String?>,
    chosenSeasonState: MutableState<Int?>,
    listingState: MutableState<SeriesPage?>,
    enterDetailsState: MutableState<Int>,
    restoreDetailsState: MutableState<Boolean>,
) {
    setPage(pageState, getPage(pageState) + 1)
    resetSelection(selectedKeyState, selectedGroupState, chosenSeasonState, listingState, enterDetailsState, restoreDetailsState)
}

// A series cover in the grid; it takes focus when asked to or when a restore lands on it.
@Composable
private fun GridSeriesCard(
    series: SeriesEntry,
    selected: Boolean,
    restore: Boolean,
    requestFocus: Boolean,
    onOpen: () -> Unit,
    onFocus: () -> Unit,
) {
    val focus = remember { FocusRequester() }
    if (requestFocus || restore) LaunchedEffect(Unit) { focus.requestFocus() }
    Poster(series.cover, selected, Modifier.focusRequester(focus).onFocusChanged { if (it.isFocused) onFocus() }, onClick = onOpen)
}


/*
 * Provides the building blocks of a series screen. Thin getters and setters wrap Compose
 * `MutableState` holders for the season list, the page index and the episode result. Two functions
 * add the season row and the episode list, with a pager row, to a caller's `LazyListScope`. An
 * extension merges provider artwork into a `PlaylistChannel`. The result pair holds the current
 * page's episodes and a flag telling whether a next page exists. The pager buttons read and write
 * the same `page` state the caller passes in.
 */
@Composable
internal fun pagerButtonContent(text: String) { Text(text, color = seriesText) }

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

internal fun episodeListContent(result: MutableState<Pair<List<SeriesEpisode>, Boolean>?>, selectedSeason: Int?, entry: SeriesEntry, artwork: ProviderSeriesArt?, onPlay: (PlaylistChannel) -> Unit, episodeImages: Map<Pair<Int, Int>, String>, page: MutableState<Int>, lazyListScope: LazyListScope) {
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
