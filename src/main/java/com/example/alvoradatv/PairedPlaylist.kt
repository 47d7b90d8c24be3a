/*
 * Bundles a playlist summary with an optional EPG address and its source address.
 */
package com.example.alvoradatv

data class PairedPlaylist(
    val summary: PlaylistSummary,
    val epgUrl: String?,
    val sourceAddress: String
)
