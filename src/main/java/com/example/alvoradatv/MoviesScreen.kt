/*
 * Builds a three-column TV screen for browsing movies: a category list with a search field, a
 * paged poster grid, and a preview column with synopsis and trailer. The category, query and page
 * values drive a keyed effect that loads one catalog page off the main thread, and every change to
 * them clears the current page, focus and return position. The grid tracks which poster was opened
 * or is in view in returnIndex, so focus goes back to the same place after playback or scrolling.
 * The shared panel, button, poster and synopsis pieces keep the styling consistent across the
 * columns.
 */
package com.example.alvoradatv

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.withContext

private val movieDark = Color(0xFF092039)
private val movieBorder = Color(0xFF254562)
private val movieInk = Color(0xFFD2E1F6)
private val movieBlue = Color(0xFF164DAD)
private val movieGold = Color(0xFFFFBD5A)
/**
 * Matches a four-digit year from 1900 to 2099 standing as its own word, so "Filme 2014" yields
 * "2014" but "12014" yields nothing.
 */
private val titleYear = Regex("""\b(?:19|20)[0-9]{2}\b""")

@Composable
fun MoviesScreen(cache: PlaylistCache, onPlay: (PlaylistChannel) -> Unit) {
    // The saveable values survive recreation, so a return from playback comes back to the same
    // category, query, page and poster; returnIndex of -1 means no poster to return to.
    var group by rememberSaveable { mutableStateOf<String?>(null) }
    var query by rememberSaveable { mutableStateOf("") }
    var page by rememberSaveable { mutableStateOf(0) }
    var returnIndex by rememberSaveable { mutableStateOf(-1) }
    // Plain remembered values are rebuilt by the loading effects rather than saved.
    var groups by remember { mutableStateOf<List<ChannelGroup>>(emptyList()) }
    var result by remember { mutableStateOf<CatalogPage?>(null) }
    var focusedMovie by remember { mutableStateOf<PlaylistChannel?>(null) }
    var error by remember { mutableStateOf("") }
    val firstCategory = remember { FocusRequester() }
    val returnFocus = remember { FocusRequester() }

    // Switches to another category and resets the paging; nothing happens if already on its first page.
    fun changeGroup(value: String?) {
        // The early return only skips the work when both category and page already match; a
        // different page in the same category still falls through and goes back to page 0.
        if (group == value && page == 0) return
        group = value
        page = 0
        returnIndex = -1
        focusedMovie = null
        // Clearing result makes the grid show the loading text until the new page arrives.
        result = null
    }

    LaunchedEffect(cache) {
        try {
            // Groups load once per cache; a PlaylistImportException turns into the shown error
            // text instead of a list.
            groups = withContext(Dispatchers.IO, MoviesGroupsLoader(cache))
        } catch (exception: PlaylistImportException) {
            error = exception.message.orEmpty()
        }
    }
    // The effect restarts whenever group, query or page changes, cancelling any load still in
    // progress for the old values.
    LaunchedEffect(group, query, page) {
        error = ""
        // This acts as a debounce: each keystroke restarts the effect during the 200 ms wait, so
        // only a query left unchanged that long is loaded, while a blank query loads at once.
        if (query.isNotBlank()) delay(200)
        try {
            result = withContext(Dispatchers.IO) { cache.catalogPage(ChannelKind.MOVIES, group, query, page) }
        } catch (exception: PlaylistImportException) {
            error = exception.message.orEmpty()
        }
    }
    LaunchedEffect(Unit) {
        // Only a fresh entry focuses the first category; with a saved returnIndex the grid effect
        // below moves focus to the poster instead.
        if (returnIndex < 0) firstCategory.requestFocus()
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Below 660 dp of width the gaps, panels and heading text all switch to their compact
        // sizes.
        val horizontalMargin = if (maxWidth < 660.dp) 7.dp else 12.dp
        // Captured here: the Row and Column scopes below may not read it from the box scope.
        val maxWidth = maxWidth
        Row(
            Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(horizontalMargin),
            verticalAlignment = Alignment.Top,
        ) {
            MoviePanel(Modifier.weight(0.83f).fillMaxHeight(), maxWidth < 660.dp) {
                SearchField(query) { value ->
                    val clamped = value.take(100)
                    if (clamped != query) {
                        query = clamped
                        // changeGroup returns early when the view is already on page 0 of all
                        // movies, so the next lines repeat its resets to make sure a new query
                        // always clears the old page and position.
                        changeGroup(null)
                        returnIndex = -1
                        focusedMovie = null
                        result = null
                    }
                }
                MovieAction("Todos os filmes", group == null,
                    modifier = Modifier.focusRequester(firstCategory)) {
                    changeGroup(null)
                }
                LazyColumn(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    items(groups, key = { it.name }) { item ->
                        MovieAction(item.name.ifEmpty { "Sem categoria" }, group == item.name) {
                            changeGroup(item.name)
                        }
                    }
                }
            }

            MoviePanel(Modifier.weight(1.43f).fillMaxHeight(), maxWidth < 660.dp) {
                // A null group means all movies and shows "Filmes"; an empty group name is the
                // unnamed category and shows "Sem categoria".
                Text(group?.ifEmpty { "Sem categoria" } ?: "Filmes", color = movieInk,
                    fontWeight = FontWeight.Bold, fontSize = if (maxWidth < 660.dp) 15.sp else 18.sp,
                    overflow = TextOverflow.Ellipsis, maxLines = 2)
                val pageData = result
                val items = pageData?.items.orEmpty()
                if (items.isEmpty()) {
                    // The error wins over the other messages; otherwise a null page means still
                    // loading and an empty page means no matches.
                    Text(
                        if (error.isNotEmpty()) error
                        else if (pageData == null) "Carregando filmes…" else "Nenhum filme encontrado.",
                        color = movieInk, fontSize = 13.sp,
                    )
                } else {
                    // Keying on group, query and page creates a fresh grid state for each page,
                    // starting at the saved poster; -1 becomes 0, and an index past the end
                    // becomes the last item.
                    val gridState = key(group, query, page) {
                        rememberLazyGridState(returnIndex.coerceIn(0, items.lastIndex))
                    }
                    val selected = focusedMovie
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(3),
                        modifier = Modifier.weight(1f),
                        state = gridState,
                        verticalArrangement = Arrangement.spacedBy(7.dp),
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                    ) {
                        // Only the poster at returnIndex gets the focus requester, and focusing
                        // any poster makes it the preview shown on the right.
                        itemsIndexed(items) { index, item ->
                            Poster(
                                item,
                                item == selected,
                                (if (returnIndex == index) Modifier.focusRequester(returnFocus)
                                else Modifier).onFocusChanged { if (it.isFocused) { focusedMovie = item; returnIndex = index } },
                            ) {
                                // The index is stored before playback starts so the grid can
                                // return to this poster afterwards.
                                returnIndex = index
                                onPlay(item)
                            }
                        }
                    }
                    LaunchedEffect(gridState) {
                        // Runs each time scrolling stops, and once at the start because the first
                        // value seen is already false; with no poster to return to (-1) the focus
                        // stays where it is.
                        snapshotFlow { gridState.isScrollInProgress }
                            .filter { !it }
                            .collect {
                                val visible = gridState.layoutInfo.visibleItemsInfo
                                    .map { it.index }
                                    .filter { it >= 0 && it < items.size }
                                if (visible.isNotEmpty() && returnIndex >= 0) {
                                    // Picks the first visible poster at or after the previous one,
                                    // else the last visible; with returnIndex 2 and visible 6 to
                                    // 14 it picks 6, and with returnIndex 20 and visible 3 to 11
                                    // it picks 11.
                                    returnIndex = visible.filter { it >= returnIndex }.minOrNull()
                                        ?: visible.maxOrNull()!!
                                    // The short wait gives the grid a frame to attach the
                                    // requester to the newly chosen poster before focus is asked
                                    // for.
                                    delay(40)
                                    try {
                                        // requestFocus throws IllegalStateException when the
                                        // requester is not attached to any node, and that case is
                                        // ignored.
                                        returnFocus.requestFocus()
                                    } catch (e: IllegalStateException) {
                                    }
                                }
                            }
                    }
                    // Pages hold 50 items, so a total of 120 gives (119) / 50 = 2, that is three
                    // pages, while 50 or fewer gives 0 and hides the pager.
                    val lastPage = ((pageData?.total ?: 1) - 1) / CHANNEL_PAGE_SIZE
                    if (lastPage > 0) {
                        Row(horizontalArrangement = Arrangement.spacedBy(5.dp),
                            verticalAlignment = Alignment.Top) {
                            // Moving between pages returns to the first poster and clears focus and
                            // page so the loading text shows until the next page arrives.
                            Button(
                                { page -= 1; returnIndex = 0; focusedMovie = null; result = null },
                                enabled = page > 0, modifier = Modifier.weight(1f),
                                contentPadding = PaddingValues(horizontal = 3.dp, vertical = 0.dp),
                            ) { Text("Anterior") }
                            Button(
                                { page += 1; returnIndex = 0; focusedMovie = null; result = null },
                                enabled = page < lastPage, modifier = Modifier.weight(1f),
                                contentPadding = PaddingValues(horizontal = 3.dp, vertical = 0.dp),
                            ) { Text("Próxima") }
                        }
                        Text("Página ${page + 1} de ${lastPage + 1}", color = movieInk, fontSize = 11.sp)
                    }
                }
            }

            Column(
                Modifier.weight(1.12f).fillMaxHeight().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(horizontalMargin),
                horizontalAlignment = Alignment.Start,
            ) {
                // With no poster focused, the preview falls back to the first item of the page,
                // and to nothing while loading.
                val preview = focusedMovie ?: result?.items?.firstOrNull()
                MoviePanel(Modifier.fillMaxWidth(), maxWidth < 660.dp) {
                    MovieSynopsis(preview)
                }
                MoviePanel(Modifier.fillMaxWidth(), maxWidth < 660.dp) {
                    MovieTrailer(preview, onPlay)
                }
            }
        }
    }
}

@Composable
fun MoviePanel(
    modifier: Modifier,
    compact: Boolean,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Compact panels use a smaller corner radius and inner padding.
    val shape = RoundedCornerShape(if (compact) 12.dp else 17.dp)
    // Clipping comes before the background so the fill follows the rounded shape, and the border
    // is drawn on the same shape.
    Column(
        modifier.clip(shape).background(movieDark).border(1.dp, movieBorder, shape)
            .padding(if (compact) 8.dp else 12.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
        content = content,
    )
}

@Composable
fun MovieAction(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // A selected entry keeps its highlight color while unfocused; the focused colors apply to
    // every entry alike.
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().heightIn(min = 41.dp),
        shape = ButtonDefaults.shape(RoundedCornerShape(9.dp)),
        colors = ButtonDefaults.colors(
            containerColor = if (selected) movieBlue else movieDark,
            contentColor = movieInk, focusedContainerColor = Color(0xFF2469D2),
            focusedContentColor = Color.White,
        ),
        contentPadding = PaddingValues(horizontal = 7.dp, vertical = 5.dp),
    ) {
        Text(label, modifier = Modifier.fillMaxWidth(), fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 3)
    }
}

@Composable
fun Poster(
    movie: PlaylistChannel,
    selected: Boolean,
    modifier: Modifier,
    fallbackArtwork: String? = null,
    onClick: () -> Unit,
) {
    // A null artwork makes the title sit centered with no image or gradient behind it.
    val artwork = rememberArtwork(movie.logoUrl, 320, fallbackArtwork)
    val shape = RoundedCornerShape(8.dp)
    Button(
        onClick = onClick,
        modifier = modifier.aspectRatio(2f / 3f).border(
            if (selected) 2.dp else 0.dp,
            if (selected) movieGold else Color.Transparent,
            shape,
        ),
        shape = ButtonDefaults.shape(shape),
        colors = ButtonDefaults.colors(
            containerColor = Color(0xFF143456), contentColor = Color.White,
            focusedContainerColor = Color(0xFF21548C), focusedContentColor = Color.White,
        ),
        contentPadding = PaddingValues(0.dp),
    ) {
        Box(Modifier.fillMaxSize().clip(shape), contentAlignment = Alignment.Center) {
            artwork?.let {
                Image(it, contentDescription = null, modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop)
                // The gradient darkens the lower part of the image so the title placed there stays
                // readable.
                Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth().fillMaxHeight(0.48f)
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.88f)))))
            }
            Text(movie.name, Modifier.align(if (artwork == null) Alignment.Center else Alignment.BottomCenter)
                .padding(horizontal = 3.dp, vertical = 5.dp), color = Color.White,
                fontSize = 10.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis, maxLines = 3)
            // The rating badge is drawn only when the movie details carry a rating.
            movie.movieDetails?.rating?.let { rating ->
                Text(rating, Modifier.align(Alignment.TopStart).padding(3.dp)
                    .background(movieGold, RoundedCornerShape(4.dp))
                    .padding(horizontal = 3.dp, vertical = 1.dp), color = Color(0xFF18120A),
                    fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

@Composable
fun MovieSynopsis(movie: PlaylistChannel?, heading: String = "Sinopse do filme") {
    Text(heading, color = movieInk, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    // With no movie only the heading and a hint are drawn.
    if (movie == null) {
        Text("Destaque um título para ver os detalhes.", color = movieInk, fontSize = 13.sp)
        return
    }
    val details = movie.movieDetails
    // The backdrop from the details is preferred, with the poster address as the fallback.
    rememberArtwork(details?.backdrop ?: movie.logoUrl, 400)?.let { backdrop ->
        Image(backdrop, contentDescription = null, modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f)
            .clip(RoundedCornerShape(9.dp)), contentScale = ContentScale.Crop)
    }
    Text(movie.name, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    // A year missing from the details is taken from the title with titleYear, and only the values
    // present are joined with " · ".
    val year = details?.year ?: titleYear.find(movie.name)?.value
    val facts = listOfNotNull(year, details?.duration, details?.genre)
    if (facts.isNotEmpty()) Text(facts.joinToString(" · "), color = movieInk, fontSize = 12.sp)
    Text(details?.synopsis ?: "Sinopse indisponível na lista.", color = movieInk, fontSize = 13.sp)
}

@Composable
private fun MovieTrailer(movie: PlaylistChannel?, onPlay: (PlaylistChannel) -> Unit) {
    Text("Trailers do filme", color = movieInk, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    val trailer = movie?.movieDetails?.trailer
    if (movie == null || trailer == null) {
        Text("Trailer indisponível na lista.", color = movieInk, fontSize = 13.sp)
        return
    }
    val context = LocalContext.current
    // Keyed on the trailer address, so the warning clears when the preview moves to another movie.
    var unsupported by remember(trailer) { mutableStateOf(false) }
    MovieAction("Assistir ao trailer", selected = true) {
        val uri = Uri.parse(trailer)
        // The extension check uses the lowercased path only, so a query string after the file name
        // does not hide it.
        val path = uri.path.orEmpty().lowercase()
        if (listOf(".mp4", ".m3u8", ".webm", ".mpd", ".mkv").any { path.endsWith(it) }) {
            // Direct media files play in the app's own player as a new channel; other addresses go
            // to any app that can view them.
            onPlay(PlaylistChannel("Trailer — ${movie.name}", trailer,
                path.endsWith(".m3u8")))
        } else {
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (e: ActivityNotFoundException) {
                // With no app to open the address, the flag shows the warning below instead of
                // failing.
                unsupported = true
            }
        }
    }
    if (unsupported) {
        Text("O aparelho não tem um app para abrir este trailer.", color = movieInk, fontSize = 12.sp)
    }
}
