package com.example.alvoradatv

/** A series within a group, with a representative cover channel. */
data class SeriesEntry(val group: String, val key: String, val cover: PlaylistChannel)
