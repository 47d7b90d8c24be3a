/*
 * Builds a three-column TV screen for browsing live channels: categories with a search box, a
 * paged channel list, and a preview with the programme guide. Choosing a category, typing or
 * paging changes saveable state that keys a LaunchedEffect, which loads one page from
 * PlaylistCache on the IO dispatcher into channelPage. The list shows that page and reports the
 * focused row back as focusedChannel, which drives both the delayed ExoPlayer preview and the EPG
 * listing. Every navigation step clears the page, the focused channel and the restored index
 * together, so a loading message appears instead of stale rows. Logos load through
 * rememberArtwork, which caps parallel downloads with a shared semaphore and downsamples each
 * image.
 */
package com.example.alvoradatv

import android.graphics.BitmapFactory
import android.view.SurfaceView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text as TvText
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * Palette shared by the cards, buttons and text on this screen; active marks both the selected
 * category and the channel currently shown in the preview column.
 */
private val panel = Color(0xFF0B1939)
private val border = Color(0xFF293D66)
private val secondary = Color(0xFFC5D4F0)
private val active = Color(0xFF234CAF)
private val amber = Color(0xFFFFBA55)

// Limits how many logos are downloaded at the same time.
private val logoDownloads = Semaphore(3)

/**
 * Holds all browsing state and splits the width into three weighted columns. onPlay receives the
 * clicked channel after its row index has been stored, so returning to this screen can scroll back
 * to it and focus it. onGuide is only wired to the full-guide button.
 */
@Composable
fun LiveChannelsScreen(
    cache: PlaylistCache,
    lifecycle: Lifecycle,
    epgStore: EpgStore,
    epgReady: Boolean,
    epgStatus: String,
    onGuide: () -> Unit,
    onPlay: (PlaylistChannel) -> Unit
) {
    // These five values use rememberSaveable, so they survive recreation. The loaded groups and
    // page below use remember and are fetched again, because the effects re-run with the restored
    // keys.
    var hasSelection by rememberSaveable { mutableStateOf(false) }
    var selectedGroup by rememberSaveable { mutableStateOf<String?>(null) }
    var query by rememberSaveable { mutableStateOf("") }
    var page by rememberSaveable { mutableStateOf(0) }
    // Index of the last focused or clicked row on the current page; -1 means there is nothing to
    // scroll back to.
    var restoredItem by rememberSaveable { mutableStateOf(-1) }
    var groups by remember { mutableStateOf<List<ChannelGroup>?>(null) }
    var channelPage by remember { mutableStateOf<CatalogPage?>(null) }
    var focusedChannel by remember { mutableStateOf<PlaylistChannel?>(null) }
    var catalogError by remember { mutableStateOf(false) }
    var pageError by remember { mutableStateOf(false) }
    val groupsFocus = remember { FocusRequester() }
    val channelsFocus = remember { FocusRequester() }
    // Read once per composition so row colours, the preview and the EPG card all see the same
    // channel.
    val current = focusedChannel
    fun selectGroup(group: String?) {
        // Selecting the group already shown on its first page does nothing, which keeps the loaded
        // rows and the restored index instead of reloading them.
        if (hasSelection && selectedGroup == group && page == 0) return
        hasSelection = true; selectedGroup = group; page = 0; restoredItem = -1; channelPage = null; focusedChannel = null
    }
    LaunchedEffect(cache) { try { groups = withContext(Dispatchers.IO) { cache.groups(ChannelKind.LIVE) } } catch (_: PlaylistImportException) { catalogError = true } }
    // Compose cancels the running coroutine whenever a key changes. A keystroke that arrives
    // within the 200 ms delay therefore drops the earlier search before it reaches the cache.
    LaunchedEffect(hasSelection, selectedGroup, query, page) {
        // Nothing loads until the user first picks a category or types, so the screen opens on
        // "Selecione uma categoria.".
        if (!hasSelection) return@LaunchedEffect
        pageError = false
        // Debounce typing before searching.
        if (query.isNotBlank()) delay(200)
        // catalogPage runs off the main thread. A PlaylistImportException shows the error text, and
        // channelPage keeps whatever value it had, which is null after any navigation step.
        try { channelPage = withContext(Dispatchers.IO) { cache.catalogPage(ChannelKind.LIVE, selectedGroup, query, page) } }
        catch (_: PlaylistImportException) { pageError = true }
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Under 660 dp of width, spacing, padding, corner radii and font sizes all shrink.
        val isCompact = maxWidth < 660.dp
        val spacing = if (isCompact) 6.dp else 10.dp
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(spacing),
            verticalAlignment = Alignment.Top
        ) {
            // The weights 0.86, 1.12 and 1.42 (1.2 when compact) share the row's width among the
            // three columns.
            ChannelCard(
                Modifier
                    .weight(0.86f)
                    .fillMaxHeight(), isCompact
            ) {
                SearchField(query) { value -> val bounded = value.take(100); if (bounded != query) { query = bounded; channelPage = null; focusedChannel = null; restoredItem = -1; selectGroup(null) } }
                CatalogButton("Todos", hasSelection && selectedGroup == null, Modifier.focusRequester(groupsFocus)) { selectGroup(null) }
                val loadedGroups = groups
                val availableGroups = loadedGroups ?: emptyList()
                LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Group names are used as LazyColumn keys, so each name must be unique. The
                    // badge shows page + 1 for the selected group and the group's own pageCount
                    // value for the others.
                    items(availableGroups, key = { it.name }) { item ->
                        CatalogButton(
                            item.name.ifEmpty { "Sem categoria" },
                            hasSelection && selectedGroup == item.name,
                            Modifier
                                .fillMaxWidth(),
                            leading = {
                                Badge(
                                    page = if (hasSelection && selectedGroup == item.name) page + 1 else item.pageCount,
                                    opened = hasSelection && selectedGroup == item.name,
                                    modifier = Modifier
                                        .padding(start = 7.dp)
                                        .size(31.dp)
                                        .background(Color(0xff3477a4), CircleShape)
                                )
                            }
                        ) { selectGroup(item.name) }
                    }
                }
                if (catalogError) TvText("Categorias indisponíveis.", color = secondary, fontSize = 13.sp)
                // Shown when groups loaded but every name is empty, meaning the playlist carried
                // no category titles.
                if (loadedGroups != null && availableGroups.isNotEmpty() && availableGroups.all { it.name.isEmpty() }) TvText("Reenvie a M3U em Ajustes para carregar as categorias da lista.", color = secondary, fontSize = 12.sp)
            }
            ChannelCard(
                Modifier
                    .weight(1.12f)
                    .fillMaxHeight(), isCompact
            ) {
                TvText("Lista de canais", color = Color.White, fontSize = if (isCompact) 16.sp else 19.sp, fontWeight = FontWeight.Bold)
                // Shown only for a named group. An empty name is displayed as "Sem categoria", the
                // same label the category button uses.
                if (hasSelection && selectedGroup != null) TvText(selectedGroup.orEmpty().ifEmpty { "Sem categoria" }, color = secondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                val pageValue = channelPage
                // The first matching branch wins, so an error hides the loading message, and a
                // loaded but empty page shows "Nenhum canal encontrado.".
                if (!hasSelection) TvText("Selecione uma categoria.", color = secondary, fontSize = 14.sp)
                else if (pageError) TvText("Não foi possível carregar os canais.", color = secondary, fontSize = 13.sp)
                else if (pageValue == null) TvText("Carregando…", color = secondary, fontSize = 14.sp)
                else if (pageValue.items.isEmpty()) TvText("Nenhum canal encontrado.", color = secondary, fontSize = 13.sp)
                else {
                    val channelItems = pageValue.items
                    // Computed before the list is built. An index of -1, or one past the end of a
                    // shorter page, skips both the scroll and the focus request.
                    val restore = restoredItem in 0 until channelItems.size
                    // A fresh list state for each group, search and page.
                    val listState = key(selectedGroup, query, page) {
                        // Negative indexes are clamped to 0, so a page without a restored row
                        // starts at the top.
                        rememberLazyListState(initialFirstVisibleItemIndex = restoredItem.coerceAtLeast(0))
                    }
                    LazyColumn(Modifier.weight(1f), listState, verticalArrangement = Arrangement.spacedBy(5.dp)) {
                        itemsIndexed(channelItems) { index, channel ->
                            Button(
                                onClick = { restoredItem = index; onPlay(channel) },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .onFocusChanged { if (it.isFocused) { focusedChannel = channel; restoredItem = index } }
                                    .then(if (index == restoredItem) Modifier.focusRequester(channelsFocus) else Modifier),
                                shape = ButtonDefaults.shape(shape = RoundedCornerShape(9.dp)),
                                colors = ButtonDefaults.colors(containerColor = if (channel == current) active else panel, contentColor = Color.White, focusedContainerColor = active, focusedContentColor = Color.White),
                                contentPadding = PaddingValues(7.dp)
                            ) {
                                ChannelLogo(channel)
                                Column(Modifier.padding(start = 7.dp)) {
                                    TvText(channel.name, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    // Empty parts are dropped before joining. An empty group title
                                    // leaves only the format label, with no dangling separator.
                                    TvText(listOf(channel.streamFormat.label, channel.group).filter(String::isNotEmpty).joinToString(" · "), color = secondary, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                }
                            }
                        }
                    }
                    // Brings the previously chosen channel back into view and focus.
                    LaunchedEffect(Unit) { if (restore) { listState.scrollToItem(restoredItem); channelsFocus.requestFocus() } }
                    // Counts pages of 50 from the total. For example, a total of 0 gives (0)/50+1
                    // = 1, a total of 50 gives 49/50+1 = 1, and a total of 51 gives 50/50+1 = 2.
                    val pages = (pageValue.total - 1).coerceAtLeast(0) / CHANNEL_PAGE_SIZE + 1
                    if (pages > 1) {
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            // Paging clears the loaded page and points the restored index at the
                            // first row, so the new page starts at the top behind a loading message
                            // and its first row then takes the focus these buttons had. enabled
                            // keeps page within 0 to pages - 1.
                            Button({ page -= 1; channelPage = null; focusedChannel = null; restoredItem = 0 }, Modifier.weight(1f), enabled = page > 0, contentPadding = PaddingValues(horizontal = 4.dp)) { TvText("‹ Anterior", fontSize = 11.sp, maxLines = 1) }
                            Button({ page += 1; channelPage = null; focusedChannel = null; restoredItem = 0 }, Modifier.weight(1f), enabled = page < pages - 1, contentPadding = PaddingValues(horizontal = 4.dp)) { TvText("Próxima ›", fontSize = 11.sp, maxLines = 1) }
                        }
                        TvText("Página ${page + 1} de $pages", color = secondary, fontSize = 11.sp)
                    }
                }
            }
            Column(
                modifier = Modifier.weight(if (isCompact) 1.2f else 1.42f).fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(spacing),
                horizontalAlignment = Alignment.Start
            ) {
                ChannelCard(Modifier.fillMaxWidth(), isCompact) {
                    TvText("Agora", color = amber, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    // Receives the focused channel, which changes on every D-pad move; Preview
                    // itself waits before starting playback.
                    Preview(current, lifecycle)
                    current?.let { TvText(it.name, color = Color.White, fontSize = if (isCompact) 15.sp else 19.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis) }
                }
                ChannelCard(Modifier.fillMaxWidth().weight(1f), isCompact) {
                    TvText(current?.name ?: "Programação", color = Color.White, fontSize = if (isCompact) 15.sp else 18.sp, fontWeight = FontWeight.Bold)
                    // Gets the same focused channel as the preview, so the listings follow list
                    // focus.
                    EpgListings(epgStore, epgReady, epgStatus, current, true, Modifier.weight(1f))
                    Button(onGuide, Modifier.fillMaxWidth(), contentPadding = PaddingValues(horizontal = 7.dp)) { TvText("Abrir guia completo", fontSize = 12.sp, maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis) }
                }
            }
        }
    }
}

/**
 * Draws the shared card frame. Clipping comes before background and border so both follow the
 * rounded shape, and padding comes last so the content sits inside the border.
 */
@Composable
private fun ChannelCard(modifier: Modifier, compact: Boolean, content: @Composable ColumnScope.() -> Unit) {
    val cardShape = RoundedCornerShape(if (compact) 13.dp else 18.dp)
    Column(
        modifier.clip(cardShape).background(panel).border(1.dp, border, cardShape).padding(if(compact) 9.dp else 13.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.Start,
        content = content
    )
}

/**
 * A single-line text field for the catalogue search. Its own focus state switches the border to
 * amber while the field has focus.
 */
@Composable
fun SearchField(query: String, onChange: (String) -> Unit) {
    var focused by remember { mutableStateOf(false) }
    BasicTextField(query, onChange, Modifier
        .fillMaxWidth()
        .onFocusChanged { focused = it.isFocused }
        .background(Color(0xFF192A50), RoundedCornerShape(9.dp))
        .border(1.dp, if (focused) amber else border, RoundedCornerShape(9.dp)),
        textStyle = TextStyle(Color.White, fontSize = 14.sp),
        singleLine = true,
        cursorBrush = SolidColor(amber),
        decorationBox = { inner -> Box(Modifier.padding(horizontal = 9.dp, vertical = 11.dp)) {
            // The placeholder is drawn only while the query is empty, beneath the inner text field
            // in the same padded box.
            if (query.isEmpty()) TvText("Pesquisar…", color = secondary, fontSize = 14.sp)
            inner()
        } }
    )
}

/**
 * Buttons without a leading badge are 40 dp high, and those with a badge are 46 dp with a darker
 * background. The selected colour overrides both.
 */
@Composable
private fun CatalogButton(label: String, selected: Boolean, modifier: Modifier = Modifier, leading: (@Composable () -> Unit)? = null, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(if (leading == null) 40.dp else 46.dp),
        shape = ButtonDefaults.shape(shape = RoundedCornerShape(9.dp)),
        colors = ButtonDefaults.colors(containerColor = if (selected) active else if (leading == null) panel else Color(0xFF17284B), contentColor = Color.White, focusedContainerColor = Color(0xFF2E5DD2), focusedContentColor = Color.White),
        contentPadding = PaddingValues(horizontal = 7.dp, vertical = 0.dp)
    ) { leading?.invoke(); TvText(label, modifier = Modifier.fillMaxWidth().padding(start = if (leading == null) 0.dp else 7.dp), fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis) }
}

/**
 * The page number in a category button's round badge: white for the opened category, the
 * secondary colour for the others.
 */
@Composable
private fun Badge(page: Int, opened: Boolean, modifier: Modifier) {
    Box(modifier, contentAlignment = Alignment.Center) { TvText("$page", color = if (opened) Color.White else secondary, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
}

/**
 * Asks for artwork at most 128 pixels on its longest side. Until the image arrives, or if loading
 * fails, the first letter of the name is shown; an empty name leaves the box blank.
 */
@Composable
fun ChannelLogo(channel: PlaylistChannel) {
    val bitmap = rememberArtwork(channel.logoUrl, 128)
    Box(Modifier.width(38.dp).height(32.dp).background(Color(0xFF214879), RoundedCornerShape(7.dp)), contentAlignment = Alignment.Center) {
        if (bitmap == null) TvText(channel.name.take(1), color = secondary, fontSize = 15.sp) else Image(bitmap, null, Modifier.size(28.dp), contentScale = ContentScale.Fit)
    }
}

/**
 * The remembered image resets to null whenever a key changes, so an old logo never shows for a new
 * address. The shared semaphore lets only three downloads run at once. The fallback is tried when
 * address is null or its download returns null, and one permit covers both attempts.
 */
@Composable
fun rememberArtwork(address: String?, dimension: Int, fallback: String? = null): ImageBitmap? {
    var image by remember(address, dimension, fallback) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(address, dimension, fallback) {
        if (address != null || fallback != null) image = withContext(Dispatchers.IO) {
            logoDownloads.withPermit { address?.let { downloadLogo(it, dimension) } ?: fallback?.let { downloadLogo(it, dimension) } }
        }
    }
    return image
}

/**
 * Returns null instead of throwing for a malformed URL, a non-HTTP scheme, a failed connection, a
 * non-200 reply, an oversized body or an undecodable image. The finally block disconnects on every
 * path, including the early returns inside try.
 */
private fun downloadLogo(address: String, pixels: Int): ImageBitmap? {
    // MalformedURLException is an IOException, so it is caught here.
    val url = try { URL(address) } catch (_: IOException) { return null }
    if (url.protocol !in setOf("http", "https")) return null
    val connection = try { url.openConnection() as HttpURLConnection } catch (_: IOException) { return null }
    return try {
        // Each of these timeouts is 3 seconds, which bounds how long a stalled host holds one of
        // the three download permits.
        connection.connectTimeout = 3_000; connection.readTimeout = 3_000
        if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
        // Larger artwork is allowed a bigger download budget.
        val maximum = (if (pixels > 128) 2048 else 512) * 1024
        val data = connection.inputStream.use { input ->
            val buffer = ByteArrayOutputStream()
            val chunk = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(chunk); if (read < 0) break
                // The download stops as soon as the next chunk would pass the budget. This return
                // exits downloadLogo, and use still closes the stream.
                if (buffer.size() + read > maximum) return null
                buffer.write(chunk, 0, read)
            }
            buffer.toByteArray()
        }
        // With inJustDecodeBounds the first decode reads only the header and allocates no pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
        val largest = maxOf(bounds.outWidth, bounds.outHeight)
        // An undecodable header leaves the dimensions at -1 and fails this check, as do images
        // over 4096 pixels on either side.
        if (bounds.outWidth !in 1..4_096 || bounds.outHeight !in 1..4_096) return null
        // Halve the decoded size until it fits the requested dimension.
        var sample = 1; while (largest / sample > pixels) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        BitmapFactory.decodeByteArray(data, 0, data.size, options)?.asImageBitmap()
    } catch (_: IOException) { null } finally { connection.disconnect() }
}

@Composable
private fun Preview(channel: PlaylistChannel?, lifecycle: Lifecycle) {
    var previewing by remember { mutableStateOf<PlaylistChannel?>(null) }
    // Resets at once and then waits 750 ms, so moving focus quickly through the list never starts
    // a player per row. A channel change cancels the wait.
    LaunchedEffect(channel) { previewing = null; if (channel != null) { delay(750); previewing = channel } }
    Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(9.dp)).background(Color.Black), contentAlignment = Alignment.Center) {
        val item = previewing
        // Also checking item == channel hides a stale preview in the frame before the effect
        // clears it. key(item) gives each channel a fresh PreviewVideo and so a fresh player.
        if (item != null && item == channel) key(item) { PreviewVideo(item, lifecycle) } else TvText(if (channel == null) "Prévia do canal" else "Carregando prévia…", Modifier.padding(8.dp), color = secondary, fontSize = 12.sp)
    }
}
@Composable
private fun PreviewVideo(channel: PlaylistChannel, lifecycle: Lifecycle) {
    val context = LocalContext.current
    // Built from the application context. It lives exactly as long as this composable, and
    // Preview's key recreates it for each channel.
    val player = remember { ExoPlayer.Builder(context.applicationContext).build() }
    var message by remember { mutableStateOf("Carregando prévia…") }
    DisposableEffect(player, lifecycle) {
        // An error replaces the message. Reaching STATE_READY empties it, which removes the text
        // overlay from the video.
        val listener = object : Player.Listener { override fun onPlayerError(error: PlaybackException) { message = "Prévia indisponível." }; override fun onPlaybackStateChanged(state: Int) { if (state == Player.STATE_READY) message = "" } }
        // Playback follows the host lifecycle, pausing on ON_STOP and resuming on ON_START.
        val observer = LifecycleEventObserver { _, event -> when(event) { Lifecycle.Event.ON_START -> player.play(); Lifecycle.Event.ON_STOP -> player.pause(); else -> {} } }
        player.addListener(listener); lifecycle.addObserver(observer)
        // HLS streams get an explicit MIME type so the player does not have to infer the format
        // from the URL.
        val media = MediaItem.Builder().setUri(channel.url).apply { if (channel.isHls) setMimeType(MimeTypes.APPLICATION_M3U8) }
        // true lets the player manage audio focus for this media usage.
        player.setAudioAttributes(AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true)
        player.setMediaItem(media.build())
        // Playback starts immediately only if the lifecycle is already at least STARTED; otherwise
        // the observer starts it later.
        player.prepare(); player.playWhenReady = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        // The observer is removed before release, so a later lifecycle event cannot call play or
        // pause on a released player.
        onDispose { lifecycle.removeObserver(observer); player.removeListener(listener); player.release() }
    }
    // The surface is not focusable, so D-pad focus never lands on the video. It is created once
    // and bound to this composable's player.
    AndroidView({ SurfaceView(it).apply { isFocusable = false; player.setVideoSurfaceView(this) } }, Modifier.fillMaxSize())
    if (message.isNotEmpty()) TvText(message, Modifier.padding(8.dp), color = secondary, fontSize = 12.sp)
}
