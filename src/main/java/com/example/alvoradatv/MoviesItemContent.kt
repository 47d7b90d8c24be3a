/*
 * Renders one category entry of a lazy list and wires its click to a group change. Content shows
 * the group's name and marks the entry as selected when that name matches the current group. The
 * click handler is remembered against the states and the group, so recomposition reuses the same
 * handler. A click passes the group name and all the shared states to changeGroup.
 */
package com.example.alvoradatv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class MoviesItemContent(
    private val items: List<Any?>,
    private val groupState: MutableState<String>,
    private val pageState: MutableState<Int>,
    private val returnIndexState: MutableState<Int>,
    private val focusedMovieState: MutableState<PlaylistChannel?>,
    private val resultState: MutableState<CatalogPage?>
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Every item must be a ChannelGroup; any other type throws ClassCastException here.
        val group: ChannelGroup = items[index] as ChannelGroup
        // An empty name only changes the label; selection and changeGroup still use the empty name
        // itself.
        val groupTitle = if (group.name.isEmpty()) "Sem categoria" else group.name
        MovieAction(
            label = groupTitle,
            selected = groupState.value == group.name,
            onClick = remember(groupState, pageState, returnIndexState, group) {
                MovieGroupSelectAction(
                    group,
                    groupState,
                    pageState,
                    returnIndexState,
                    focusedMovieState,
                    resultState
                )
            }
        )
    }

    /**
     * Lets the class be called like a lazy item content lambda, taking the item scope and an
     * index.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        scope.Content(index)
    }
}

private class MovieGroupSelectAction(
    private val item: ChannelGroup,
    private val groupState: MutableState<String>,
    private val pageState: MutableState<Int>,
    private val returnIndexState: MutableState<Int>,
    private val focusedMovieState: MutableState<PlaylistChannel?>,
    private val resultState: MutableState<CatalogPage?>
) : Function0<Unit> {
    override fun invoke() {
        changeGroup(groupState, pageState, returnIndexState, focusedMovieState, resultState, item.name)
    }
}

/**
 * MoviesScreen's changeGroup over the shared states: picking the category already shown on its
 * first page does nothing; otherwise it resets the page, return position, focus and result.
 */
private fun changeGroup(
    groupState: MutableState<String>,
    pageState: MutableState<Int>,
    returnIndexState: MutableState<Int>,
    focusedMovieState: MutableState<PlaylistChannel?>,
    resultState: MutableState<CatalogPage?>,
    value: String
) {
    if (groupState.value == value && pageState.value == 0) return
    groupState.value = value
    pageState.value = 0
    returnIndexState.value = -1
    focusedMovieState.value = null
    resultState.value = null
}
