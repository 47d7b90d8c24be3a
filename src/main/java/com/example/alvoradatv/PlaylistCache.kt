/*
 * Keeps a channel playlist in an SQLite catalog file and serves summaries, per-kind counts,
 * groups, search pages and series lookups from it. Every read opens the file read-only for one
 * call and closes it. Writes build a complete staging database and rename it over the catalog, so
 * a reader sees either the old file or the finished new one. Before reading, summary() turns an
 * old JSON playlist into a catalog and brings older schemas up to version 6. All writers share one
 * process-wide lock.
 */
package com.example.alvoradatv

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteFullException
import android.system.ErrnoException
import android.system.Os
import android.util.AtomicFile
import android.util.JsonReader
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import kotlin.io.use
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class PlaylistCache(private val directory: File) {
    /**
     * Live catalog; every read opens this path.
     */
    private val catalog = directory.resolve("playlist.db")
    /**
     * Scratch database that write() fills before renaming it onto the catalog path.
     */
    private val staging = directory.resolve("playlist-staging.db")
    /**
     * Old JSON playlist, read only when no catalog exists yet.
     */
    private val legacy = AtomicFile(directory.resolve("playlist.json"))

    /**
     * Returns null when there is neither a catalog nor a legacy file to convert, or when the
     * details table has no row; bytes stays null when the source did not record it.
     */
    fun summary(): PlaylistSummary? {
        // Converting first means a device that only has the JSON file still gets a summary on its
        // first call.
        if (!catalog.exists()) migrate()
        if (!catalog.exists()) return null
        // Runs before the query so that older catalogs gain the columns and indexes the other
        // reads expect.
        upgradeCatalog()
        return readCatalog { database ->
            database.rawQuery("SELECT total, bytes FROM details", null).use { cursor ->
                if (!cursor.moveToFirst()) null else {
                    PlaylistSummary(
                        cursor.getInt(0),
                        if (cursor.isNull(1)) null else cursor.getLong(1)
                    )
                }
            }
        }
    }

    /**
     * Positions within a kind run 1, 2, 3… with no gaps, so the highest position equals the number
     * of rows, and COALESCE yields 0 for a kind with no channels.
     */
    fun count(kind: ChannelKind) = readCatalog { database ->
        database.rawQuery(
            "SELECT COALESCE(MAX(position), 0) FROM channels WHERE kind = ?",
            arrayOf(kind.ordinal.toString())
        ).use { cursor ->
            cursor.moveToFirst()
            cursor.getInt(0)
        }
    }

    /**
     * Selects by position instead of OFFSET, which works because positions have no gaps: page 0
     * returns positions 1–50 and page 2 returns 101–150. Multiplying as Long keeps large page
     * numbers from overflowing Int.
     */
    fun page(kind: ChannelKind, number: Int): List<PlaylistChannel> = if (!catalog.exists()) emptyList() else
        readCatalog { database ->
            database.rawQuery(
                "SELECT title, url, hls FROM channels WHERE kind = ? AND position > ? ORDER BY position LIMIT $CHANNEL_PAGE_SIZE",
                arrayOf(kind.ordinal.toString(), (number * CHANNEL_PAGE_SIZE.toLong()).toString())
            ).use { cursor ->
                buildList {
                    while (cursor.moveToNext()) add(
                        PlaylistChannel(
                            cursor.getString(0),
                            cursor.getString(1),
                            cursor.getInt(2) != 0
                        )
                    )
                }
            }
        }

    /**
     * Groups appear in the order their first channel appears in the playlist, each with its
     * channel count.
     */
    fun groups(kind: ChannelKind) = readCatalog { database ->
        database.rawQuery(
            "SELECT group_name, COUNT(*) FROM channels WHERE kind = ? GROUP BY group_name ORDER BY MIN(position)",
            arrayOf(kind.ordinal.toString())
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(ChannelGroup(cursor.getString(0), cursor.getInt(1)))
            }
        }
    }

    /**
     * The WHERE clause holds only fixed SQL text, and every user value is a bound argument, so the
     * same clause and arguments serve both the count and the page query.
     */
    fun catalogPage(kind: ChannelKind, group: String?, search: String, number: Int) =
        readCatalog { database ->
            val where = StringBuilder("kind = ?")
            val arguments = mutableListOf(kind.ordinal.toString())
            if (group != null) {
                where.append(" AND group_name = ?")
                arguments += group
            }
            if (search.isNotBlank()) {
                // '!' is the LIKE escape character, so wildcards typed by the user match literally
                val needle = "%" + search.trim()
                    .replace("!", "!!")
                    .replace("%", "!%")
                    .replace("_", "!_") + "%"
                where.append(" AND (title LIKE ? ESCAPE '!' OR group_name LIKE ? ESCAPE '!')")
                // The needle is added twice because the title test and the group test each have
                // their own placeholder. For example, "50%_off" becomes "%50!%!_off%".
                arguments += needle
                arguments += needle
            }
            val total = database.rawQuery("SELECT COUNT(*) FROM channels WHERE $where", arguments.toTypedArray())
                .use { cursor ->
                    cursor.moveToFirst()
                    cursor.getInt(0)
                }
            // The page number is bound last to fill OFFSET, so page 1 skips 50 matching rows.
            // Unlike page(), this needs OFFSET because filtered rows leave gaps in position.
            val items = database.rawQuery(
                "SELECT title, url, hls, group_name, logo_url, tvg_id, " +
                    "movie_details " +
                    "FROM channels WHERE $where ORDER BY position LIMIT $CHANNEL_PAGE_SIZE OFFSET ?",
                (arguments + (number * CHANNEL_PAGE_SIZE.toLong()).toString()).toTypedArray()
            ).use { cursor ->
                buildList {
                    while (cursor.moveToNext()) add(
                        PlaylistChannel(
                            cursor.getString(0),
                            cursor.getString(1),
                            cursor.getInt(2) != 0,
                            cursor.getString(3),
                            cursor.getString(4),
                            cursor.getString(5),
                            decodeMovie(cursor.getString(6))
                        )
                    )
                }
            }
            CatalogPage(items, total)
        }

    /**
     * Like the two calls below, it hands a read-only connection to the named function, and that
     * connection is closed when the call returns.
     */
    fun seriesPage(group: String?, query: String, page: Int) = readCatalog {
        it.listSeries(group, query, page)
    }

    fun seriesSeasons(entry: SeriesEntry) = readCatalog { it.listSeasons(entry) }

    fun seriesEpisodes(entry: SeriesEntry, season: Int, page: Int) = readCatalog {
        it.listEpisodes(entry, season, page)
    }

    /**
     * Upgrades first because catalogs older than version 6 lack the source_url column.
     */
    fun sourceAddress() = if (!catalog.exists()) null else {
        upgradeCatalog()
        readCatalog { database ->
            database.rawQuery("SELECT source_url FROM details", null).use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }
        }
    }

    /**
     * Runs on the IO dispatcher under the shared lock, so imports are serialized. Cancellation is
     * checked before starting, before each channel is saved and after loading ends. All of these
     * run inside write(), so a cancelled import leaves the existing catalog in place and the
     * staging file deleted.
     */
    suspend fun importFrom(address: String, onProgress: (Int?) -> Unit) =
        withContext(Dispatchers.IO) {
            synchronized(writeLock) {
                ensureActive()
                write(address) { save ->
                    importPlaylist(address, onProgress) {
                        ensureActive()
                        save(it)
                    }.also { ensureActive() }
                }
            }
        }

    /**
     * Opens a new read-only connection for each call and closes it afterwards. Any
     * SQLiteException, whether from opening (for example, a missing catalog) or from the read
     * itself, becomes a PlaylistImportException.
     */
    private fun <T> readCatalog(read: (SQLiteDatabase) -> T) =
        try {
            SQLiteDatabase.openDatabase(
                catalog.absolutePath,
                null,
                SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS
            ).use(read)
        } catch (e: SQLiteException) {
            throw PlaylistImportException("Não foi possível abrir o catálogo salvo no aparelho.")
        }

    // Builds the whole catalog in a staging database and renames it over the saved one when done.
    private fun write(
        sourceAddress: String? = null,
        load: ((PlaylistChannel) -> Unit) -> PlaylistSummary
    ): PlaylistSummary = try {
        // Drops any staging database left by an earlier failed run. After the transaction commits
        // and the database closes, the staging file is renamed onto the catalog path. Renaming
        // replaces the catalog in one step, and readers that already have the old file open keep
        // reading it.
        SQLiteDatabase.deleteDatabase(staging)
        SQLiteDatabase.openOrCreateDatabase(staging, null).use { database ->
            database.rawQuery("PRAGMA journal_mode=DELETE", null).use { it.moveToFirst() }
            database.execSQL("CREATE TABLE channels (id INTEGER PRIMARY KEY, title TEXT NOT NULL, url TEXT NOT NULL, hls INTEGER NOT NULL, kind INTEGER NOT NULL, position INTEGER NOT NULL, group_name TEXT NOT NULL DEFAULT '', logo_url TEXT, tvg_id TEXT, movie_details TEXT)")
            database.execSQL("CREATE TABLE details (total INTEGER NOT NULL, bytes INTEGER, source_url TEXT)")
            database.beginTransaction()
            try {
                // One running counter per kind, indexed by ordinal.
                val kindCounts = IntArray(ChannelKind.entries.size)
                val summary = database.compileStatement(
                    "INSERT INTO channels (title, url, hls, kind, position, group_name, logo_url, tvg_id, movie_details) " +
                        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)"
                ).use { statement ->
                    load { channel ->
                        // An import whose response is itself an HLS stream keeps only that stream;
                        // rows migrated or rebuilt from older files keep their own flags.
                        if (channel.isHls && sourceAddress != null) {
                            database.delete("channels", null, null)
                            kindCounts.fill(0)
                        }
                        val kind = channelKind(channel.url).ordinal
                        statement.bindString(1, channel.name)
                        statement.bindString(2, channel.url)
                        statement.bindLong(3, if (channel.isHls) 1 else 0)
                        statement.bindLong(4, kind.toLong())
                        // Pre-increment gives 1-based positions per kind: the first two movies get
                        // 1 and 2, and the first live channel gets 1.
                        statement.bindLong(5, (++kindCounts[kind]).toLong())
                        statement.bindString(6, channel.group)
                        if (channel.logoUrl == null) statement.bindNull(7)
                        else statement.bindString(7, channel.logoUrl)
                        if (channel.tvgId == null) statement.bindNull(8)
                        else statement.bindString(8, channel.tvgId)
                        if (channel.movieDetails == null) statement.bindNull(9)
                        else statement.bindString(9, encodeMovie(channel.movieDetails))
                        statement.executeInsert()
                    }
                }
                // A single details row records the total, byte count and source address that
                // summary() and sourceAddress() read back.
                database.execSQL(
                    "INSERT INTO details VALUES (?, ?, ?)",
                    arrayOf<Any?>(
                        summary.channelCount,
                        summary.bytesRead,
                        sourceAddress
                    )
                )
                // The unique index enforces one row per position within a kind, which page() and
                // count() depend on.
                database.execSQL("CREATE UNIQUE INDEX channel_position ON channels(kind, position)")
                database.execSQL("CREATE INDEX channel_groups ON channels(kind, group_name, position)")
                database.indexSeries()
                database.createArtworkIndex()
                // Stamping version 6 lets upgradeCatalog() skip this file.
                database.version = 6
                database.setTransactionSuccessful()
                summary
            } finally {
                database.endTransaction()
            }
        }.also { Os.rename(staging.absolutePath, catalog.absolutePath) }
    } catch (e: SQLiteFullException) {
        // This has to come before the general SQLiteException clause because it is a subclass of
        // it. A PlaylistImportException thrown by load passes through unchanged.
        throw PlaylistImportException("Espaço insuficiente no aparelho para salvar a lista completa.")
    } catch (e: SQLiteException) {
        throw PlaylistImportException("Não foi possível gravar o catálogo no armazenamento do aparelho.")
    } catch (e: ErrnoException) {
        throw PlaylistImportException("Não foi possível substituir o catálogo salvo no aparelho.")
    } finally {
        // Runs on every path. After a successful rename the staging path is already gone.
        SQLiteDatabase.deleteDatabase(staging)
    }

    // Schema versions 1 to 5 are altered in place; anything older is rebuilt from its rows.
    private fun upgradeCatalog() {
        // Takes the write lock so that an upgrade never overlaps an import or migration, and the
        // version is read inside the lock.
        synchronized(writeLock) {
            val version = readCatalog { it.version }
            if (version >= 6) return
            // Upgrades are cumulative: each check catches every older version, and a version-5
            // file only gains source_url and the artwork index. Because everything runs in one
            // transaction, a failed step leaves the file at its old version.
            if (version in 1..5) try {
                SQLiteDatabase.openDatabase(
                    catalog.absolutePath,
                    null,
                    SQLiteDatabase.OPEN_READWRITE or SQLiteDatabase.NO_LOCALIZED_COLLATORS
                ).use { database ->
                    database.beginTransaction()
                    try {
                        // Version 1 lacks group_name and logo_url, and the groups index needs
                        // group_name, so the index is created right after the column.
                        if (version == 1) {
                            database.execSQL("ALTER TABLE channels ADD COLUMN group_name TEXT NOT NULL DEFAULT ''")
                            database.execSQL("ALTER TABLE channels ADD COLUMN logo_url TEXT")
                            database.execSQL("CREATE INDEX channel_groups ON channels(kind, group_name, position)")
                        }
                        if (version <= 2)
                            database.execSQL("ALTER TABLE channels ADD COLUMN tvg_id TEXT")
                        if (version <= 3)
                            database.execSQL("ALTER TABLE channels ADD COLUMN movie_details TEXT")
                        if (version <= 4) database.indexSeries()
                        database.execSQL("ALTER TABLE details ADD COLUMN source_url TEXT")
                        database.createArtworkIndex()
                        database.version = 6
                        database.setTransactionSuccessful()
                    } finally {
                        database.endTransaction()
                    }
                }
            } catch (e: SQLiteException) {
                throw PlaylistImportException("Não foi possível atualizar o catálogo para exibir categorias.")
            } else write(load = { save ->
                readCatalog { database ->
                    var total = 0
                    // Version 0 or unknown: the old file is read while write() builds a new one,
                    // and only title, url and hls are kept. Ordering by id keeps the insertion
                    // order, so positions come out as they were. The source address stays null.
                    database.rawQuery("SELECT title, url, hls FROM channels ORDER BY id", null).use { cursor ->
                        while (cursor.moveToNext()) {
                            save(
                                PlaylistChannel(
                                    cursor.getString(0),
                                    cursor.getString(1),
                                    cursor.getInt(2) != 0
                                )
                            )
                            total++
                        }
                    }
                    // The old byte count is carried over when one was recorded.
                    val bytes = database.rawQuery("SELECT bytes FROM details", null).use { cursor ->
                        if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0) else null
                    }
                    PlaylistSummary(total, bytes)
                }
            })
        }
    }

    // Converts the old JSON playlist file into a catalog database.
    private fun migrate() {
        synchronized(writeLock) {
            // Checked again under the lock because another thread may have created the catalog
            // between the caller's check and this point.
            if (catalog.exists() || !legacy.baseFile.exists()) return
            write(load = { save ->
                var total = 0
                try {
                    // The JSON must be an array of [title, url, hls] arrays, and each inner array
                    // becomes one saved channel.
                    JsonReader(
                        BufferedReader(InputStreamReader(legacy.openRead(), Charsets.UTF_8), 8 * 1024)
                    ).use { reader ->
                        reader.beginArray()
                        while (reader.hasNext()) {
                            reader.beginArray()
                            save(PlaylistChannel(reader.nextString(), reader.nextString(), reader.nextBoolean()))
                            reader.endArray()
                            total++
                        }
                        reader.endArray()
                    }
                } catch (e: IOException) {
                    throw PlaylistImportException("Não foi possível ler a lista salva anteriormente.")
                } catch (e: IllegalStateException) {
                    // JsonReader raises this when a token has the wrong type, such as a number
                    // where the title string should be.
                    throw PlaylistImportException("A lista salva anteriormente está inválida.")
                }
                PlaylistSummary(total, null)
            })
        }
    }

    private companion object {
        /**
         * Kept in the companion object, so the lock is shared by every instance in the process,
         * including two caches on the same directory.
         */
        private val writeLock = Any()
    }
}

// Channels, movies, series and episodes are listed in pages of this many.
const val CHANNEL_PAGE_SIZE = 50

/*
 * Converts MovieDetails to and from a JSON string: encodeMovie writes seven fields under fixed
 * keys and decodeMovie reads those same keys back, so the key names must stay matched.
 */

/**
 * Returns null for a null or malformed string. A valid object with some keys missing still yields
 * MovieDetails, with those fields null.
 */
fun decodeMovie(raw: String?): MovieDetails? {
    if (raw == null) return null
    return try {
        val o = JSONObject(raw)
        MovieDetails(
            synopsis = o.decodeMovieField("synopsis"),
            year = o.decodeMovieField("year"),
            genre = o.decodeMovieField("genre"),
            duration = o.decodeMovieField("duration"),
            rating = o.decodeMovieField("rating"),
            backdrop = o.decodeMovieField("backdrop"),
            trailer = o.decodeMovieField("trailer")
        )
    } catch (_: JSONException) {
        null
    }
}

/**
 * Null fields are left out of the output, because JSONObject.put with a null value stores nothing.
 */
internal fun encodeMovie(details: MovieDetails): String = JSONObject()
        .put("synopsis", details.synopsis)
        .put("year", details.year)
        .put("genre", details.genre)
        .put("duration", details.duration)
        .put("rating", details.rating)
        .put("backdrop", details.backdrop)
        .put("trailer", details.trailer)
        .toString()

// Missing or blank fields are treated as absent.
private fun JSONObject.decodeMovieField(name: String): String? = optString(name).takeIf { it.isNotBlank() }
