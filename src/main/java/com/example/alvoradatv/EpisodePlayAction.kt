/*
 * Binds one episode channel to a play callback, so invoking it plays that episode.
 */
package com.example.alvoradatv

class EpisodePlayAction(
    private val onPlay: (PlaylistChannel) -> Unit,
    private val episode: PlaylistChannel,
) : () -> Unit {
    override fun invoke() {
        onPlay(episode)
    }
}
