/*
 * The rail's sections, in the order the rail shows them, each with its label and, for the
 * sections that list one kind of channel, that kind.
 */
package com.example.alvoradatv

enum class TvSection(val label: String, val kind: ChannelKind?) {
    HOME("Início", null),
    LIVE("TV ao vivo", ChannelKind.LIVE),
    MOVIES("Filmes", ChannelKind.MOVIES),
    SERIES("Séries", ChannelKind.SERIES),
    GUIDE("Guia", null),
    FAVORITES("Favoritos", null)
}
