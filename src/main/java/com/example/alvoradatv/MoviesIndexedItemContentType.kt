/*
 * Content-type lookup that always yields null; reading the item still throws for an index out of
 * range.
 */
package com.example.alvoradatv

private class MoviesIndexedItemContentType(
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
