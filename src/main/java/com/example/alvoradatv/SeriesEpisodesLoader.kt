/*
 * Wraps the cache's episode lookup for one series entry, a season and a page number as a suspend
 * function returning episodes paired with a flag.
 */
package com.example.alvoradatv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class SeriesEpisodesLoader(
    private val cache: PlaylistCache,
    private val entry: SeriesEntry,
    private val season: Int,
    private val pageState: MutableState<Int>,
) : suspend (CoroutineScope) -> Pair<List<SeriesEpisode>, Boolean> {
    /**
     * The page is read from pageState on each call, so a page change after construction is used by
     * the next invocation.
     */
    override suspend operator fun invoke(scope: CoroutineScope): Pair<List<SeriesEpisode>, Boolean> =
        cache.seriesEpisodes(
            entry,
            season,
            pageState.value,
        )
}
