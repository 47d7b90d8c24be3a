/*
 * Maps every item to null, whatever the input.
 */
package com.example.alvoradatv

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
