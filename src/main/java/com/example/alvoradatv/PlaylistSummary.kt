/*
 * Holds an import result: channel count and an optional byte total.
 */
package com.example.alvoradatv

data class PlaylistSummary(
    val channelCount: Int,
    val bytesRead: Long?
)
