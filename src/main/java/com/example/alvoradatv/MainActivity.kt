/*
 * Hosts the TV app's one screen, which ties device pairing, playlist import, the channel catalog,
 * the XMLTV guide, favorites and playback to shared Compose state. A pairing key starts an effect
 * that waits for a playlist link, downloads it and then loads the guide, and a retry takes the
 * same path straight from the last playlist URL. Both paths end in importCompleted, which starts a
 * three-second countdown back to the home menu. Section and page state drive a loader keyed on
 * those values, and a non-null selected channel swaps the menu for the player.
 */
package com.example.alvoradatv

import android.content.SharedPreferences
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import com.example.alvoradatv.ui.theme.AlvoradaTVTheme
import java.security.SecureRandom
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text

/**
 * Builds the stores and device identity once per activity creation and passes them to the
 * composable tree, which owns all later state.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val preferences = getSharedPreferences("alvorada_device", MODE_PRIVATE)
        // The id is saved on first launch and read back afterwards, so the same UUID is reused
        // across restarts until app data is cleared.
        val deviceId = preferences.getString("id", null) ?: UUID.randomUUID().toString().also {
            preferences.edit().putString("id", it).apply()
        }
        // Removing the dashes turns a UUID into 32 hex characters, and that value is also saved so
        // it stays the same across launches.
        val token = preferences.getString("pairing_token", null)
            ?: UUID.randomUUID().toString().replace("-", "").also {
                preferences.edit().putString("pairing_token", it).apply()
            }
        val devicePairing = DevicePairing(deviceId, token)
        val playlistCache = PlaylistCache(noBackupFilesDir)
        val epgStore = EpgStore(noBackupFilesDir)
        val favoriteStore = FavoriteStore(noBackupFilesDir.resolve("favorites.json"))
        // Locally administered MAC-style address derived from the device id
        val address = ("02" + deviceId.replace("-", "").take(10)).uppercase(Locale.ROOT)
        // "02" plus 10 characters gives 12, which split into pairs gives six octets such as
        // "02:1F:3A:9C:04:B7".
        val macAddress = address.chunked(2).joinToString(":")
        setContent {
            AlvoradaTVTheme {
                AppContent(
                    epgStore,
                    preferences,
                    favoriteStore,
                    playlistCache,
                    devicePairing,
                    this@MainActivity,
                    deviceId,
                    macAddress,
                )
            }
        }
    }
}

@Composable
private fun AppContent(
    epgStore: EpgStore,
    preferences: SharedPreferences,
    favoriteStore: FavoriteStore,
    playlistCache: PlaylistCache,
    devicePairing: DevicePairing,
    activity: MainActivity,
    deviceId: String,
    macAddress: String,
) {
    // Kept across recompositions so a single generator produces every pairing code.
    val random = remember { SecureRandom() }
    val scope = rememberCoroutineScope()
    var activationKey by remember { mutableStateOf<String?>(null) }
    var configurationVisible by remember { mutableStateOf(false) }
    val channelSummaryState = remember { mutableStateOf<PlaylistSummary?>(null) }
    var channelSummary by channelSummaryState
    var importStatus by remember { mutableStateOf("") }
    var importStage by remember { mutableStateOf(ImportStage.IDLE) }
    // A flow rather than Compose state, so the download progress callbacks can write to it
    // directly. Null means progress is not known yet.
    val importProgress = remember { MutableStateFlow<Int?>(null) }
    val progressPercent by importProgress.collectAsState()
    // Counts down from 3 after a successful import before the dialog closes.
    var remainingSeconds by remember { mutableStateOf(3) }
    val playlistAddressState = remember { mutableStateOf<String?>(null) }
    var playlistAddress by playlistAddressState
    var refreshUrl by remember { mutableStateOf<String?>(null) }
    val catalogStatusState = remember { mutableStateOf("") }
    var catalogStatus by catalogStatusState
    val catalogReloadCountState = remember { mutableStateOf(0) }
    var catalogReloadCount by catalogReloadCountState
    var activeSection by remember { mutableStateOf(TvSection.HOME) }
    var currentPage by remember { mutableStateOf(0) }
    var totalChannels by remember { mutableStateOf(0) }
    var currentChannels by remember { mutableStateOf<List<PlaylistChannel>>(emptyList()) }
    // A value of -1 means no channel row is selected, so focus is not restored.
    var selectedChannelIndex by remember { mutableStateOf(-1) }
    val favoriteChannelsState = remember { mutableStateOf<List<PlaylistChannel>>(emptyList()) }
    var favoriteChannels by favoriteChannelsState
    val favoriteBusyState = remember { mutableStateOf(false) }
    var favoriteBusy by favoriteBusyState
    var selectedChannel by remember { mutableStateOf<PlaylistChannel?>(null) }
    // Starts from the saved guide URL, and the guideAddress helper maps it to the address that is
    // actually loaded.
    val epgUrlState = remember { mutableStateOf(guideAddress(preferences.getString("epg_url", null))) }
    var epgUrl by epgUrlState
    // Bumped to force a guide reload even when the URL has not changed.
    var epgReloadId by remember { mutableStateOf(0) }
    val epgLoadedState = remember { mutableStateOf(false) }
    var epgLoaded by epgLoadedState
    val epgStatusState = remember { mutableStateOf("") }
    var epgStatus by epgStatusState
    // Keeps list scroll positions for each section while that section's screen is off-screen.
    val channelListStates = rememberSaveableStateHolder()

    fun startActivation() {
        // Refuses to start while a key is already being awaited or while the current import stage
        // does not allow a start.
        if (activationKey != null || !importStage.canStart) return
        // Reuses a saved key so the code shown on screen survives restarts. Otherwise
        // nextInt(1_000_000) gives 0 to 999999, and 4217 is padded to "004217".
        val savedKey = preferences.getString("pending_key", null)
            ?: random.nextInt(1_000_000).toString().padStart(6, '0')
        preferences.edit().putString("pending_key", savedKey).apply()
        importStage = ImportStage.IDLE
        importStatus = "Conectando ao painel…"
        // Setting the key last starts the pairing effect below, which is keyed on activationKey.
        activationKey = savedKey
    }

    fun importCompleted(result: PlaylistSummary, address: String) {
        channelSummary = result
        playlistAddress = address
        catalogStatus = ""
        // Incrementing restarts the page loader even when the section and page are unchanged.
        catalogReloadCount += 1
        remainingSeconds = 3
        // SUCCESS starts the countdown effect.
        importStage = ImportStage.SUCCESS
        // Drop the saved list positions so the new playlist starts from the top
        for (key in listOf("live", "movies", "series")) {
            // These keys match the SaveableStateProvider keys used by the Live, Movies and Series
            // screens.
            channelListStates.removeState(key)
        }
    }

    // Compose cancels and restarts this effect whenever the URL or reload id changes, so only the
    // latest load sets the status.
    LaunchedEffect(epgUrl, epgReloadId) {
        epgLoaded = false
        epgStatus = "Carregando programação…"
        refreshEpg(epgLoadedState, epgUrlState, epgStatusState, epgStore)
    }

    // Runs once when the composable first appears, restoring favorites and any playlist cached
    // from an earlier session.
    LaunchedEffect(Unit) {
        refreshCatalog(
            favoriteChannelsState, catalogReloadCountState, favoriteStore, playlistCache,
            channelSummaryState, playlistAddressState, catalogStatusState,
        )
    }

    // Favorites are a key so that a section built from favorites reloads after a toggle. The home
    // section loads nothing.
    LaunchedEffect(activeSection, currentPage, catalogReloadCount, favoriteChannels) {
        val section = activeSection
        if (section == TvSection.HOME) return@LaunchedEffect
        loadChannelPage(section, favoriteChannels, playlistCache, currentPage, { total ->
            totalChannels = total
        }, { channels ->
            currentChannels = channels
            catalogStatus = ""
        }, { error ->
            catalogStatus = error
        }) { page -> currentPage = page }
    }

    LaunchedEffect(activationKey) {
        // The stage switches to LOADING only after the panel sends a link, so the dialog shows
        // the connecting text while it waits. Removing pending_key makes the next activation draw
        // a fresh code, and bumping epgReloadId reloads the guide even if its URL did not change.
        // Clearing the key on both outcomes lets startActivation run again.
        receivePairedPlaylist(
            devicePairing, playlistCache, preferences, activationKey,
            { key -> activationKey = key }, { status -> importStatus = status },
            { progress -> importProgress.value = progress }, { stage -> importStage = stage },
            { url -> epgUrl = url.orEmpty() }, { epgReloadId }, { id -> epgReloadId = id },
            ::importCompleted,
        )
    }

    // Drives retries from the known playlist URL without pairing again.
    LaunchedEffect(refreshUrl) {
        val url = refreshUrl ?: return@LaunchedEffect
        importStatus = "Recebendo sua lista de canais…"
        refreshPlaylist(playlistCache, url, { progress ->
            importProgress.value = progress
        }, ::importCompleted, { status -> importStatus = status }, { stage -> importStage = stage }) {
            // Reset at the end so a later retry with the same URL still changes the key and
            // restarts this effect.
            refreshUrl = null
        }
    }

    // If the stage leaves SUCCESS during the countdown, this effect is cancelled and the reset
    // below never runs.
    LaunchedEffect(importStage) {
        if (importStage != ImportStage.SUCCESS) return@LaunchedEffect
        remainingSeconds = 3
        while (remainingSeconds > 0) {
            delay(1_000)
            remainingSeconds -= 1
        }
        // After three one-second steps the dialog closes and the browsing state returns to home,
        // which brings the menu back with the new playlist.
        configurationVisible = false
        activeSection = TvSection.HOME
        currentPage = 0
        totalChannels = 0
        selectedChannelIndex = -1
        currentChannels = emptyList()
        importStatus = ""
        importStage = ImportStage.IDLE
    }

    // While a channel is selected, the player replaces the menu. onExit clears the selection to
    // come back.
    val channel = selectedChannel
    if (channel != null) {
        // Favorites are matched by stream URL, not by object identity.
        val isFavorite = favoriteChannels.any { it.url == channel.url }
        PlaybackScreen(
            lifecycle = activity.lifecycle,
            channel = channel,
            favorite = isFavorite,
            favoriteBusy = favoriteBusy,
            onFavorite = {
                if (!favoriteBusy) {
                    // The busy flag blocks a second toggle until the store call finishes. The
                    // finally block in toggleFavorite clears it even when the write fails.
                    favoriteBusy = true
                    scope.launch {
                        // isFavorite is the value from when the button was composed, so the
                        // toggle goes in the direction the user saw.
                        toggleFavorite(isFavorite, channel, activity, favoriteChannelsState, favoriteStore, favoriteBusyState)
                    }
                }
            },
            onClose = { selectedChannel = null },
        )
    } else {
        val channelSection = activeSection
        val activeChannelFocusRequester = remember { FocusRequester() }
        // This is true when coming back from playback after a click in the paged list. For
        // example, index 2 with 5 channels loaded restores focus.
        val restore = selectedChannelIndex in 0 until currentChannels.size
        // A null value tells the menu to show no section content, which is the home case.
        val channelContent: (@Composable () -> Unit)? = when {
            channelSection == TvSection.HOME -> null
            channelSection == TvSection.GUIDE -> ({
                // The retry callback clears the loaded flag and bumps the reload id, which
                // restarts the guide effect.
                GuideGridScreen(epgStore, epgLoaded, epgStatus) {
                    epgLoaded = false
                    epgStatus = "Carregando programação…"
                    epgReloadId += 1
                }
            })
            channelSection == TvSection.LIVE -> ({
                channelListStates.SaveableStateProvider("live") {
                    LiveChannelsScreen(
                        cache = playlistCache,
                        lifecycle = activity.lifecycle,
                        epgStore = epgStore,
                        epgReady = epgLoaded,
                        epgStatus = epgStatus,
                        onGuide = { activeSection = TvSection.GUIDE },
                        onPlay = { selectedChannel = it },
                    )
                }
            })
            channelSection == TvSection.MOVIES -> ({
                channelListStates.SaveableStateProvider("movies") {
                    MoviesScreen(
                        cache = playlistCache,
                        onPlay = { selectedChannel = it },
                    )
                }
            })
            channelSection == TvSection.SERIES -> ({
                channelListStates.SaveableStateProvider("series") {
                    SeriesScreen(
                        cache = playlistCache,
                        onPlay = { selectedChannel = it },
                    )
                }
            })
            else -> ({
                // Any other section uses the paged list filled by the loader effect. Changing the
                // page empties the list until the new page arrives.
                ChannelSection(
                    section = channelSection,
                    channels = currentChannels,
                    total = totalChannels,
                    page = currentPage,
                    selectedIndex = selectedChannelIndex,
                    focus = activeChannelFocusRequester,
                    error = catalogStatus,
                    onPage = { page ->
                        currentPage = page
                        selectedChannelIndex = -1
                        currentChannels = emptyList()
                    },
                    onChannel = { index ->
                        selectedChannelIndex = index
                        selectedChannel = currentChannels.getOrNull(index)
                    },
                )
                // Return focus to the previously selected channel when coming back from playback
                LaunchedEffect(Unit) {
                    // The restore flag comes from the composition that created this effect, so it
                    // reflects the state on return from the player.
                    if (restore) activeChannelFocusRequester.requestFocus()
                }
            })
        }
        // Section changes are ignored until a playlist with at least one channel exists, and
        // reselecting the current section does nothing.
        MainMenuScreen(
            ready = (channelSummary?.channelCount ?: 0) > 0,
            pairingActive = activationKey != null,
            error = catalogStatus,
            onSection = { section ->
                if ((channelSummary?.channelCount ?: 0) > 0 && section != activeSection) {
                    // Resetting the page, count, selection and list together keeps stale rows from
                    // the previous section off screen.
                    activeSection = section
                    currentPage = 0
                    totalChannels = 0
                    selectedChannelIndex = -1
                    currentChannels = emptyList()
                }
            },
            onSettings = {
                configurationVisible = true
                startActivation()
            },
            currentSection = channelSection,
            sectionContent = channelContent,
            focusMenuOnEntry = !restore &&
                channelSection !in listOf(TvSection.LIVE, TvSection.GUIDE, TvSection.MOVIES, TvSection.SERIES),
        )
    }

    // The dialog reads import state directly, and progressPercent follows the flow written by
    // download or refresh.
    if (configurationVisible) {
        SettingsDialog(
            deviceId = deviceId,
            activationKey = activationKey,
            mac = macAddress,
            status = importStatus,
            importStage = importStage,
            progress = progressPercent,
            countdown = remainingSeconds,
            hasSource = playlistAddress != null,
            onRetry = { startActivation() },
            onRefresh = {
                if (importStage.canStart) {
                    val address = playlistAddress
                    if (address != null) {
                        // Clearing activationKey cancels any pairing effect in flight before the
                        // refresh starts.
                        activationKey = null
                        preferences.edit().remove("pending_key").apply()
                        importProgress.value = null
                        // Setting LOADING here blocks another retry or new key, because the stage
                        // no longer allows a start.
                        importStage = ImportStage.LOADING
                        refreshUrl = address
                    }
                }
            },
            onClose = { configurationVisible = false },
        )
    }
}


private const val DEFAULT_EPG_URL = ""
internal val night = Color(0xFF071526)
private val frost = Color(0xFFB8CBE2)
private val gold = Color(0xFFFFC768)

// Returns the configured guide address, or an empty string when it is unset or the built-in one.
internal fun guideAddress(address: String?): String =
    address.orEmpty().trim().takeIf { text ->
        text.isNotEmpty() &&
            !text.trimEnd().equals(DEFAULT_EPG_URL, ignoreCase = true) &&
            !text.trimEnd().equals("https://guide.example/epg", ignoreCase = true)
    }.orEmpty()

@Composable
internal fun ChannelSection(
    section: TvSection,
    channels: List<PlaylistChannel>,
    total: Int,
    page: Int,
    selectedIndex: Int,
    focus: FocusRequester,
    error: String,
    onPage: (Int) -> Unit,
    onChannel: (Int) -> Unit,
) {
    val lastPage = (total - 1).coerceAtLeast(0) / CHANNEL_PAGE_SIZE
    val listState = key(section, page) {
        rememberLazyListState(initialFirstVisibleItemIndex = selectedIndex.coerceAtLeast(0))
    }
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(section.label, color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Bold)
        if (lastPage > 0) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Button(onClick = { onPage(page - 1) }, enabled = page > 0) { Text("←") }
                Button(onClick = { onPage(page + 1) }, enabled = page < lastPage) { Text("→") }
                Text("Página ${page + 1} de ${lastPage + 1}", color = frost, fontSize = 16.sp)
            }
        }
        if (channels.isEmpty()) Text(
            when {
                error.isNotEmpty() -> error
                total > 0 -> "Carregando…"
                section == TvSection.FAVORITES -> "Abra um canal, filme ou série e selecione Favoritar."
                else -> "Nenhum conteúdo nesta seção."
            },
            color = frost,
            fontSize = 17.sp,
        )
        LazyColumn(state = listState, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            itemsIndexed(channels) { index, channel ->
                ChannelRow(
                    channel = channel,
                    selected = index == selectedIndex,
                    modifier = if (index == selectedIndex) Modifier.focusRequester(focus) else Modifier,
                    onClick = { onChannel(index) },
                )
            }
        }
    }
}

// A selected row keeps its gold text, so the channel last opened stands out on return.
@Composable
private fun ChannelRow(channel: PlaylistChannel, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        colors = ButtonDefaults.colors(contentColor = if (selected) gold else Color.White),
    ) { Text(channel.name, fontSize = 18.sp, maxLines = 1) }
}

@Composable
private fun DeviceDetail(label: String, value: String, emphasis: Boolean = false) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(label, color = frost, fontSize = if (emphasis) 17.sp else 13.sp)
        Text(
            value,
            color = Color.White,
            fontSize = if (emphasis) 34.sp else 16.sp,
            fontWeight = if (emphasis) FontWeight.Bold else FontWeight.Normal,
            fontFamily = if (emphasis) FontFamily.Monospace else FontFamily.Default,
            letterSpacing = if (emphasis) 2.sp else 0.sp,
            lineHeight = if (emphasis) 39.sp else 20.sp,
        )
    }
}

@Composable
internal fun SettingsDialog(
    deviceId: String,
    activationKey: String?,
    mac: String,
    status: String,
    importStage: ImportStage,
    progress: Int?,
    countdown: Int,
    hasSource: Boolean,
    onRetry: () -> Unit,
    onRefresh: () -> Unit,
    onClose: () -> Unit,
) {
    val closeFocus = remember { FocusRequester() }
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
            Column(
                modifier = Modifier
                    .widthIn(max = 590.dp)
                    .fillMaxWidth()
                    .background(Color(0xFF112B47), RoundedCornerShape(18.dp))
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 26.dp, vertical = 20.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text("Importar lista", color = Color.White, fontSize = 27.sp, fontWeight = FontWeight.Bold)
                    Button(onClick = onClose, modifier = Modifier.focusRequester(closeFocus)) { Text("✕") }
                }
                DeviceDetail("Código do dispositivo", deviceId.takeLast(9).uppercase(), true)
                DeviceDetail("Chave de ativação", activationKey.orEmpty(), true)
                DeviceDetail("Endereço MAC do app", mac)
                ApkVersionRow()
                Text("Plano: Vitalício", color = frost, fontSize = 16.sp)
                val importMessage = when (importStage) {
                    ImportStage.LOADING -> progress?.let { "Carregando... $it%" } ?: "Carregando lista…"
                    ImportStage.SUCCESS -> "Concluído com Sucesso ($countdown)"
                    ImportStage.ERROR, ImportStage.IDLE -> status
                }
                if (importMessage.isNotEmpty()) Text(
                    importMessage,
                    color = when (importStage) {
                        ImportStage.LOADING -> Color(0xFFFFD861)
                        ImportStage.SUCCESS -> Color(0xFF70E4A4)
                        ImportStage.ERROR -> Color(0xFFFF8A8A)
                        ImportStage.IDLE -> frost
                    },
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                if (activationKey == null && importStage.canStart) Button(onClick = onRetry) { Text("Registrar código") }
                Button(onClick = onRefresh, enabled = hasSource && importStage.canStart) { Text("Atualizar lista agora") }
                if (!hasSource && importStage.canStart) Text("Envie a lista pelo portal para habilitar a atualização manual.", color = frost, fontSize = 14.sp)
            }
        }
        LaunchedEffect(Unit) { closeFocus.runCatching { requestFocus() } }
    }
}
