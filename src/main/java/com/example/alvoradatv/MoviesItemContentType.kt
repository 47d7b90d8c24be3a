/*
 * Index-based content-type lookup that fetches the item at the index and passes it to the
 * item-level function.
 */
package com.example.alvoradatv

private class MoviesItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
