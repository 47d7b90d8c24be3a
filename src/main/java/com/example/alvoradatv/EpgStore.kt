/*
 * Downloads an XMLTV guide over HTTP or HTTPS, plain or gzip, and streams it into a SQLite file
 * that is then queried for a paged channel grid or a programme list. refresh rebuilds every table
 * inside one transaction, while grid and schedule open the same file read-only. All public methods
 * lock the same instance, so within one EpgStore a read never overlaps a rebuild. Channel lookup
 * for a playlist entry tries the tvg id first and then progressively looser name matches.
 */
package com.example.alvoradatv

import android.database.sqlite.SQLiteDatabase
import java.io.BufferedInputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import java.util.Locale
import java.util.zip.GZIPInputStream
import android.os.SystemClock
import android.util.Xml
import java.io.InputStream
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.TimeZone
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

// baixa (opcionalmente gzip) e grava o XMLTV em um banco SQLite, lendo por stream
class EpgStore(directory: File) {
    /**
     * Every call opens and closes its own connection to this file, so no database handle is held
     * between calls.
     */
    private val file = File(directory, "epg.db")

    @Synchronized
    fun refresh(address: String, checkActive: () -> Unit) {
        val url = URL(address)
        // Only HTTP and HTTPS are accepted here, which also guarantees the cast to
        // HttpURLConnection on the next line.
        if (url.protocol !in listOf("http", "https")) throw IOException("Use uma URL HTTP ou HTTPS para o guia.")
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 12_000
            connection.readTimeout = 20_000
            val code = connection.responseCode
            if (code !in 200..299) throw IOException("Servidor do guia retornou HTTP $code.")
            // The stream must support mark and reset so the first two bytes can be peeked and then
            // handed back to the reader.
            BufferedInputStream(connection.inputStream).use { raw ->
                raw.mark(2)
                // 0x1f 0x8b is the standard gzip magic, so a compressed body is detected from its
                // content rather than from headers; the second byte is read only when the first
                // matches.
                val gzip = raw.read() == 0x1f && raw.read() == 0x8b
                raw.reset()
                val input = if (gzip) GZIPInputStream(raw) else raw
                SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
                    db.execSQL("CREATE TABLE IF NOT EXISTS epg_names (id TEXT, name TEXT, normalized TEXT, PRIMARY KEY (id, normalized))")
                    db.execSQL("CREATE TABLE IF NOT EXISTS epg_programmes (id TEXT, title TEXT, starts INTEGER, ends INTEGER)")
                    db.execSQL("CREATE TABLE IF NOT EXISTS epg_logos (id TEXT PRIMARY KEY, url TEXT NOT NULL)")
                    db.execSQL("CREATE INDEX IF NOT EXISTS epg_times ON epg_programmes(id, starts)")
                    db.execSQL("CREATE INDEX IF NOT EXISTS epg_names_lookup ON epg_names(normalized)")
                    // Clearing and refilling happen in one transaction, so a failed or aborted
                    // download rolls back to the previous guide instead of leaving it empty or
                    // half written.
                    db.beginTransaction()
                    try {
                        db.delete("epg_programmes", null, null)
                        db.delete("epg_names", null, null)
                        db.delete("epg_logos", null, null)
                        db.compileStatement(
                            "INSERT INTO epg_programmes VALUES (?, ?, ?, ?)"
                        ).use { insert ->
                            parseXmlTv(
                                input,
                                checkActive,
                                { id, name ->
                                    db.execSQL(
                                        "INSERT OR IGNORE INTO epg_names VALUES (?, ?, ?)",
                                        arrayOf(id, name, normalized(name))
                                    )
                                },
                                { channelId, iconUrl ->
                                    val resolved = runCatching {
                                        // Relative icon paths are resolved against the
                                        // connection's URL; a malformed value becomes null and the
                                        // logo is skipped.
                                        connection.url.toURI().resolve(iconUrl)
                                    }.getOrNull()
                                    // Only absolute HTTP or HTTPS logos with a host are stored;
                                    // with INSERT OR IGNORE the first icon seen for a channel id
                                    // wins.
                                    if (resolved?.scheme in listOf("http", "https") && !resolved?.host.isNullOrBlank()) {
                                        db.execSQL(
                                            "INSERT OR IGNORE INTO epg_logos VALUES (?, ?)",
                                            arrayOf(channelId, resolved.toString())
                                        )
                                    }
                                },
                                { channelId, title, start, stop ->
                                    insert.bindString(1, channelId)
                                    // The compiled statement is reused for every programme, and
                                    // each bind overwrites the previous row's values.
                                    insert.bindString(2, title)
                                    insert.bindLong(3, start)
                                    insert.bindLong(4, stop)
                                    insert.executeInsert()
                                }
                            )
                        }
                        // If this last check throws, setTransactionSuccessful is never reached and
                        // endTransaction discards the new data.
                        checkActive()
                        db.setTransactionSuccessful()
                    } finally {
                        db.endTransaction()
                    }
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    @Synchronized
    fun grid(from: Long, until: Long, page: Int): GuidePage {
        // Before the first refresh there is no file, so the result is an empty page with no next
        // page.
        if (!file.exists()) return GuidePage(emptyList(), false)
        val pageSize = 24
        // One row more than the page size is requested to learn whether another page exists: page
        // 2 uses offset 48 and limit 25, and if 25 rows return, only 24 are shown and the flag is
        // true.
        return SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READONLY).use { database ->
            val channels = database.rawQuery(
                """
                SELECT p.id,
                    COALESCE((SELECT n.name FROM epg_names n WHERE n.id = p.id ORDER BY n.rowid LIMIT 1), p.id),
                    (SELECT l.url FROM epg_logos l WHERE l.id = p.id)
                    FROM epg_programmes p WHERE p.ends > ? AND p.starts < ?
                    GROUP BY p.id ORDER BY MIN(p.rowid) LIMIT ? OFFSET ?
                """.trimIndent(),
                arrayOf(from.toString(), until.toString(), (pageSize + 1).toString(), (page.toLong() * pageSize).toString())
            ).use { cursor -> generateSequence { if (cursor.moveToNext()) Triple(cursor.getString(0), cursor.getString(1), cursor.getString(2)) else null }.toList() }
            // Channels are ordered by the first rowid of their programmes, which follows the order
            // in which the guide listed them.
            GuidePage(channels.take(pageSize).map { (id, name, logo) ->
                val programmes = database.rawQuery(
                    """
                    SELECT title, starts, ends FROM epg_programmes WHERE id = ? AND ends > ? AND starts < ?
                        GROUP BY starts, ends, title ORDER BY starts LIMIT 120
                    """.trimIndent(),
                    arrayOf(id, from.toString(), until.toString())
                ).use { items -> generateSequence { if (items.moveToNext()) EpgProgramme(name, items.getString(0), items.getLong(1), items.getLong(2)) else null }.toList() }
                // Grouping by start, end and title drops duplicate programmes, and at most 120 are
                // kept per row.
                GuideRow(id, name, logo, programmes)
            }, channels.size > pageSize)
        }
    }

    @Synchronized
    fun schedule(channel: PlaylistChannel? = null): List<EpgProgramme> {
        if (!file.exists()) return emptyList()
        return SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READONLY).use { database ->
            val now = System.currentTimeMillis().toString()
            // Without a channel this lists programmes airing at this moment across all channels,
            // latest start first, up to 80.
            var totalLimit = 80
            val (where, order, args) = if (channel == null) {
                Triple("p.ends > ? AND p.starts <= ?", "p.starts DESC", mutableListOf(now, now))
            } else {
                // When no guide id can be matched to the channel, an empty list is returned rather
                // than another channel's data.
                val programmeId = resolveChannel(database, channel) ?: return emptyList()
                val start = today()
                val end = start.clone() as Calendar
                end.add(Calendar.DAY_OF_YEAR, 1)
                // The window runs from the Calendar that today() returns to one day and three
                // hours later, so late programmes that continue into the next day stay visible; up
                // to 200 are returned in start order.
                end.add(Calendar.HOUR_OF_DAY, 3)
                totalLimit = 200
                Triple("p.ends > ? AND p.starts < ? AND p.id = ?", "p.starts ASC", mutableListOf(start.timeInMillis.toString(), end.timeInMillis.toString(), programmeId))
            }
            database.rawQuery(
                """
                SELECT COALESCE((SELECT n.name FROM epg_names n WHERE n.id = p.id LIMIT 1), p.id),
                    p.title, p.starts, p.ends FROM epg_programmes p WHERE $where
                    ORDER BY $order LIMIT $totalLimit
                """.trimIndent(),
                args.toTypedArray()
            ).use { cursor ->
                generateSequence { if (cursor.moveToNext()) EpgProgramme(cursor.getString(0), cursor.getString(1), cursor.getLong(2), cursor.getLong(3)) else null }.toList()
            }
        }
    }

    private fun resolveChannel(db: SQLiteDatabase, channel: PlaylistChannel): String? {
        val tvgId = channel.tvgId.orEmpty().trim()
        // An exact tvg id is accepted only when programmes exist under it.
        if (tvgId.isNotEmpty() && db.rawQuery("SELECT 1 FROM epg_programmes WHERE id = ? LIMIT 1", arrayOf(tvgId)).use { it.moveToFirst() }) return tvgId
        val normalizedName = channel.name.trim().lowercase(Locale.ROOT)
        // Fallbacks run in order: id ignoring case, trimmed lower-case name, then the normalized
        // name; the id match is used only when a tvg id was given.
        return uniqueProgrammeId(db, "LOWER(n.id) = ?", tvgId.lowercase(Locale.ROOT)).takeIf { tvgId.isNotEmpty() }
            ?: uniqueProgrammeId(db, "LOWER(TRIM(n.name)) = ?", normalizedName)
            ?: uniqueProgrammeId(db, "n.normalized = ?", normalized(channel.name))
    }

    /**
     * LIMIT 2 detects ambiguity: the id is returned only when exactly one distinct id with
     * programmes matches, so two channels sharing a name yield null. A blank value returns null
     * without querying.
     */
    private fun uniqueProgrammeId(db: SQLiteDatabase, condition: String, value: String): String? {
        if (value.isBlank()) return null
        return db.rawQuery(
            """
            SELECT DISTINCT n.id FROM epg_names n WHERE $condition
                AND EXISTS(SELECT 1 FROM epg_programmes p WHERE p.id = n.id) LIMIT 2
            """.trimIndent(),
            arrayOf(value)
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0).takeIf { !cursor.moveToNext() } else null }
    }
}


private val marks = Regex("""\p{M}+""")
private val qualitySuffix = Regex("""[\s|\-]+(?:4k|uhd|fhd|full ?hd|hd|sd|h\.?26[45]|hevc)$""")

private val separators = Regex("""[^\p{L}\p{N}]+""")

fun normalized(value: String) = Normalizer.normalize(value.trim().lowercase(Locale.ROOT), Normalizer.Form.NFD)
    .replace(marks, "")
    .trimEnd('*', '+', '.', '|', '-', ':')
    .trimEnd()
    .replace(qualitySuffix, "")
    .replace(separators, " ")
    .trim()

internal fun today(): Calendar = Calendar.getInstance().apply {
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}

@Throws(IOException::class, XmlPullParserException::class)
fun parseXmlTv(
    input: InputStream,
    checkActive: () -> Unit,
    onName: (String, String) -> Unit,
    onLogo: (String, String) -> Unit,
    onProgramme: (String, String, Long, Long) -> Unit
) {
    val parser = Xml.newPullParser().apply {
        setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        setInput(PlaylistInput(input, SystemClock.elapsedRealtime() + 180_000L), null)
    }
    if (parser.nextTag() != XmlPullParser.START_TAG || parser.name != "tv") {
        throw IOException("O endereço do guia precisa entregar um arquivo XMLTV.")
    }
    val formatWithZone = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.ROOT).apply { isLenient = false }
    val formatUtc = SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).apply {
        isLenient = false
        timeZone = TimeZone.getTimeZone("UTC")
    }

    fun stamp(value: String?): Long? {
        val clean = value?.trim()?.replace(Regex("""\s+"""), " ") ?: return null
        return runCatching {
            (if (clean.length > 14) formatWithZone.parse(clean) else formatUtc.parse(clean))?.time
        }.getOrNull()
    }

    val startOfDay = today().timeInMillis
    // Only programmes within the next seven days are reported
    val horizon = startOfDay + 7L * 24L * 60L * 60L * 1000L
    var tag = ""
    var channelId = ""
    var title = ""
    var start: Long? = null
    var stop: Long? = null
    while (parser.next() != XmlPullParser.END_DOCUMENT) {
        checkActive()
        when {
            parser.eventType == XmlPullParser.START_TAG && parser.depth == 2 -> {
                tag = parser.name
                channelId = parser.getAttributeValue(null, if (tag == "channel") "id" else "channel").orEmpty()
                start = stamp(parser.getAttributeValue(null, "start"))
                stop = stamp(parser.getAttributeValue(null, "stop"))
                title = ""
            }
            parser.eventType == XmlPullParser.START_TAG && parser.depth == 3 && channelId.isNotBlank() -> {
                when {
                    tag == "channel" && parser.name == "display-name" -> {
                        val value = parser.nextText().trim()
                        if (value.isNotEmpty()) onName(channelId, value)
                    }
                    tag == "channel" && parser.name == "icon" -> {
                        val value = parser.getAttributeValue(null, "src").orEmpty().trim()
                        if (value.isNotEmpty()) onLogo(channelId, value)
                    }
                    tag == "programme" && parser.name == "title" && title.isEmpty() -> title = parser.nextText().trim()
                }
            }
            parser.eventType == XmlPullParser.END_TAG && parser.depth == 2 && tag == "programme" -> {
                val begin = start
                val end = stop
                if (channelId.isNotBlank() && title.isNotBlank() && begin != null && end != null && begin < end && end > startOfDay && begin < horizon) {
                    onProgramme(channelId, title, begin, end)
                }
            }
        }
    }
}
