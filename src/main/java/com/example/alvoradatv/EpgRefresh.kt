/*
 * Drives a guide refresh through three Compose states: readiness drops to false, a loading status
 * shows, and success restores readiness with an empty status.
 */
package com.example.alvoradatv

import androidx.compose.runtime.MutableState
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Downloads and parses the guide address the user has saved.
 */
internal suspend fun refreshEpg(
  epgReady: MutableState<Boolean>,
  epgUrl: MutableState<String>,
  epgStatus: MutableState<String>,
  epgStore: EpgStore,
) {
  epgReady.value = false
  val address = epgUrl.value
  epgStatus.value = "Carregando programação…"
  try {
    loadEpgOnIo(epgStore, address)
    epgReady.value = true
    epgStatus.value = ""
  } catch (error: CancellationException) {
    // Rethrown so cancellation still propagates instead of falling into the generic Exception
    // handler below.
    throw error
  } catch (error: IOException) {
    // Only the guide's own HTTP and format messages are shown as they are.
    epgStatus.value =
      error.message?.takeIf {
        it.startsWith("Servidor do guia retornou HTTP ") || it.startsWith("O endereço do guia precisa entregar")
      } ?: "Não foi possível baixar o guia. Confira a URL XMLTV."
  } catch (_: Exception) {
    // Any other failure leaves readiness false with a generic message.
    epgStatus.value = "Não foi possível ler o guia. Confira se a URL entrega XMLTV."
  }
}
