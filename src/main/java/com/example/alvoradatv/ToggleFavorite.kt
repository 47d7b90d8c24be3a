/*
 * Adds the playing channel to favorites or removes it, saves the new list, and shows it only after
 * the save succeeds.
 */
package com.example.alvoradatv

import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun toggleFavorite(
    isFavorite: Boolean,
    playing: PlaylistChannel,
    activity: MainActivity,
    favorites: MutableState<List<PlaylistChannel>>,
    favoriteStore: FavoriteStore,
    favoriteBusy: MutableState<Boolean>
) {
    try {
        val currentFavorites = favorites.value
        val updatedFavorites = if (isFavorite) {
            // Removal matches by url, so every entry with the playing channel's url is dropped.
            currentFavorites.filterNot { it.url == playing.url }
        } else {
            // Adding appends the channel to the end of the list.
            currentFavorites + playing
        }
        try {
            // The write runs on the IO dispatcher; on IOException favorites keeps its old list and
            // a toast is shown instead.
            withContext(Dispatchers.IO) { favoriteStore.write(updatedFavorites) }
            favorites.value = updatedFavorites
        } catch (_: IOException) {
            Toast.makeText(activity, "Não foi possível salvar o favorito.", Toast.LENGTH_SHORT).show()
        }
    } finally {
        // Runs in finally, so the busy flag also clears when the write fails or the coroutine is
        // cancelled.
        favoriteBusy.value = false
    }
}
