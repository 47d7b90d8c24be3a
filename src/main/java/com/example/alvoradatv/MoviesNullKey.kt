/*
 * Key function that returns null for every item, so no explicit key is assigned.
 */
package com.example.alvoradatv

private object MoviesNullKey : Function1<Any?, Nothing?> {
    override fun invoke(value: Any?): Nothing? {
        return null
    }
}
