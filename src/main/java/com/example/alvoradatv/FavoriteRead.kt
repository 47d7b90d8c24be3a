package com.example.alvoradatv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the persisted favourites on the IO dispatcher.
 */
internal suspend fun readFavorites(favoriteStore: FavoriteStore): List<PlaylistChannel> =
  withContext(Dispatchers.IO) { favoriteStore.read() }
