/*
 * Holds a series name with a season and an optional episode.
 */
package com.example.alvoradatv

data class EpisodeNumber(val series: String, val season: Int, val episode: Int?)
