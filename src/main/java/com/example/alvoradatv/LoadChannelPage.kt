/*
 * Loads one 50-item page of channels for a section and reports the total and that page's channels
 * through callbacks. Favorites are paged in memory from the given list, while other sections are
 * fetched from the playlist cache on the IO dispatcher. Import failures go to onError instead of
 * propagating.
 */
package com.example.alvoradatv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadChannelPage(
    section: TvSection,
    favorites: List<PlaylistChannel>,
    cache: PlaylistCache,
    page: Int,
    onTotal: (Int) -> Unit,
    onChannels: (List<PlaylistChannel>) -> Unit,
    onError: (String) -> Unit,
    onPageClamp: (Int) -> Unit
) {
                if (section == TvSection.FAVORITES) {
                    onTotal(favorites.size)
                    var currentPage = page
                    // Step back one page when the current one has run past the end.
                    if (currentPage * CHANNEL_PAGE_SIZE >= favorites.size && currentPage > 0) {
                        currentPage -= 1
                        onPageClamp(currentPage)
                    }
                    // With 100 favorites and page 2, 100 >= 100 so the page becomes 1 and items 50
                    // to 99 are shown; only one step back is taken.
                    onChannels(favorites.drop(currentPage * CHANNEL_PAGE_SIZE).take(CHANNEL_PAGE_SIZE))
                } else {
                    // Returns with no callback when the section has no kind.
                    val kind = section.kind ?: return
                    try {
                        val (total, channels) = withContext(Dispatchers.IO) {
                            loadPageSlice(cache, kind, page)
                        }
                        onTotal(total)
                        onChannels(channels)
                    } catch (importException: PlaylistImportException) {
                        onError(importException.message.orEmpty())
                    }
                }
}
