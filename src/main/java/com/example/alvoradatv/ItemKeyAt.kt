/*
 * Returns the key for a list position by applying key to that item; an out-of-range index throws.
 */
package com.example.alvoradatv

class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
