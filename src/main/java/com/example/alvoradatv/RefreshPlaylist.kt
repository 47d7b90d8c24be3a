/*
 * Re-imports the playlist from its saved address into the cache and passes the summary to
 * completeImport. A null address returns without calling onRefreshDone. Otherwise onRefreshDone
 * runs in finally after success, an IOException or cancellation.
 */
package com.example.alvoradatv

import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun refreshPlaylist(
    cache: PlaylistCache,
    refreshAddress: String?,
    onProgress: (Int?) -> Unit,
    completeImport: (PlaylistSummary, String) -> Unit,
    onStatus: (String) -> Unit,
    onStage: (ImportStage) -> Unit,
    onRefreshDone: () -> Unit
) {
        val address = refreshAddress ?: return
        try {
            val summary = cache.importFrom(address) { onProgress(it) }
            completeImport(summary, address)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: IOException) {
            onStatus(
                (exception as? PlaylistImportException)?.message
                    ?: "Não foi possível atualizar a lista. Verifique a conexão."
            )
            onStage(ImportStage.ERROR)
        } finally {
            onRefreshDone()
        }
}
