/*
 * Shows electronic programme guide listings in two layouts: a full guide screen with a refresh
 * button, and a compact list for one channel. EpgGuideScreen hands off to EpgListings with no
 * channel and compact off. EpgListings loads programmes from the EpgStore on the IO dispatcher and
 * reloads them each minute. It then shows either a single status message or a list. Its loaded
 * data and failure flag are keyed on ready and channel, so changing either one clears them and
 * restarts loading. In the compact list, D-pad up and down scroll in fixed steps before focus is
 * allowed to move away.
 */
package com.example.alvoradatv

import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.Text
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun EpgGuideScreen(
    store: EpgStore,
    ready: Boolean,
    status: String,
    onRefresh: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Guia (EPG)", color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Bold)
        Button(
            onClick = onRefresh,
            enabled = !status.startsWith("Carregando") && !status.startsWith("Informe a URL")
        ) { Text("Atualizar Guia") }
        EpgListings(store, ready, status, channel = null, compact = false)
    }
}

@Composable
fun EpgListings(
    store: EpgStore,
    ready: Boolean,
    status: String,
    channel: PlaylistChannel?,
    compact: Boolean,
    modifier: Modifier = Modifier
) {
    // Because these are keyed on ready and channel, changing either one resets programmes to null
    // ("not loaded yet") and failed to false.
    var programmes by remember(ready, channel) { mutableStateOf<List<EpgProgramme>?>(null) }
    var failed by remember(ready, channel) { mutableStateOf(false) }
    // This is only updated inside the reload loop, so it moves forward once per minute, and only
    // the compact items receive it.
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    val timeFormat = remember { SimpleDateFormat("HH:mm", Locale("pt", "BR")) }

    LaunchedEffect(ready, channel, compact) {
        // The effect returns without looping in two cases: the store is not ready, or the compact
        // list has no highlighted channel.
        if (!ready || (compact && channel == null)) return@LaunchedEffect
        // The effect restarts whenever the channel changes, so quick channel changes cancel it
        // during this pause, before any load begins.
        if (compact) delay(250)
        // Reload the listings every minute until a lookup fails.
        while (true) {
            try {
                now = System.currentTimeMillis()
                programmes = withContext(Dispatchers.IO) {
                    store.schedule(channel)
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a key change stops this loop instead of being
                // treated as a failed lookup.
                throw e
            } catch (_: Exception) {
                // After one failure the loop stops for good and is only started again when ready
                // or channel changes.
                failed = true
                return@LaunchedEffect
            }
            delay(60_000)
        }
    }

    val loaded = programmes
    // The first matching case wins. For example, when ready is true, compact is on, a channel is
    // set and an empty list has loaded, the channel-specific message is shown.
    val emptyMessage = when {
        !ready -> status.ifEmpty { "Carregando programação…" }
        compact && channel == null -> "Destaque um canal para ver a programação."
        failed -> "Não foi possível consultar a programação."
        loaded == null -> "Carregando programação…"
        loaded.isEmpty() && compact -> "A fonte EPG não tem horários associados a este canal."
        loaded.isEmpty() -> "O guia não tem programas no ar agora."
        else -> null
    }

    if (emptyMessage != null) {
        Text(emptyMessage, color = Color(0xFFC5D4F0), fontSize = if (compact) 12.sp else 16.sp)
        return
    }

    if (compact) {
        // loaded cannot be null at this point, because a null value already produced a message
        // above.
        val visible = loaded ?: emptyList()
        val listState = rememberLazyListState()
        val scope = rememberCoroutineScope()
        var focused by remember { mutableStateOf(false) }
        // Jump to the first programme that has not ended yet.
        LaunchedEffect(channel) {
            // If items 0 and 1 have ended and item 2 has not, the list scrolls to index 2. If
            // every item has ended, -1 is clamped to 0. This runs only on a channel change, not on
            // the minute reloads.
            listState.scrollToItem(visible.indexOfFirst { it.end > System.currentTimeMillis() }.coerceAtLeast(0))
        }

        LazyColumn(
            state = listState,
            modifier = modifier
                .fillMaxWidth()
                .onFocusChanged { focused = it.isFocused }
                // D-pad up/down scrolls the list while it still can; otherwise focus moves on.
                .onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) {
                        false
                    } else {
                        // The key is consumed only when the list can still scroll that way, and
                        // the list then scrolls by 54 in that direction. At either end the handler
                        // returns false, so normal focus navigation moves on.
                        val delta = when {
                            event.key == Key.DirectionDown && listState.canScrollForward -> 54f
                            event.key == Key.DirectionUp && listState.canScrollBackward -> -54f
                            else -> return@onPreviewKeyEvent false
                        }
                        scope.launch { listState.animateScrollBy(delta) }
                        true
                    }
                }
                .focusable()
                .border(
                    1.dp,
                    if (focused) Color(0xFF4F7AE0) else Color.Transparent,
                    RoundedCornerShape(7.dp)
                )
                .padding(4.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            items(visible) { programme ->
                EpgProgrammeItem(programme, timeFormat, now)
            }
        }
    } else {
        // The full guide has no key handling and no focus border, and its items are not given now.
        LazyColumn(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            items(loaded.orEmpty()) { programme ->
                EpgProgrammeItem(programme, timeFormat)
            }
        }
    }
}

/**
 * One programme: its time range over its title. The full guide mixes channels and is not given
 * now, so it names the channel; in the compact list now highlights the programme on air and dims
 * the ones that have ended.
 */
@Composable
private fun EpgProgrammeItem(programme: EpgProgramme, timeFormat: SimpleDateFormat, now: Long? = null) {
    val live = now != null && now in programme.start until programme.end
    val time = "${timeFormat.format(Date(programme.start))}–${timeFormat.format(Date(programme.end))}"
    Column(Modifier.fillMaxWidth()) {
        Text(if (now == null) "${programme.channel}  ·  $time" else time, color = if (live) Color(0xFFFFBA55) else Color(0xFFC5D4F0), fontSize = 11.sp, maxLines = 1)
        Text(programme.title, color = if (now != null && programme.end <= now) Color(0xFFC5D4F0) else Color.White, fontSize = if (now == null) 15.sp else 13.sp, fontWeight = if (live) FontWeight.Bold else FontWeight.Normal, maxLines = 2)
    }
}
