/*
 * Wraps a cache and series entry as a suspend function that yields the entry's season numbers from
 * the cache.
 */
package com.example.alvoradatv

import kotlinx.coroutines.CoroutineScope

class SeriesSeasonsLoader(
    private val cache: PlaylistCache,
    private val entry: SeriesEntry,
) : suspend (CoroutineScope) -> List<Int> {
    override suspend operator fun invoke(scope: CoroutineScope): List<Int> = cache.seriesSeasons(entry)
}
