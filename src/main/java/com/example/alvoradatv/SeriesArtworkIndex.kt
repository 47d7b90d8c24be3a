/*
 * Looks up provider series artwork by normalized title and uses a year to choose between records
 * that share that title.
 */
package com.example.alvoradatv

class SeriesArtworkIndex(records: List<ProviderSeriesArt>) {
    private val byTitle = records.groupBy { seriesArtworkTitle(it.name) }

    fun forTitle(title: String, year: String?): ProviderSeriesArt? {
        val key = seriesArtworkTitle(title)
        if (key.isEmpty()) return null
        // A caller year counts only if it is 19xx or 20xx; otherwise a trailing year in the title
        // is used, so "Dark (2017)" gives the key "dark" and the year "2017".
        val exactYear = year?.takeIf { it.matches(Regex("""(?:19|20)\d{2}""")) } ?: artworkYear(title)
        val matches = byTitle[key].orEmpty().distinctBy { it.id }
        return if (exactYear == null) {
            // Without a year, a title shared by several distinct ids is ambiguous and yields null.
            matches.singleOrNull()
        } else {
            // Prefer a unique year match; otherwise accept a single candidate that carries no year at all.
            matches.filter { it.year ?: artworkYear(it.name) == exactYear }.takeIf { it.isNotEmpty() }?.singleOrNull()
                ?: matches.singleOrNull()?.takeIf { it.year == null && artworkYear(it.name) == null }
        }
    }
}
