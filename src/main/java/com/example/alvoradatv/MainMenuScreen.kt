/*
 * Builds the TV main menu: a left rail with a live clock, one button per TvSection and a Settings
 * entry, drawn over either a home wallpaper or the caller's section content. MainMenuScreen
 * derives every size from the available width and height, then passes labels, icons, state and
 * focus to MenuEntry and the sizing flags to MenuClock. One FocusRequester goes to the current
 * section's entry when ready, otherwise to Settings. A LaunchedEffect requests that focus after
 * composition each time ready or the section changes. The private colors at the end are shared by
 * all the composables here.
 */
package com.example.alvoradatv

import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.delay

/**
 * When ready is false, every section entry is disabled and Settings is the only entry that can be
 * clicked or focused.
 */
@Composable
fun MainMenuScreen(
    ready: Boolean,
    pairingActive: Boolean,
    error: String,
    onSection: (TvSection) -> Unit,
    onSettings: () -> Unit,
    currentSection: TvSection? = TvSection.HOME,
    sectionContent: (@Composable () -> Unit)? = null,
    // Se verdadeiro, a rail pede foco ao abrir e ao trocar de seção.
    focusMenuOnEntry: Boolean = true
) {
    // Shared by the section loop and the Settings entry, and requested by the LaunchedEffect at
    // the end, which runs after composition, when the requester is attached.
    val primaryFocus = remember { FocusRequester() }
    BoxWithConstraints(Modifier.fillMaxSize().background(MenuNight)) {
        // The rail takes 23.5% of the width, clamped; for example 960dp gives 225.6dp, 1920dp
        // gives 451dp clamped to 330dp, and 600dp gives 141dp raised to 158dp.
        val railWidth = (maxWidth * 0.235f).coerceIn(158.dp, 330.dp)
        // Below 600dp of height, padding, spacing, entry heights and clock text all shrink.
        val compactHeight = maxHeight < 600.dp
        val outerPadding = if (compactHeight) 16.dp else 22.dp
        val shape = RoundedCornerShape(22.dp)
        // Fundo da tela inicial, à direita da rail.
        if (sectionContent == null) {
            // The wallpaper starts at 82% of the rail width, so its left edge slides under the
            // rail, and the gradient below blends that overlap into the background.
            Image(
                painterResource(R.drawable.alvorada_home_wallpaper), "Alvorada TV",
                Modifier.fillMaxSize().padding(start = railWidth * 0.82f),
                contentScale = ContentScale.Crop
            )
            // Escurece a área da rail, esmaecendo até ficar transparente.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(
                        Brush.horizontalGradient(
                            0f to MenuNight,
                            0.23f to MenuNight.copy(alpha = 0.85f),
                            0.43f to Color.Transparent
                        )
                    )
            )
        }
        // The padding is applied twice: the outer one, before the clip, keeps the rail off the
        // screen edges, and the inner one, after the border, insets the entries. verticalScroll
        // keeps every entry reachable on short screens.
        Column(
            Modifier
                .padding(outerPadding)
                .width(railWidth)
                .fillMaxHeight()
                .clip(shape)
                .background(MenuNight.copy(alpha = 0.84f))
                .border(1.dp, MenuBorder, shape)
                .verticalScroll(rememberScrollState())
                .padding(outerPadding),
            verticalArrangement = Arrangement.spacedBy(if (compactHeight) 4.dp else 7.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The narrow flag holds for small rails; for example an 800dp-wide screen gives a
            // 188dp rail, which is under 210dp.
            MenuClock(compactHeight, railWidth < 210.dp)
            // Entries follow the declaration order of TvSection.
            TvSection.entries.forEach { section ->
                // Selection needs ready, so nothing is highlighted before the list is loaded, even
                // when currentSection matches.
                val selected = ready && section == currentSection
                MenuEntry(
                    label = when (section) {
                        // Only the guide gets a label of its own here; every other section shows
                        // its label.
                        TvSection.GUIDE -> "Guias"
                        else -> section.label
                    },
                    icon = menuIcon(section),
                    enabled = ready,
                    selected = selected,
                    compact = compactHeight,
                    modifier = if (selected) {
                        // Only the current section's entry carries the focus requester. When ready
                        // is false no section entry gets it, because disabled buttons cannot take
                        // focus.
                        Modifier.focusRequester(primaryFocus)
                    } else {
                        Modifier
                    }
                ) { onSection(section) }
            }
            // A 1dp divider separates the sections from Settings.
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 4.dp)
                    .height(1.dp)
                    .background(MenuBorder)
            )
            // Settings is always enabled, so it can be reached before the list exists, and it
            // takes the focus requester exactly when no section entry holds it.
            MenuEntry(
                label = "Ajustes",
                icon = R.drawable.alvorada_ic_settings,
                enabled = true,
                selected = false,
                compact = compactHeight,
                modifier = if (!ready || currentSection == null) Modifier.focusRequester(primaryFocus) else Modifier,
                onClick = onSettings
            )
        }
        // The content starts after the rail plus its outer padding on both sides; for example
        // 225.6dp + 2 × 22dp = 269.6dp from the left.
        if (sectionContent != null) {
            Box(
                Modifier
                    .fillMaxSize()
                    .padding(
                        start = railWidth + outerPadding * 2,
                        top = outerPadding,
                        end = outerPadding,
                        bottom = outerPadding
                    ),
                contentAlignment = Alignment.TopStart
            ) {
                sectionContent()
            }
        }
        else if (!ready) {
            // Message priority: the error text first, then the pairing hint, else the default
            // instruction. It uses the same left inset as the section content.
            Text(
                if (error.isNotEmpty()) error
                else if (pairingActive) "Acompanhe o envio e o carregamento em Ajustes."
                else "Abra Ajustes para enviar a lista.",
                Modifier
                    .align(Alignment.BottomStart)
                    .padding(
                        start = railWidth + outerPadding * 2,
                        end = outerPadding,
                        bottom = outerPadding * 2
                    )
                    .widthIn(max = 500.dp)
                    .background(MenuNight.copy(alpha = 0.9f), RoundedCornerShape(8.dp))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                color = MenuText,
                fontSize = 15.sp
            )
        }
        // This re-runs only when ready or currentSection changes. focusMenuOnEntry is read inside, so
        // changing just that flag does not request focus again. It sits inside BoxWithConstraints,
        // whose content is composed during layout, so the requester is attached when it runs.
        LaunchedEffect(ready, currentSection) {
            if (focusMenuOnEntry) primaryFocus.requestFocus()
        }
    }
}

@Composable
private fun MenuClock(compact: Boolean, narrow: Boolean) {
    // Holds the displayed instant, updated by the loop below, so each update recomposes the clock
    // texts.
    var now by remember { mutableStateOf(Date()) }
    LaunchedEffect(Unit) {
        while (true) {
            // For example, if start ends in 347 ms, the delay is 653 ms, and the next tick lands
            // on the whole second.
            val start = System.currentTimeMillis()
            now = Date(start)
            // Dorme até a próxima virada de segundo real: o relógio sempre mostra
            // segundos inteiros.
            delay(1000L - start % 1000L)
        }
    }
    // Brazilian Portuguese is used for the weekday names.
    val locale = remember { Locale("pt", "BR") }
    // The default zone is read on every recomposition, and the formatters below are rebuilt only
    // when the remember key sees a zone that is not equal to the previous one.
    val timeZone = TimeZone.getDefault()
    val formatters = remember(timeZone, locale) {
        // The pattern order is fixed because the destructuring below takes time, seconds, weekday
        // and date by position.
        listOf("HH:mm", ":ss", "EEEE", "dd/MM/yyyy").map {
            SimpleDateFormat(it, locale).apply { this.timeZone = timeZone }
        }
    }
    val (time, seconds, weekday, date) = formatters.map { it.format(now) }
    // Only the first letter is capitalised, for example "segunda-feira" becomes "Segunda-feira".
    val weekdayLabel = weekday.replaceFirstChar { it.titlecase(locale) }
    val shape = RoundedCornerShape(15.dp)
    Column(
        Modifier
            .fillMaxWidth()
            .padding(bottom = if (compact) 4.dp else 10.dp)
            .background(
                Brush.linearGradient(listOf(Color(0xFF27324E), Color(0xFF141F3C))),
                shape
            )
            .border(1.dp, MenuBorder, shape)
            .padding(if (narrow) 8.dp else 12.dp),
        verticalArrangement = Arrangement.spacedBy(if (compact) 0.dp else 3.dp)
    ) {
        // Bottom alignment sits the small seconds at the foot of the large hour and minute.
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            // lineHeight equals fontSize so the large digits add no extra vertical space to the
            // card.
            Text(
                time, color = Color.White,
                fontSize = if (narrow) 26.sp else if (compact) 34.sp else 43.sp,
                fontWeight = FontWeight.Bold, lineHeight = if (narrow) 26.sp else if (compact) 34.sp else 43.sp,
                softWrap = false, maxLines = 1
            )
            Text(
                seconds, color = Color.White,
                fontSize = if (narrow) 11.sp else 15.sp, fontWeight = FontWeight.SemiBold,
                softWrap = false, maxLines = 1
            )
        }
        Text(weekdayLabel, color = MenuText, fontSize = 13.sp)
        Text(
            date, color = Color.White,
            fontSize = if (compact) 15.sp else 18.sp, fontWeight = FontWeight.Bold
        )
    }
}

/**
 * This is one rail button. It uses the TV Material colors for container and text, and draws its
 * own badge for the icon.
 */
@Composable
private fun MenuEntry(
    label: String,
    icon: Int,
    enabled: Boolean,
    selected: Boolean,
    compact: Boolean,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // Focus is tracked here because the badge and icon tint below are not covered by the Button
    // colors and must follow the focus state themselves.
    var focused by remember { mutableStateOf(false) }
    // An entry counts as highlighted when it is selected or has D-pad focus, and the badge and
    // icon follow that.
    val highlighted = selected || focused
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .height(if (compact) 38.dp else 48.dp)
            .onFocusChanged { focused = it.isFocused },
        enabled = enabled,
        shape = ButtonDefaults.shape(shape = RoundedCornerShape(12.dp)),
        colors = ButtonDefaults.colors(
            containerColor = if (selected) Color(0xFF1946A8) else Color.Transparent,
            contentColor = if (selected) Color.White else MenuText,
            // Com foco pelo D-pad, o fundo fica azul e o texto branco.
            focusedContainerColor = Color(0xFF2858CF),
            focusedContentColor = Color.White,
            disabledContainerColor = Color.Transparent,
            disabledContentColor = Color(0xFF8290AE)
        ),
        contentPadding = PaddingValues(horizontal = 6.dp)
    ) {
        // The badge turns gold when highlighted and dark blue otherwise.
        Box(
            Modifier
                .size(if (compact) 27.dp else 34.dp)
                .background(if (highlighted) MenuGold else Color(0xFF1B2A49), RoundedCornerShape(9.dp)),
            contentAlignment = Alignment.Center
        ) {
            // The tint is dark on the gold badge, light when enabled, and the same gray as
            // disabledContentColor when disabled.
            Image(
                painterResource(icon),
                contentDescription = null,
                modifier = Modifier.size(if (compact) 16.dp else 20.dp),
                colorFilter = ColorFilter.tint(
                    if (highlighted) MenuNight
                    else if (enabled) MenuText
                    else Color(0xFF8290AE)
                )
            )
        }
        // The label has no color of its own; it takes the Button's content color for its current
        // state.
        Text(
            label,
            Modifier.padding(start = 10.dp),
            // Cor herdada do estado do botão.
            color = Color.Unspecified,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            softWrap = false,
            maxLines = 1
        )
    }
}

/**
 * The when covers every TvSection constant with no else branch, so adding a constant fails to
 * compile until it gets an icon here.
 */
private fun menuIcon(section: TvSection): Int = when (section) {
    TvSection.HOME -> R.drawable.alvorada_ic_home
    TvSection.LIVE -> R.drawable.alvorada_ic_tv
    TvSection.MOVIES -> R.drawable.alvorada_ic_movies
    TvSection.SERIES -> R.drawable.alvorada_ic_series
    TvSection.GUIDE -> R.drawable.alvorada_ic_guide
    TvSection.FAVORITES -> R.drawable.alvorada_ic_favorites
}

/**
 * This palette is shared by the rail, the clock and the entries.
 */
private val MenuNight = Color(0xFF091531)
private val MenuText = Color(0xFFD1DDF6)
private val MenuGold = Color(0xFFFFAE42)
private val MenuBorder = Color(0xFF2D3A59)
