/*
 * Builds a series_episodes index from the SERIES rows of the channels table and pages through it
 * by series, season and episode. splitEpisode turns each channel title into series name, season
 * and episode; indexSeries stores those with a lowercased key, and it must run before listSeries,
 * listSeasons, listEpisodes or seriesArtwork, which all read that table. listSeries takes the
 * lowest channel id of each group and key as the cover. seriesArtwork scores logo and backdrop
 * URLs from that series' episodes against the title to choose cover and backdrop images.
 */
package com.example.alvoradatv

import android.database.sqlite.SQLiteDatabase
import java.net.URI
import java.text.Normalizer
import java.util.Locale

// Season and episode marker.
private val seasonal =
    Regex("""\bS(\d{1,3})[\s._-]*(?:E|EP\.?\s*|Epis[oó]dio\s*)(\d{1,4})\b|\b(\d{1,2})x(\d{1,3})\b|\bT(?:emporada)?\s*(\d{1,3})[\s._-]*(?:E|EP\.?\s*|Epis[oó]dio\s*)(\d{1,4})\b""", RegexOption.IGNORE_CASE)

// Marker without a season.
private val unseasoned =
    Regex("""\b(?:E|EP\.?\s*|Epis[oó]dio\s*)(\d{1,4})\b""", RegexOption.IGNORE_CASE)

// Adult-only words in artwork names.
private val adultArtwork =
    Regex("""(?:^| )(?:adult[oa]s?|xxx|porn\w*|lesbic[ao]s?)(?: |$)""")

/**
 * Splits a channel title into series name, season and episode. Without a
 * season marker the season is -1.
 */
fun splitEpisode(name: String): EpisodeNumber {
    val value = name.trim()
    seasonal.find(value)?.let { match ->
        val season = listOf(1, 3, 5).firstNotNullOf { match.groups[it]?.value?.toIntOrNull() }
        val episode = listOf(2, 4, 6).firstNotNullOf { match.groups[it]?.value?.toIntOrNull() }
        // Text before the marker, minus trailing separators, is the series name: "Show - S01E02"
        // gives "Show". A title that starts with the marker keeps the whole title as its name.
        val prefix = value.substring(0, match.range.first).trimEnd(' ', '-', '–', '—', '|', ':', '.', '_', ',')
        return EpisodeNumber(prefix.ifBlank { value }, season, episode)
    }
    // Reached only without a season marker: "Show EP 12" gives series "Show", season -1, episode
    // 12.
    unseasoned.find(value)?.let { match ->
        val prefix = value.substring(0, match.range.first).trimEnd(' ', '-', '–', '—', '|', ':', '.', '_', ',')
        return EpisodeNumber(prefix.ifBlank { value }, season = -1, episode = match.groupValues[1].toInt())
    }
    // No marker at all: the whole trimmed title is the series, with season -1 and no episode
    // number.
    return EpisodeNumber(value, season = -1, episode = null)
}

/**
 * Builds the series_episodes table from the series channels. Episodes are
 * grouped by group + key; series_title keeps the spelling of the title.
 */
fun SQLiteDatabase.indexSeries() {
    execSQL(
        """CREATE TABLE series_episodes (
        channel_id INTEGER PRIMARY KEY, group_name TEXT NOT NULL, series_key TEXT NOT NULL,
        series_title TEXT NOT NULL, season INTEGER NOT NULL, episode INTEGER)""",
    )
    // One compiled statement is reused for every row, and its bindings carry over between
    // executions, so column 6 is bound to null explicitly rather than left unbound.
    compileStatement("INSERT INTO series_episodes VALUES (?, ?, ?, ?, ?, ?)").use { insert ->
        rawQuery(
            "SELECT id, title, group_name FROM channels WHERE kind = ?",
            arrayOf(ChannelKind.SERIES.ordinal.toString()),
        ).use { rows ->
            while (rows.moveToNext()) {
                val episode = splitEpisode(rows.getString(1))
                insert.bindLong(1, rows.getLong(0))
                insert.bindString(2, rows.getString(2))
                // The lowercase key makes "Show" and "SHOW" one series, while column 4 keeps each
                // row's own spelling.
                insert.bindString(3, episode.series.lowercase(Locale.ROOT))
                insert.bindString(4, episode.series)
                insert.bindLong(5, episode.season.toLong())
                if (episode.episode == null) {
                    insert.bindNull(6)
                } else {
                    insert.bindLong(6, episode.episode.toLong())
                }
                insert.executeInsert()
            }
        }
    }
    // The index is built after the bulk insert; its column order matches the grouping in
    // listSeries and the filters and ordering in listSeasons and listEpisodes.
    execSQL(
        "CREATE INDEX series_by_title ON series_episodes(group_name, series_key, season, episode, channel_id)",
    )
}

/**
 * The page number counts from zero: page 2 reads series 101 to 150.
 */
fun SQLiteDatabase.listSeries(group: String?, query: String, page: Int): SeriesPage {
    // Starting from "1" lets each filter be appended with " AND".
    val where = StringBuilder("1")
    val args = mutableListOf<String>()
    if (group != null) {
        where.append(" AND group_name = ?")
        args += group
    }
    if (query.isNotBlank()) {
        where.append(" AND series_title LIKE ? ESCAPE '!'")
        // Escapes the LIKE wildcards of the query with '!'.
        val escaped = query.trim()
            .replace("!", "!!")
            .replace("%", "!%")
            .replace("_", "!_")
        // The escaped text is wrapped in % so it matches anywhere in the title: "50%" becomes
        // "%50!%%".
        args += "%$escaped%"
    }
    val adultsLast = "UPPER(group_name) LIKE '%ADULT%' OR UPPER(group_name) LIKE '%XXX%' " +
        "OR group_name LIKE '%18+%' OR group_name LIKE '%+18%'"
    val body = "FROM series_episodes WHERE $where GROUP BY group_name, series_key"
    // The count is over the groups, so total is the number of series rather than episodes.
    val total = rawQuery("SELECT COUNT(*) FROM (SELECT 1 $body)", args.toTypedArray()).use { rows ->
        rows.moveToFirst()
        rows.getInt(0)
    }
    // One page holds 50 series; adult groups are listed last.
    val items = rawQuery(
        """SELECT s.group_name, s.series_key, s.series_title, c.url, c.hls,
                  c.tvg_id, c.movie_details
           FROM (SELECT MIN(channel_id) AS id, CASE WHEN $adultsLast THEN 1 ELSE 0 END AS adult_order
                 $body ORDER BY adult_order, id LIMIT ? OFFSET ?) picked
           JOIN channels c ON c.id = picked.id JOIN series_episodes s ON s.channel_id = picked.id
           ORDER BY picked.adult_order, picked.id""",
        (args + listOf(CHANNEL_PAGE_SIZE.toString(), (page * CHANNEL_PAGE_SIZE.toLong()).toString())).toTypedArray(),
    ).use { rows ->
        buildList {
            // Each row is the lowest-id episode of one series, joined back to channels for its
            // stream URL and to series_episodes for its title. LIMIT and OFFSET come after the
            // filter arguments because their placeholders come last in the SQL.
            while (rows.moveToNext()) {
                val artworkGroup = rows.getString(0)
                val key = rows.getString(1)
                val title = rows.getString(2)
                val details = decodeMovie(rows.getString(6))
                val artwork = seriesArtwork(artworkGroup, key, title)
                // A chosen backdrop replaces the decoded one, creating empty MovieDetails if
                // needed. Without one, any decoded backdrop is dropped.
                val artworkDetails = artwork.second?.let { (details ?: MovieDetails()).copy(backdrop = it) }
                    ?: details?.copy(backdrop = null)
                add(
                    SeriesEntry(
                        group = artworkGroup,
                        key = key,
                        cover = PlaylistChannel(
                            title, rows.getString(3), rows.getInt(4) != 0,
                            group = artworkGroup,
                            logoUrl = artwork.first,
                            tvgId = rows.getString(5), movieDetails = artworkDetails,
                        ),
                    ),
                )
            }
        }
    }
    return SeriesPage(items, total)
}

fun SQLiteDatabase.createArtworkIndex() {
    // This partial index covers the logo_url equality lookup in usedByAnotherTitle.
    execSQL("CREATE INDEX IF NOT EXISTS channel_artwork ON channels(logo_url) WHERE logo_url IS NOT NULL")
}

/**
 * Normalized lowercase word form of [value], used to compare series titles
 * with artwork file names.
 */
private fun seriesArtworkWords(value: String): String =
    Normalizer.normalize(value, Normalizer.Form.NFD)
        .replace(Regex("""\p{M}+"""), "")
        .lowercase(Locale.ROOT)
        .replace(Regex("""[^a-z0-9]+"""), " ")
        .trim()

/**
 * Returns cover to backdrop. Candidate rows come from the series' episodes, with real seasons
 * ascending before season -1 and numbered episodes first, capped at 32 rows.
 */
private fun SQLiteDatabase.seriesArtwork(group: String, key: String, title: String): Pair<String?, String?> {
    val normalizedTitle = seriesArtworkWords(title)
    // Group and title words together decide whether adult-looking artwork may be used.
    val adultSeries = adultArtwork.containsMatchIn(seriesArtworkWords("$group $title"))
    var logoScore = -1
    var bestLogo: String? = null
    var artScore = -1
    var bestArt: String? = null
    rawQuery(
        """SELECT c.logo_url, c.movie_details
           FROM series_episodes e JOIN channels c ON c.id = e.channel_id
           WHERE e.group_name = ? AND e.series_key = ?
             AND (NULLIF(TRIM(c.logo_url), '') IS NOT NULL OR c.movie_details IS NOT NULL)
           ORDER BY e.season < 0, e.season, e.episode IS NULL, e.episode, e.channel_id
           LIMIT 32""",
        arrayOf(group, key),
    ).use { rows ->
        while (rows.moveToNext()) {
            rows.getString(0)?.trim()?.takeIf(String::isNotEmpty)?.let { logo ->
                val score = artworkScore(adultSeries, normalizedTitle, logo)
                // The strict comparison keeps the earliest row on ties, and images that another
                // series or a non-series channel uses are passed over.
                if (score > logoScore && !usedByAnotherTitle(key, logo)) {
                    logoScore = score
                    bestLogo = logo
                }
            }
            decodeMovie(rows.getString(1))?.backdrop?.let { backdrop ->
                val score = artworkScore(adultSeries, normalizedTitle, backdrop)
                if (score > artScore && !usedByAnotherTitle(key, backdrop)) {
                    artScore = score
                    bestArt = backdrop
                }
            }
            // 2 is the highest score artworkScore returns, so once both images reach it no later
            // row can win.
            if (logoScore == 2 && artScore == 2) return@use
        }
    }
    // The better-scored image becomes the cover; the other one is kept as
    // the backdrop.
    return if (artScore > logoScore) bestArt to bestLogo else bestLogo to bestArt
}

/**
 * Scores a URL by its file name: -1 when there is no path, or when the artwork looks adult and the
 * series is not; 2 when the file name holds the title as whole words; otherwise 0. Since the best
 * scores start at -1, a -1 URL is never chosen. Example: title "La Casa" and path
 * "/img/La-Casa_S1.jpg" give file words "la casa s1", which contain " la casa ", so the score is
 * 2.
 */
private fun artworkScore(adultSeries: Boolean, normalizedTitle: String, value: String): Int {
    val url = runCatching { URI(value).path }.getOrNull() ?: return -1
    val file = seriesArtworkWords(url.substringAfterLast('/').substringBeforeLast('.'))
    // Adult artwork is only accepted for an adult series.
    if (!adultSeries && adultArtwork.containsMatchIn(file)) return -1
    return when {
        // The file name may add words, but it must contain the whole title
        // as separate words.
        normalizedTitle.isNotEmpty() && " $file ".contains(" $normalizedTitle ") -> 2
        else -> 0
    }
}

/**
 * True when some channel with this exact logo_url is either outside series_episodes or belongs to
 * a different series_key. Only logo_url is compared, and the group is not checked.
 */
private fun SQLiteDatabase.usedByAnotherTitle(key: String, value: String): Boolean =
    rawQuery(
        "SELECT 1 FROM channels a LEFT JOIN series_episodes owner ON owner.channel_id = a.id " +
            "WHERE a.logo_url = ? AND (owner.channel_id IS NULL OR owner.series_key <> ?) LIMIT 1",
        arrayOf(value, key),
    ).use { rows -> rows.moveToFirst() }

/**
 * Seasons come ascending, with -1 (no season marker) last, because "season < 0" sorts false before
 * true.
 */
fun SQLiteDatabase.listSeasons(entry: SeriesEntry): List<Int> = rawQuery(
    "SELECT DISTINCT season FROM series_episodes WHERE group_name = ? AND series_key = ? ORDER BY season < 0, season",
    arrayOf(entry.group, entry.key),
).use { rows -> buildList { while (rows.moveToNext()) add(rows.getInt(0)) } }

fun SQLiteDatabase.listEpisodes(entry: SeriesEntry, season: Int, page: Int): Pair<List<SeriesEpisode>, Boolean> {
    // One extra row tells whether another page follows.
    val items = rawQuery(
        """SELECT s.episode, c.title, c.url, c.hls, c.logo_url, c.tvg_id, c.movie_details
           FROM series_episodes s JOIN channels c ON c.id = s.channel_id
           WHERE s.group_name = ? AND s.series_key = ? AND s.season = ?
           ORDER BY s.episode IS NULL, s.episode, s.channel_id LIMIT ? OFFSET ?""",
        arrayOf(
            entry.group, entry.key, season.toString(),
            (CHANNEL_PAGE_SIZE + 1).toString(), (page * CHANNEL_PAGE_SIZE.toLong()).toString(),
        ),
    ).use { rows ->
        buildList {
            while (rows.moveToNext()) {
                add(
                    SeriesEpisode(
                        number = rows.takeIf { !it.isNull(0) }?.getInt(0),
                        channel = PlaylistChannel(
                            rows.getString(1), rows.getString(2), rows.getInt(3) != 0,
                            group = entry.group, logoUrl = rows.getString(4),
                            tvgId = rows.getString(5),
                            movieDetails = decodeMovie(rows.getString(6)),
                        ),
                    ),
                )
            }
        }
    }
    // Of up to 51 fetched rows, 50 are returned; a 51st row means another page follows.
    return items.take(CHANNEL_PAGE_SIZE) to (items.size > CHANNEL_PAGE_SIZE)
}
