/*
 * Runs the guide store's refresh off the main thread on the IO dispatcher.
 */
package com.example.alvoradatv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/** Refreshes the guide on the IO dispatcher, checking for cancellation while it runs. */
internal suspend fun loadEpgOnIo(epgStore: EpgStore, address: String) {
  withContext(Dispatchers.IO) {
    // The lambda throws CancellationException once this coroutine is cancelled.
    epgStore.refresh(address) { ensureActive() }
  }
}
