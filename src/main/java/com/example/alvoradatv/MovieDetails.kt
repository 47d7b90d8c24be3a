/*
 * Holds optional movie metadata as strings, and every field defaults to null.
 */
package com.example.alvoradatv

data class MovieDetails(
    val synopsis: String? = null,
    val year: String? = null,
    val genre: String? = null,
    val duration: String? = null,
    val rating: String? = null,
    val backdrop: String? = null,
    val trailer: String? = null
)
