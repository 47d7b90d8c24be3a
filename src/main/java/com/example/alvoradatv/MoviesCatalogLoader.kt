/*
 * Suspending loader that fetches one page of the movie catalog from the playlist cache.
 */
package com.example.alvoradatv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class MoviesCatalogLoader(
    private val cache: PlaylistCache,
    private val groupState: MutableState<String>,
    private val queryState: MutableState<String>,
    private val pageState: MutableState<Int>
) : suspend (CoroutineScope) -> CatalogPage {
    /**
     * Group, query and page are read from their states each time this runs, not when the loader is
     * built, so every load uses the latest selection.
     */
    override suspend fun invoke(scope: CoroutineScope): CatalogPage {
        return cache.catalogPage(
            ChannelKind.MOVIES,
            groupState.value,
            queryState.value,
            pageState.value
        )
    }
}
