/*
 * Pairs a media3 track group and an index within it with a display title.
 */
package com.example.alvoradatv

import androidx.media3.common.Tracks

data class PlaybackTrack(val group: Tracks.Group, val index: Int, val label: String)
