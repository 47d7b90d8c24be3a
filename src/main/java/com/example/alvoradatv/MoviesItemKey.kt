/*
 * Adapts an item-based key selector to the index-based form by looking up the item first.
 */
package com.example.alvoradatv

private class MoviesItemKey(
    private val keySelector: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any {
        return keySelector(items[index])
    }
}
