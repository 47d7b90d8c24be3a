/*
 * Plays one channel URL full-screen in an ExoPlayer with a remote-driven overlay of controls. The
 * player is created per URL; a listener copies its events into Compose state, and onDispose tears
 * it down. The overlay reads that state to draw times, progress and buttons. A shared activity
 * counter restarts the five-second hide timer on each key press or click. Focus switches between
 * the play button and an invisible full-screen target as the overlay shows and hides. The track
 * buttons open TrackDialog, whose choice is written back as track-selection parameters.
 */
package com.example.alvoradatv

import android.view.SurfaceView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.text.CueGroup
import androidx.media3.exoplayer.ExoPlayer
import androidx.tv.material3.Button
import androidx.tv.material3.Text
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Supported tracks of the given type, labelled by their own label, their language or their position.
private fun trackOptions(tracks: Tracks, type: Int): List<PlaybackTrack> = buildList {
    for (group in tracks.groups) {
        if (group.type != type) continue
        for (i in 0 until group.length) {
            if (!group.isTrackSupported(i)) continue
            val format = group.getTrackFormat(i)
            // Blank values and the BCP 47 "und" (undetermined) code count as having no language.
            val language = format.language?.takeIf { it.isNotBlank() && it != "und" }
            // Falls back from label to the language's display name in the device locale, then to
            // the track's position among tracks already listed. The count spans all groups, so a
            // third supported track with neither label nor language gets "Faixa 3" whichever group
            // it is in.
            val label = format.label?.takeIf { it.isNotBlank() }
                ?: language?.let { Locale.forLanguageTag(it).getDisplayLanguage(Locale.getDefault()) }
                ?: "Faixa ${size + 1}"
            // Keeps the group and index so a chosen option can later become a
            // TrackSelectionOverride.
            add(PlaybackTrack(group, i, label))
        }
    }
}

/**
 * Shows hours only from 3600 s up. For example, 3725000 ms is 3725 s and gives "1:02:05", while
 * 65000 ms gives "01:05". TIME_UNSET and negative values show a dash. Locale.ROOT keeps the digits
 * ASCII.
 */
private fun timeLabel(millis: Long): String {
    if (millis == C.TIME_UNSET || millis < 0) return "—"
    val seconds = millis / 1000
    return if (seconds >= 3600) String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
    else String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60)
}

@Composable
fun PlaybackScreen(
    lifecycle: Lifecycle,
    channel: PlaylistChannel, favorite: Boolean, favoriteBusy: Boolean, onFavorite: () -> Unit, onClose: () -> Unit,
) {
    // Keyed on the URL, so a new URL builds a new player. The DisposableEffect keyed on the player
    // then releases the old one.
    val context = LocalContext.current; val player = remember(channel.url) { ExoPlayer.Builder(context.applicationContext).build() }
    val video = remember { FocusRequester() }; val controls = remember { FocusRequester() }
    // Only changes to activity matter: each increment restarts the hide-timer effect keyed on it.
    val visible = remember { mutableStateOf(true) }; val activity = remember { mutableIntStateOf(0) }
    // openDialog holds the track type whose dialog is open, or null. revealKey remembers the key
    // whose key-up must be swallowed.
    val revealKey = remember { mutableStateOf<Key?>(null) }; val openDialog = remember { mutableStateOf<Int?>(null) }
    val status = remember { mutableStateOf("Carregando vídeo…") }; val failed = remember { mutableStateOf(false) }
    val playing = remember { mutableStateOf(false) }; val canSeek = remember { mutableStateOf(false) }
    // length starts as TIME_UNSET, so the labels show a dash until the duration is known.
    val tracks = remember { mutableStateOf(Tracks.EMPTY) }; val now = remember { mutableStateOf(0L) }; val length = remember { mutableStateOf(C.TIME_UNSET) }
    // The subtitle text on screen now, from the selected text track; empty when none.
    val cues = remember { mutableStateOf("") }
    // Any kind other than LIVE gets the progress bar, the seek buttons and the track buttons.
    val vod = channelKind(channel.url) != ChannelKind.LIVE
    // Seeks only when the player allows it and the duration is positive. The target is clamped to
    // 0..duration, so 5 s minus 10 s lands on 0. now is updated at once, so the bar moves before
    // the next poll.
    fun seek(delta: Long) {
        val end = player.duration
        if (player.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM) && end > 0) {
            player.seekTo((player.currentPosition + delta).coerceIn(0L, end)); now.value = player.currentPosition
        }
    }
    // Back closes an open dialog first and counts as activity; only with no dialog does it leave
    // the screen.
    BackHandler { if (openDialog.value != null) { openDialog.value = null; activity.intValue++ } else onClose() }
    // The listener and observer are attached before prepare and play, so the first state changes
    // are delivered.
    DisposableEffect(lifecycle, player) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // Once an error is shown, later state changes leave it in place; retry clears
                // failed first.
                if (failed.value) return
                // Any state other than buffering clears the message, which removes the centered
                // box.
                status.value = if (playbackState == Player.STATE_BUFFERING) "Carregando vídeo…" else ""
            }
            override fun onIsPlayingChanged(isPlaying: Boolean) { playing.value = isPlaying }
            override fun onTracksChanged(current: Tracks) { tracks.value = current }
            override fun onCues(cueGroup: CueGroup) { cues.value = cueGroup.cues.mapNotNull { it.text }.joinToString("\n") }
            override fun onPlayerError(error: PlaybackException) { failed.value = true; status.value = "Não foi possível reproduzir o vídeo." }
            // Runs after each batch of events, so seekability, duration and position update even
            // when the 250 ms poll is off (live, or overlay hidden).
            override fun onEvents(eventPlayer: Player, events: Player.Events) {
                canSeek.value = eventPlayer.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)
                length.value = eventPlayer.duration; now.value = eventPlayer.currentPosition
            }
        }
        // Playback pauses on ON_STOP and is not resumed by this code when the screen returns.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) player.pause() }; player.addListener(listener); lifecycle.addObserver(observer)
        val item = MediaItem.Builder().setUri(channel.url); if (channel.isHls) item.setMimeType(MimeTypes.APPLICATION_M3U8); player.setMediaItem(item.build()); player.prepare(); player.play()
        onDispose { lifecycle.removeObserver(observer); player.removeListener(listener); player.release() }
    }
    // Hide the controls after five seconds without activity.
    LaunchedEffect(visible.value, openDialog.value, activity.intValue) { if (visible.value && openDialog.value == null) { delay(5_000); visible.value = false } }
    // Skipped while a dialog is open. Otherwise focus goes to the play button when the overlay is
    // shown, and to the invisible box when it is hidden.
    LaunchedEffect(visible.value, openDialog.value) { if (openDialog.value == null) (if (visible.value) controls else video).requestFocus() }
    // Polls position and duration every 250 ms, but only while the overlay is visible for non-live
    // content.
    LaunchedEffect(player, visible.value, vod) { if (visible.value && vod) while (isActive) { now.value = player.currentPosition; length.value = player.duration; delay(250) } }
    // The preview handler sees keys before the focused child, so it can reveal the overlay or
    // swallow a key.
    Box(
        Modifier.fillMaxSize().background(Color.Black).onPreviewKeyEvent {
            // The key-up of the key that revealed the controls must not reach them.
            if (it.type == KeyEventType.KeyUp && it.key == revealKey.value) { revealKey.value = null; return@onPreviewKeyEvent true }
            if (it.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
            // While hidden, only centre/Enter reveal the overlay, and that key is consumed. While
            // visible, every key-down counts as activity and still reaches the buttons.
            if (!visible.value && (it.key == Key.DirectionCenter || it.key == Key.Enter || it.key == Key.NumPadEnter)) { revealKey.value = it.key; visible.value = true; activity.intValue++; true }
            else { if (visible.value) activity.intValue++; false }
        },
    ) {
        // The surface never takes focus, so focus stays on the overlay or the invisible box. A new
        // player gets a new surface.
        key(player) { AndroidView(factory = { SurfaceView(it).apply { isFocusable = false; player.setVideoSurfaceView(this) } }, modifier = Modifier.fillMaxSize()) }
        // Exists only while hidden, giving focus a target so key events still reach the preview
        // handler.
        if (!visible.value) Box(Modifier.fillMaxSize().focusRequester(video).focusable())
        if (status.value.isNotEmpty()) Text(status.value, Modifier.align(Alignment.Center).background(Color(0xDD17263A)).padding(16.dp), color = Color.White)
        if (visible.value) Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color(0xEA10223B)).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (vod) {
                // For example, now 30 s and length 120 s give 0.25. An unknown length, which is
                // negative, gives 0.
                val fraction = if (length.value > 0) (now.value.toDouble() / length.value).toFloat().coerceIn(0f, 1f) else 0f
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) { Text(timeLabel(now.value), color = Color.White); Text(timeLabel(length.value), color = Color.White) }
                Box(Modifier.fillMaxWidth().height(6.dp).background(Color(0xFF526887))) { Box(Modifier.fillMaxWidth(fraction).height(6.dp).background(Color(0xFFFFC768))) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { activity.intValue++; seek(-10_000) }, enabled = canSeek.value) { Text("Voltar 10s") }
                    Button(onClick = { activity.intValue++; seek(10_000) }, enabled = canSeek.value) { Text("Avançar 10s") }
                    // Enabled only if trackOptions finds a supported track of that type. The list
                    // is recomputed on each recomposition.
                    Button(onClick = { activity.intValue++; openDialog.value = C.TRACK_TYPE_AUDIO }, enabled = trackOptions(tracks.value, C.TRACK_TYPE_AUDIO).isNotEmpty()) { Text("Áudio") }
                    Button(onClick = { activity.intValue++; openDialog.value = C.TRACK_TYPE_TEXT }, enabled = trackOptions(tracks.value, C.TRACK_TYPE_TEXT).isNotEmpty()) { Text("Legendas") }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = {
                    activity.intValue++
                    when {
                        // Retry clears the error, restores the loading text and prepares the same
                        // media item again.
                        failed.value -> { failed.value = false; status.value = "Carregando vídeo…"; player.prepare(); player.play() }
                        // After the end, play restarts from the default position instead of
                        // staying at the end.
                        player.playbackState == Player.STATE_ENDED -> { player.seekToDefaultPosition(); player.play() }
                        playing.value -> player.pause(); else -> player.play()
                    }
                }, Modifier.focusRequester(controls)) { Text(if (failed.value) "Tentar novamente" else if (playing.value) "Pausar" else "Reproduzir") }
                Button(onClick = { activity.intValue++; onFavorite() }, enabled = !favoriteBusy) { Text(if (favorite) "Remover favorito" else "Favoritar") }
                // Closing needs no activity bump, since the screen is left.
                Button(onClick = onClose) { Text("Voltar") }
            }
        }
        // Subtitles sit above the overlay while it shows.
        if (cues.value.isNotEmpty()) Text(cues.value, Modifier.align(Alignment.BottomCenter).padding(bottom = if (visible.value) 200.dp else 32.dp).background(Color(0xAA000000)).padding(8.dp), color = Color.White)
        // The dialog shows whenever a type is set, and its options come from the current tracks.
        openDialog.value?.let { type ->
            val options = trackOptions(tracks.value, type)
            TrackDialog(type, options, {
                // Clears earlier overrides for this type. A null choice disables the type, which
                // turns subtitles off. Otherwise the type is re-enabled and pinned to the chosen
                // group and index.
                player.trackSelectionParameters = player.trackSelectionParameters.buildUpon().clearOverridesOfType(type).setTrackTypeDisabled(type, it == null).apply { if (it != null) addOverride(TrackSelectionOverride(it.group.mediaTrackGroup, it.index)) }.build()
                openDialog.value = null; activity.intValue++
            }, { openDialog.value = null; activity.intValue++ })
        }
    }
}

@Composable
private fun TrackDialog(
    type: Int,
    options: List<PlaybackTrack>,
    onSelect: (PlaybackTrack?) -> Unit,
    onClose: () -> Unit,
) {
    // first targets the Close button, so the dialog opens with focus on it.
    val first = remember { FocusRequester() }; val subtitle = type == C.TRACK_TYPE_TEXT
    Dialog(onDismissRequest = onClose) {
        Column(Modifier.widthIn(min = 280.dp).background(Color(0xFF112B47)).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(if (subtitle) "Legendas" else "Áudio", color = Color.White)
            Button(onClick = onClose, modifier = Modifier.focusRequester(first)) { Text("Fechar") }
            // Only subtitles offer Disable; the audio dialog has no way to turn audio off.
            if (subtitle) Button(onClick = { onSelect(null) }) { Text("Desativar") }
            LazyColumn(Modifier.heightIn(max = 250.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                items(options) { option -> Button(onClick = { onSelect(option) }) { Text(option.label) } }
            }
        }
        // Focus is requested from inside the dialog's content, after the Close button has been
        // composed.
        LaunchedEffect(Unit) { first.requestFocus() }
    }
}
