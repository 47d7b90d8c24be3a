/*
 * Focus callback for one movie tile that records that movie as the focused one.
 */
package com.example.alvoradatv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

private class MovieFocusListener(
    private val movie: PlaylistChannel,
    private val focusedMovieState: MutableState<PlaylistChannel?>
) : Function1<FocusState, Unit> {
    /**
     * Only gaining focus writes the state; losing focus leaves the last focused movie in place.
     */
    override fun invoke(state: FocusState) {
        if (state.isFocused) {
            focusedMovieState.value = movie
        }
    }
}
