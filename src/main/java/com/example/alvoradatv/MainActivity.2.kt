package com.example.alvoradatv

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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Button
import androidx.tv.material3.Text

private const val DEFAULT_EPG_URL = ""
internal val night = Color(0xFF071526)
private val frost = Color(0xFFB8CBE2)
internal val gold = Color(0xFFFFC768)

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
    val lastPage = (total - 1).coerceAtLeast(0) / 50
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
                Text("Página ${page + 1}${lastPage + 1}", color = frost, fontSize = 16.sp)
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
