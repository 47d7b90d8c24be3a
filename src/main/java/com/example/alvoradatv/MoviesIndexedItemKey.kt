/*
 * Index-based key lookup that passes both the index and its item to a two-argument key selector.
 */
package com.example.alvoradatv

private class MoviesIndexedItemKey(
    private val keySelector: Function2<Int, Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any {
        return keySelector(index, items[index])
    }
}
