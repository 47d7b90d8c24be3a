package com.example.alvoradatv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the playlist summary and its source address together on the IO
 * dispatcher.
 */
internal suspend fun loadPlaylistSummary(cache: PlaylistCache): Pair<PlaylistSummary?, String?> =
  withContext(Dispatchers.IO) { cache.summary() to cache.sourceAddress() }
