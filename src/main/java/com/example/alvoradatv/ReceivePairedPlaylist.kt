/*
 * Finishes a paired-device import with the pending activation key: it receives the playlist
 * through the pairing, stores any guide address and hands the summary to completeImport. With no
 * key it returns at once. After success or an IOException, the pending key is removed and
 * onActivationKeyChange(null) is called.
 */
package com.example.alvoradatv

import android.content.SharedPreferences
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun receivePairedPlaylist(
    pairing: DevicePairing,
    cache: PlaylistCache,
    preferences: SharedPreferences,
    activationKey: String?,
    onActivationKeyChange: (String?) -> Unit,
    onStatus: (String) -> Unit,
    onProgress: (Int?) -> Unit,
    onStage: (ImportStage) -> Unit,
    onEpgUrl: (String?) -> Unit,
    currentEpgRequest: () -> Int,
    onEpgRequest: (Int) -> Unit,
    completeImport: (PlaylistSummary, String) -> Unit
) {
        val key = activationKey ?: return
        try {
            // The first lambda switches progress to indeterminate and the stage to LOADING; the
            // trailing one forwards numeric progress.
            val received = pairing.receive(key, onStatus, cache, {
                onProgress(null)
                onStage(ImportStage.LOADING)
            }) { onProgress(it) }
            // The normalized guide address is saved under epg_url, and the request counter is
            // raised by one (3 becomes 4).
            received.epgUrl?.let { epgUrl ->
                val normalizedUrl = guideAddress(epgUrl)
                preferences.edit().putString("epg_url", normalizedUrl).apply()
                onEpgUrl(normalizedUrl)
                onEpgRequest(currentEpgRequest() + 1)
            }
            completeImport(received.summary, received.sourceAddress)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: IOException) {
            // A PlaylistImportException shows its own message; any other IOException gets a
            // generic message.
            onStatus(
                (exception as? PlaylistImportException)?.message
                    ?: "Não foi possível importar a lista. Verifique a conexão."
            )
            onStage(ImportStage.ERROR)
        }
        // The pending key is dropped whether the import succeeded or failed.
        preferences.edit().remove("pending_key").apply()
    onActivationKeyChange(null)
}
