/*
 * Suspending loader that, when run in a coroutine, returns the playlist cache's groups of kind
 * MOVIES.
 */
package com.example.alvoradatv

import kotlinx.coroutines.CoroutineScope

class MoviesGroupsLoader(
    private val cache: PlaylistCache
) : suspend (CoroutineScope) -> List<ChannelGroup> {
    override suspend fun invoke(scope: CoroutineScope): List<ChannelGroup> {
        return cache.groups(ChannelKind.MOVIES)
    }
}
