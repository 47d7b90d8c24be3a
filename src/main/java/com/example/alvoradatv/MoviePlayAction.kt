/*
 * Click handler for a movie tile that starts playback of that movie.
 */
package com.example.alvoradatv

import androidx.compose.runtime.MutableState

private class MoviePlayAction(
    private val index: Int,
    private val onPlay: (PlaylistChannel) -> Unit,
    private val movie: PlaylistChannel,
    private val returnIndexState: MutableState<Int>
) : Function0<Unit> {
    /**
     * The tile's index is stored before playback starts so that ReturnFocusRoutine can later
     * scroll back to this tile.
     */
    override fun invoke() {
        returnIndexState.value = index
        onPlay(movie)
    }
}
