/*
 * Adapts an item-aware span function to the grid's index-based span callback: it looks up the item
 * at the index, forwards the scope, index and item, and returns the resulting span.
 */
package com.example.alvoradatv

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class MoviesIndexedItemSpan(
    private val span: Function3<LazyGridItemSpanScope, Int, Any?, GridItemSpan>,
    private val items: List<Any?>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(scope, index, items[index])
    }
}
