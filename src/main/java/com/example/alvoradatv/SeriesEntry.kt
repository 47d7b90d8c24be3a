package com.example.alvoradatv

/** A series within a group, with a representative cover channel. */
data class SeriesEntry(val group: String, val key: String, val cover: PlaylistChannel)

/** One page of series entries and how many entries the whole listing holds. */
data class SeriesPage(val items: List<SeriesEntry>, val total: Int)

/** An episode of a series season: its number, when the title gives one, and its channel. */
data class SeriesEpisode(val number: Int?, val channel: PlaylistChannel)
