/*
 * Lists the three channel categories: live, movies and series.
 */
package com.example.alvoradatv

enum class ChannelKind {
    LIVE,
    MOVIES,
    SERIES
}
