/*
 * Converts MovieDetails to and from a JSON string: encodeMovie writes seven fields under fixed
 * keys and decodeMovie reads those same keys back, so the key names must stay matched.
 */
package com.example.alvoradatv

import org.json.JSONException
import org.json.JSONObject

const val CHANNEL_PAGE_SIZE = 50

/**
 * Returns null for a null or malformed string. A valid object with some keys missing still yields
 * MovieDetails, with those fields null.
 */
fun decodeMovie(raw: String?): MovieDetails? {
    if (raw == null) return null
    return try {
        val o = JSONObject(raw)
        MovieDetails(
            synopsis = o.decodeMovieField("synopsis"),
            year = o.decodeMovieField("year"),
            genre = o.decodeMovieField("genre"),
            duration = o.decodeMovieField("duration"),
            rating = o.decodeMovieField("rating"),
            backdrop = o.decodeMovieField("backdrop"),
            trailer = o.decodeMovieField("trailer")
        )
    } catch (_: JSONException) {
        null
    }
}

/**
 * Null fields are left out of the output, because JSONObject.put with a null value stores nothing.
 */
internal fun encodeMovie(details: MovieDetails): String = JSONObject()
        .put("synopsis", details.synopsis)
        .put("year", details.year)
        .put("genre", details.genre)
        .put("duration", details.duration)
        .put("rating", details.rating)
        .put("backdrop", details.backdrop)
        .put("trailer", details.trailer)
        .toString()

// Missing or blank fields are treated as absent.
private fun JSONObject.decodeMovieField(name: String): String? = optString(name).takeIf { it.isNotBlank() }
