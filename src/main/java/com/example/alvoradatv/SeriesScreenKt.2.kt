/*
 * Browsing logic for the series screen, built from handlers for a search box and for clearing a
 * category, a lazy list of group buttons, and a panel with a card grid and pager. All of them read
 * and write the caller's MutableState holders through small accessor functions. Every change to
 * the query, the category or the page also sets the page to 0, or to the new page, and passes the
 * selection, season, listing and details states to resetSelection. The panel then draws whatever
 * listing and error state is present.
 */
package com.example.alvoradatv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text

/**
 * Used for the panel heading, the status messages and the page label.
 */
private val seriesText = Color(0xFFD2E1F6)

private fun onSearchChanged(
    queryState: MutableState<String>,
    categoryState: MutableState<String?>,
    pageState: MutableState<Int>,
    selectedKeyState: MutableState<Any?>,
    selectedGroupState: MutableState<Any?>,
    chosenSeasonState: MutableState<Any?>,
    listingState: MutableState<SeriesPage?>,
    enterDetailsState: MutableState<Any?>,
    restoreDetailsState: MutableState<Any?>,
    input: String,
) {
    // Input is cut to 100 characters before the comparison. If a 120-character input truncates to
    // the query already stored, nothing is reset.
    val term = input.take(100)
    // Acts only on a real change, so repeated callbacks with the same text keep the current page
    // and selection.
    if (term != query(queryState)) {
        // A new search drops any category filter and starts again from the first page.
        setQuery(queryState, term); setCategory(categoryState, null); setPage(pageState, 0)
        resetSelection(selectedKeyState, selectedGroupState, chosenSeasonState, listingState, enterDetailsState, restoreDetailsState)
    }
}

/**
 * Clears the category and returns to page 0, which also applies when no category is set but a
 * later page is showing.
 */
private fun onCategoryCleared(
    categoryState: MutableState<String?>,
    pageState: MutableState<Int>,
    selectedKeyState: MutableState<Any?>,
    selectedGroupState: MutableState<Any?>,
    chosenSeasonState: MutableState<Any?>,
    listingState: MutableState<SeriesPage?>,
    enterDetailsState: MutableState<Any?>,
    restoreDetailsState: MutableState<Any?>,
) {
    // Does nothing when there is no category and the page is already 0, so selection state is not
    // reset without need.
    if (category(categoryState) != null || 0 != page(pageState)) {
        setCategory(categoryState, null); setPage(pageState, 0)
        resetSelection(selectedKeyState, selectedGroupState, chosenSeasonState, listingState, enterDetailsState, restoreDetailsState)
    }
}

/**
 * Adds one button per group to a lazy list. Clicking a button toggles that group as the category
 * filter.
 */
private fun LazyListScope.groupList(
    groupsState: MutableState<List<ChannelGroup>>,
    categoryState: MutableState<String?>,
    pageState: MutableState<Int>,
    selectedKeyState: MutableState<Any?>,
    selectedGroupState: MutableState<Any?>,
    chosenSeasonState: MutableState<Any?>,
    restoreDetailsState: MutableState<Any?>,
    listingState: MutableState<SeriesPage?>,
    enterDetailsState: MutableState<Any?>,
) {
    val groupValues = groups(groupsState)
    // Group names serve as lazy-list keys, so they must be unique among the items.
    items(groupValues, key = { it.name }) { group ->
        val title = group.rawTitle.cleanUpdateText()
        // The stored category is set from this same cleaned title, so both sides of the comparison
        // use the cleaned form.
        val selected = title == category(categoryState)

        // A click on the selected group sets the category to null, which clears the filter. A
        // click on any other group selects it. Either way the page goes back to 0 and the
        // selection is reset.
        Button(
            onClick = {
                val nextTitle = if (selected) null else title
                setCategory(categoryState, nextTitle)
                setPage(pageState, 0)
                resetSelection(
                    selectedKeyState,
                    selectedGroupState,
                    chosenSeasonState,
                    listingState,
                    enterDetailsState,
                    restoreDetailsState,
                )
            },
            modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
            colors = ButtonDefaults.colors(
                containerColor = if (selected) NordicPurple else NordicPanel,
                contentColor = NordicWhite,
                focusedContainerColor = NordicFocus,
                focusedContentColor = NordicWhite,
            ),
            shape = ButtonDefaults.shape(ListItemTvShape),
        ) {
            // A blank title shows a fallback label, but the blank string is still what gets stored
            // as the category. The panel heading then shows it as "Sem categoria".
            Text(
                text = title.ifBlank { "Sem grupo" },
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(horizontal = 4.dp),
            )
        }
    }
}

/**
 * Declared on ColumnScope so the grid can take the remaining height through weight. The compact
 * flag changes only the heading size.
 */
@Composable
private fun ColumnScope.moviePanel(
    compact: Boolean,
    selectedKeyState: MutableState<Any?>,
    selectedGroupState: MutableState<Any?>,
    chosenSeasonState: MutableState<Any?>,
    restoreDetailsState: MutableState<Any?>,
    artworkState: MutableState<Any?>,
    selected: SeriesEntry?,
    categoryState: MutableState<String?>,
    listingState: MutableState<SeriesPage?>,
    errorState: MutableState<String>,
    queryState: MutableState<String>,
    pageState: MutableState<Int>,
    enterDetailsState: MutableState<Any?>,
) {
    // A null category shows the generic "Séries" heading, while a blank one shows "Sem categoria".
    Text(
        text = category(categoryState)?.ifBlank { "Sem categoria" } ?: "Séries",
        color = seriesText,
        fontSize = if (compact) 15.sp else 18.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )

    // A missing listing is treated as no cards.
    val cards = listing(listingState)?.items ?: emptyList()

    if (cards.isEmpty()) {
        Text(
            text = error(errorState).ifBlank {
                // An error message takes priority. Without one, a null listing means loading is
                // still in progress, and an empty non-null listing means there are no results.
                if (listing(listingState) == null) {
                    "Carregando séries…"
                } else {
                    "Nenhuma série encontrada."
                }
            },
            color = seriesText,
            fontSize = 13.sp,
        )
    } else {
        // Keying on category, query and page recreates the grid whenever any of them changes, so
        // it starts again with fresh scroll state.
        key(category(categoryState), query(queryState), page(pageState)) {
            LazyVerticalGrid(
                columns = GridCells.Fixed(4),
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(7.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Card paths are the item keys and are also matched against the selected series
                // and the restore value. Focus is requested only for the selected card while
                // artworkState is null.
                items(items = cards, key = { it.path }) { series ->
                    GridSeriesCard(series = series, selected = series.path == selected?.path, restore = series.path == restoreDetailsState.value, requestFocus = series.path == selected?.path && artworkState.value == null, onOpen = { enterDetails(series, selectedKeyState, selectedGroupState, chosenSeasonState, restoreDetailsState, artworkState) }, onFocus = { selectSeries(series, selectedKeyState, selectedGroupState, chosenSeasonState, enterDetailsState, restoreDetailsState) })
                }
            }
        }

        // 50 series per page; zero-based index of the last page
        val totalPages = ((listing(listingState)?.total ?: 1) - 1) / 50

        // The pager appears only when there is more than one page. For example, a total of 120
        // gives (119)/50 = 2, so pages 0 to 2. A total of 50, a null listing (treated as 1) or a
        // total of 0 (-1/50 truncates to 0) all give 0 and hide the pager.
        if (totalPages > 0) {
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
                // Disabled on the first page.
                Button(
                    onClick = {
                        onPreviousPage(
                            pageState,
                            selectedKeyState,
                            selectedGroupState,
                            chosenSeasonState,
                            listingState,
                            enterDetailsState,
                            restoreDetailsState,
                        )
                    },
                    enabled = page(pageState) > 0,
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(horizontal = 3.dp, vertical = 0.dp),
                ) {
                    Text(text = "Anterior", maxLines = 1, overflow = TextOverflow.Ellipsis)
                }

                // Disabled once the page reaches the last index computed above.
                Button(
                    onClick = {
                        onNextPage(
                            pageState,
                            selectedKeyState,
                            selectedGroupState,
                            chosenSeasonState,
                            listingState,
                            enterDetailsState,
                            restoreDetailsState,
                        )
                    },
                    enabled = page(pageState) < totalPages,
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(horizontal = 3.dp, vertical = 0.dp),
                ) {
                    Text(text = "Próximo", maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            // Shows one-based numbers. Page index 1 with a total of 120 reads "Página 2 de 3".
            Text(
                text = "Página ${page(pageState) + 1} de ${totalPages + 1}",
                color = seriesText,
                fontSize = 11.sp
            )
        }
    }
}
