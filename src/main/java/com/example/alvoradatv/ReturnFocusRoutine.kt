/*
 * Restores focus to the last played tile: it scrolls the grid to the stored index, waits one
 * frame, then requests focus.
 */
package com.example.alvoradatv

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

private class ReturnFocusRoutine(
    private val items: List<PlaylistChannel>,
    private val grid: LazyGridState,
    private val returnFocus: FocusRequester,
    private val returnIndexState: MutableState<Int>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val returnIndex = returnIndexState.value
        // An index of -1, or one past the current list (such as 30 in a 24-item page), is skipped,
        // so a stale index never scrolls or moves focus.
        if (returnIndex >= 0 && returnIndex < items.size) {
            grid.scrollToItem(returnIndex)
            // Waiting one frame lets the scrolled-to item compose before focus is requested.
            withFrameNanos { }
            returnFocus.requestFocus()
        }
    }
}
