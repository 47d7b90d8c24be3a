/*
 * One playlist entry: a name and stream URL, plus optional metadata that defaults to empty or
 * null.
 */
package com.example.alvoradatv

data class PlaylistChannel(
    val name: String,
    val url: String,
    val isHls: Boolean = false,
    val group: String = "",
    val logoUrl: String? = null,
    val tvgId: String? = null,
    val movieDetails: MovieDetails? = null
) {
    // A single stream, labelled by whether it is HLS.
    val streamFormat get() = PlaylistFormat(1, isHls)
}
