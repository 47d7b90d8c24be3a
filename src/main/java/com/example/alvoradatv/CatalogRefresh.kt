/*
 * Loads favourites unconditionally, then applies the cached playlist summary and address only
 * while the catalogue revision is still zero, so a nonzero revision is never overwritten by cached
 * values.
 */
package com.example.alvoradatv

import androidx.compose.runtime.MutableState

/**
 * Loads the favourites and, while the catalogue has not been revised, the
 * saved playlist summary and its source address.
 */
internal suspend fun refreshCatalog(
  favorites: MutableState<List<PlaylistChannel>>,
  catalogRevisionState: MutableState<Int>,
  favoriteStore: FavoriteStore,
  cache: PlaylistCache,
  summaryState: MutableState<PlaylistSummary?>,
  playlistAddress: MutableState<String?>,
  catalogStatus: MutableState<String>,
) {
  favorites.value = readFavorites(favoriteStore)
  // A nonzero revision skips the cache read entirely.
  if (catalogRevisionState.value != 0) return
  try {
    val (saved, address) = loadPlaylistSummary(cache)
    // Re-check after the read: a revision made while it was in flight must not
    // be overwritten with older values.
    if (catalogRevisionState.value == 0) {
      summaryState.value = saved
      playlistAddress.value = address
    }
  } catch (error: PlaylistImportException) {
    // Import failures become the status text; a null message clears it.
    catalogStatus.value = error.message ?: ""
  }
}
