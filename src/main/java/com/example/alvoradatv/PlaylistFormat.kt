/*
 * Pairs a count with a flag for whether the playlist is HLS, which defaults to false.
 */
package com.example.alvoradatv

data class PlaylistFormat(val count: Int, val isHls: Boolean = false) {
    val label get() = if (isHls) "HLS" else "M3U"
}
