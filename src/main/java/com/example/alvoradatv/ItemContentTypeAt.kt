/*
 * Returns the content type for a list position by applying contentType to that item.
 */
package com.example.alvoradatv

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
