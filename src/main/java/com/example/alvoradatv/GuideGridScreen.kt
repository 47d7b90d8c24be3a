/*
 * Draws a TV programme guide for a 150-minute window split into five half-hour columns, with one
 * row per channel and one button per programme, sized and offset by its time share of the window.
 * GuideGridScreen holds the window start, channel page, clock, loaded page and selection as
 * Compose state. A keyed effect reloads the page from EpgStore whenever readiness, window or page
 * changes. ProgrammeRow turns times into horizontal positions. Focusing or clicking a programme
 * fills the detail line under the grid.
 */
package com.example.alvoradatv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

private val board = Color(0xFF0B1A33)
private val heading = Color(0xFF19386D)
private val tile = Color(0xFF12284B)
private val line = Color(0xFF28436D)
private val gold = Color(0xFFFFC452)
private val pale = Color(0xFFD1DDF1)
private val stationWidth = 78.dp

/**
 * SLOT is half an hour in milliseconds, and WINDOW is five slots; e.g. at 14:47 currentWindow
 * gives 14:00, so the window ends at 16:30.
 */
private const val SLOT = 30 * 60_000L
private const val WINDOW = 150 * 60_000L

// Start of the visible window: the current half-hour slot, one slot back.
private fun currentWindow(now: Long) = (now / SLOT) * SLOT - SLOT

@Composable
fun GuideGridScreen(
    store: EpgStore,
    ready: Boolean,
    status: String,
    onRefresh: () -> Unit
) {
    // Refreshed every 15 seconds by the first effect; drives the "AGORA" marker and the live
    // highlight, but does not move the window.
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    // Only the header buttons change this, and each change restarts the loading effect.
    var start by remember { mutableStateOf(currentWindow(now)) }
    var channelPage by remember { mutableStateOf(0) }
    // Null means the page for the current keys is still loading, or the load failed.
    var content by remember { mutableStateOf<GuidePage?>(null) }
    var selected by remember { mutableStateOf<EpgProgramme?>(null) }
    var failed by remember { mutableStateOf(false) }

    val firstButton = remember { FocusRequester() }
    val rowsState = rememberLazyListState()
    val dayFormat = remember { SimpleDateFormat("dd/MM", Locale("pt", "BR")) }
    val hourFormat = remember { SimpleDateFormat("HH:mm", Locale("pt", "BR")) }
    val end = start + WINDOW

    // Runs once while the screen stays composed: focuses "Agora", then ticks the clock until the
    // composition leaves and the delay is cancelled.
    LaunchedEffect(Unit) {
        firstButton.requestFocus()
        while (true) {
            now = System.currentTimeMillis()
            delay(15_000L)
        }
    }

    // A change to any key cancels the running load and starts again. Clearing state first makes
    // the message area show loading, not the previous window's rows.
    LaunchedEffect(ready, start, channelPage) {
        content = null
        selected = null
        failed = false

        if (ready) {
            try {
                // The store query runs on the IO dispatcher, and the result is assigned back on
                // the effect's context.
                content = withContext(Dispatchers.IO) {
                    store.grid(start, end, channelPage)
                }
                // Each new page or window starts scrolled to its first channel.
                rowsState.scrollToItem(0)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                failed = true
            }
        }
    }

    val rows = content?.rows.orEmpty()

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Guias", modifier = Modifier.weight(1f), color = Color.White, fontSize = 23.sp, fontWeight = FontWeight.Bold)
            // Any time shift goes back to the first channel page.
            GuideAction("− 30 min", enabled = ready) { start -= SLOT; channelPage = 0 }
            // Always enabled, so it can take the initial focus even before the guide is ready.
            GuideAction("Agora", true, modifier = Modifier.focusRequester(firstButton)) {
                // Uses a fresh clock reading, since `now` can lag by up to 15 seconds.
                start = currentWindow(System.currentTimeMillis()); channelPage = 0
            }
            GuideAction("+ 30 min", enabled = ready) { start += SLOT; channelPage = 0 }
            // Disabled while the status text starts with "Carregando".
            GuideAction("Atualizar", enabled = !status.startsWith("Carregando")) { onRefresh() }
        }

        // The first matching case wins, so a store that is not ready hides any earlier failure or
        // empty result.
        val message = when {
            !ready -> status.ifBlank { "Carregando programação…" }
            failed -> "Não foi possível abrir a grade."
            content == null -> "Carregando horários…"
            rows.isEmpty() -> "Sem programação neste horário."
            else -> null
        }
        if (message != null) {
            Text(message, modifier = Modifier.padding(12.dp), color = pale, fontSize = 16.sp)
        } else {
            BoxWithConstraints(
                modifier = Modifier.weight(1f).fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp)).background(board).border(1.dp, line, RoundedCornerShape(10.dp))
            ) {
                // Width left for programmes after the station column, never below 120dp.
                val tracks = (maxWidth - stationWidth).coerceAtLeast(120.dp)
                // Fraction of the window already elapsed; e.g. start 14:00 and now 14:45 give
                // 45/150 = 0.3 of tracks. It is null when now falls outside the window.
                val marker = if (start <= now && now < end) tracks * ((now - start).toFloat() / WINDOW) else null

                Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // The date sits over the station column. Five equal-weight hour labels, one
                    // slot apart, line up with the track division.
                    Row(modifier = Modifier.fillMaxWidth().height(30.dp).background(heading), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        Text(dayFormat.format(Date(start)), modifier = Modifier.width(stationWidth), color = Color.White, fontSize = 12.sp, textAlign = TextAlign.Center)
                        repeat(5) { index ->
                            Text(hourFormat.format(Date(start + index * SLOT)), modifier = Modifier.weight(1f), color = Color.White, fontSize = 12.sp, textAlign = TextAlign.Center)
                        }
                    }

                    LazyColumn(state = rowsState, verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        // Rows are keyed by id, so the list keeps item identity when rows are
                        // reused.
                        items(rows, key = { it.id }) { row ->
                            ProgrammeRow(row, tracks, start, end, now, hourFormat) { selected = it }
                        }
                    }
                }

                // Drawn after the column inside the same box, so the line and label sit on top of
                // the rows, shifted past the station column.
                if (marker != null) {
                    Box(modifier = Modifier.offset(x = stationWidth + marker).width(1.dp).fillMaxHeight().background(gold))
                    // The label is shifted left about half its width to centre on the line, then
                    // clamped to stay between the station column and the right edge.
                    Text(
                        "AGORA",
                        modifier = Modifier.offset(
                            x = (stationWidth + marker - 19.dp).coerceIn(stationWidth, maxWidth - 44.dp)
                        ).background(gold, RoundedCornerShape(4.dp)).padding(horizontal = 4.dp, vertical = 1.dp),
                        color = Color(0xFF15120B),
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                // Shows the focused or clicked programme; otherwise the page number counted from
                // 1.
                val detail = selected?.let {
                    "${it.channel}  ·  ${hourFormat.format(Date(it.start))}–${hourFormat.format(Date(it.end))}  ${it.title}"
                } ?: "Página ${channelPage + 1}"
                Text(detail, modifier = Modifier.weight(1f), color = pale, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // Page changes keep the window and restart the load for the new page; focus goes to
                // "Agora" first, since these buttons leave the screen while the page loads.
                GuideAction("Canais anteriores", enabled = channelPage > 0) { firstButton.requestFocus(); channelPage-- }
                GuideAction("Mais canais", enabled = content?.hasNext == true) { firstButton.requestFocus(); channelPage++ }
            }
        }
    }
}

/**
 * Header and footer button with a fixed 34dp height. The positional colours are container,
 * content, focused container and focused content.
 */
@Composable
private fun GuideAction(label: String, enabled: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = modifier.height(34.dp),
        enabled = enabled,
        colors = ButtonDefaults.colors(heading, Color.White, gold, Color.Black),
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
    ) {
        // Kept on one line so narrow buttons do not grow taller.
        Text(label, fontSize = 12.sp, softWrap = false, maxLines = 1)
    }
}

/**
 * One channel row: a fixed-width station cell, then a track box where each programme button is
 * placed absolutely by time.
 */
@Composable
private fun ProgrammeRow(
    row: GuideRow,
    tracks: Dp,
    start: Long,
    end: Long,
    now: Long,
    hourFormat: SimpleDateFormat,
    onSelect: (EpgProgramme) -> Unit
) {
    Row(modifier = Modifier.fillMaxWidth().height(59.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Column(
            modifier = Modifier.width(stationWidth).fillMaxHeight().padding(end = 3.dp).background(heading, RoundedCornerShape(5.dp)).padding(4.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The logo is wrapped in a PlaylistChannel so ChannelLogo can draw it; without a logo
            // only the name shows.
            row.logo?.let { ChannelLogo(PlaylistChannel(row.name, "", logoUrl = it)) }
            Text(row.name, color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center)
        }

        Box(modifier = Modifier.width(tracks).fillMaxHeight().clip(RoundedCornerShape(4.dp)), contentAlignment = Alignment.TopStart) {
            row.programmes.forEach { programme ->
                val left = tracks * ((programme.start.coerceAtLeast(start) - start).toFloat() / WINDOW)
                val right = tracks * ((programme.end.coerceAtMost(end) - start).toFloat() / WINDOW)
                // The 2dp taken off leaves a gap between adjacent programmes; in the example above
                // the width is 238dp.
                val width = right - left - 2.dp
                // Programmes wholly outside the window come out with negative width and are
                // skipped, along with slivers under 5dp.
                if (width >= 5.dp) {
                    // The end is exclusive, so a programme stops being live the moment the next
                    // one starts.
                    val live = now in programme.start until programme.end
                    // Selecting on focus as well as on click lets D-pad movement update the detail
                    // line.
                    Button(
                        onClick = { onSelect(programme) },
                        modifier = Modifier.offset(x = left).width(width).fillMaxHeight().onFocusChanged { focus ->
                            if (focus.isFocused) onSelect(programme)
                        },
                        shape = ButtonDefaults.shape(RoundedCornerShape(4.dp)),
                        colors = ButtonDefaults.colors(
                            containerColor = if (live) gold else tile,
                            contentColor = if (live) Color(0xFF17130A) else Color.White,
                            focusedContainerColor = Color(0xFF3059AB),
                            focusedContentColor = Color.White
                        ),
                        contentPadding = PaddingValues(horizontal = if (width > 44.dp) 5.dp else 1.dp, vertical = 0.dp)
                    ) {
                        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            // The title gets two lines only above 58dp. The time range shows only
                            // above 74dp.
                            Text(programme.title, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = if (width > 58.dp) 2 else 1, overflow = TextOverflow.Ellipsis)
                            if (width > 74.dp) Text("${hourFormat.format(Date(programme.start))}–${hourFormat.format(Date(programme.end))}", fontSize = 10.sp, softWrap = false, maxLines = 1)
                        }
                    }
                }
            }
        }
    }
}
