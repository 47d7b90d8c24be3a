/*
 * Fetches series artwork from a player_api.php endpoint and parses the JSON it returns.
 * fromPlaylist and fromEpisode build a provider from a playlist or episode address: they recover
 * the host, base path and credentials, then create rebuilds the endpoint. catalog streams the
 * series list into a SeriesArtworkIndex, and episodeImages maps (season, episode) pairs to image
 * URLs. Both go through request, which hands each parser a callback that checks for cancellation.
 * One catalog is cached in the companion object, guarded by a mutex, keyed by a hash of endpoint
 * and credentials.
 */
package com.example.alvoradatv

import android.os.SystemClock
import android.util.JsonReader
import android.util.JsonToken
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class SeriesArtworkProvider private constructor(
    private val api: URI,
    private val credentials: String
) {
    /**
     * Kept as a List rather than a ByteArray so that == in catalog compares the bytes, not the
     * array identity.
     */
    private val cacheKey = MessageDigest.getInstance("SHA-256")
        .digest("$api$credentials".toByteArray())
        .toList()

    suspend fun catalog(): SeriesArtworkIndex? = withContext(Dispatchers.IO) {
        catalogMutex.withLock {
            val now = SystemClock.elapsedRealtime()
            // An entry is reused only for the same endpoint and credentials before it expires, so
            // a cached null, which is a failed fetch, also short-circuits. For example, a failure
            // at 1000 ms is served as null until 21000 ms.
            cachedCatalog?.takeIf { it.key == cacheKey && now < it.expires }?.let {
                return@withLock it.catalog
            }
            // The expiry is taken after the request finishes, so time spent fetching does not
            // shorten the cache lifetime.
            request("get_series") { reader, stop -> readCatalog(reader, stop) }.also { index ->
                // A failed fetch is cached briefly, a successful one for longer.
                cachedCatalog = CachedCatalog(
                    cacheKey,
                    SystemClock.elapsedRealtime() + if (index == null) 20_000L else 600_000L,
                    index
                )
            }
        }
    }

    suspend fun episodeImages(seriesId: Long): Map<Pair<Int, Int>, String> =
        withContext(Dispatchers.IO) {
            request("get_series_info&series_id=$seriesId") { reader, stop ->
                readEpisodeImages(reader, stop)
            }.orEmpty()
        }

    private suspend fun <T> request(
        action: String,
        read: (JsonReader, () -> Unit) -> T
    ): T? = withContext(Dispatchers.IO) {
        var connection: HttpURLConnection? = null
        try {
            connection = URI.create("$api?$credentials&action=$action").toURL()
                .openConnection() as HttpURLConnection
            connection.connectTimeout = 8_000
            connection.readTimeout = 10_000
            // With redirects off, any 3xx response falls into the non-200 check below and yields
            // null.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Accept", "application/json")
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return@withContext null
            // The 35-second deadline covers the whole body read and is separate from the per-read
            // timeout above.
            val deadline = SystemClock.elapsedRealtime() + 35_000L
            val input = BoundedArtworkInput(connection.inputStream, deadline)
            return@withContext JsonReader(InputStreamReader(input, Charsets.UTF_8)).use { reader ->
                // The parser calls back here so a cancelled coroutine stops reading early.
                read(reader) { ensureActive() }
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: IOException) {
            return@withContext null
        } catch (_: IllegalStateException) {
            return@withContext null
        } catch (_: IllegalArgumentException) {
            // IllegalArgumentException can come from URI.create when the action or credentials
            // form a malformed address.
            return@withContext null
        } finally {
            connection?.disconnect()
        }
    }

    private fun readCatalog(reader: JsonReader, stop: () -> Unit): SeriesArtworkIndex {
        val rows = mutableListOf<ProviderSeriesArt>()
        reader.beginArray()
        // The top level must be an array; any element that is not an object is skipped.
        while (reader.hasNext()) {
            stop()
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue()
                continue
            }
            var id: Long? = null
            var title: String? = null
            var year: String? = null
            var poster: String? = null
            var backdrop: String? = null
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "series_id" -> id = reader.scalar()?.toLongOrNull()
                    "name" -> title = reader.scalar()
                    "release_date", "year", "releaseDate", "releasedate" ->
                        reader.scalar()?.take(4)
                            ?.takeIf { it.length == 4 && it.all(Char::isDigit) }
                            ?.let { year = it }
                    "cover" -> imageUrl(reader.scalar())?.let { poster = it }
                    "cover_big" -> imageUrl(reader.scalar())?.let {
                        if (poster == null) poster = it
                    }
                    "backdrop_path" -> backdrop = reader.firstImage()
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            // Rows missing a name or a series_id are dropped, as are blank titles and ids of zero
            // or less.
            val item = title ?: continue
            val seriesId = id ?: continue
            if (item.isNotBlank() && seriesId > 0) {
                // Image checks run only when the title itself has no adultTerms match. A matching
                // image file name then clears that image, but the row is kept.
                val clean = !adultTerms.containsMatchIn(words(item))
                if (poster != null && clean && isAdultImage(poster)) poster = null
                if (backdrop != null && clean && isAdultImage(backdrop)) backdrop = null
                rows += ProviderSeriesArt(seriesId, item, year, poster, backdrop)
            }
        }
        reader.endArray()
        return SeriesArtworkIndex(rows)
    }

    private fun readEpisodeImages(
        reader: JsonReader,
        stop: () -> Unit
    ): Map<Pair<Int, Int>, String> {
        val rows = linkedMapOf<Pair<Int, Int>, String>()
        val ambiguous = mutableSetOf<Pair<Int, Int>>()
        reader.beginObject()
        while (reader.hasNext()) {
            // Only an "episodes" key holding an object is read; every other top-level value is
            // skipped whole.
            if (reader.nextName() != "episodes" || reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue()
                continue
            }
            reader.beginObject()
            while (reader.hasNext()) {
                // Season keys must parse as integers. Non-numeric keys, or keys whose value is not
                // an array, are skipped.
                val season = reader.nextName().toIntOrNull()
                if (season == null || reader.peek() != JsonToken.BEGIN_ARRAY) {
                    reader.skipValue()
                    continue
                }
                reader.beginArray()
                while (reader.hasNext()) {
                    stop()
                    if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                        reader.skipValue()
                        continue
                    }
                    var number: Int? = null
                    var url: String? = null
                    reader.beginObject()
                    while (reader.hasNext()) {
                        when (reader.nextName()) {
                            "episode_num" -> number = reader.scalar()?.toIntOrNull()
                            "info" -> url = reader.episodeImage()
                            else -> reader.skipValue()
                        }
                    }
                    reader.endObject()
                    val episode = number ?: continue
                    val image = url ?: continue
                    // Filtered images are discarded before the duplicate check, so they never make
                    // an episode ambiguous.
                    if (!isAdultImage(image)) {
                        val key = season to episode
                        val existing = rows[key]
                        // Episodes listed twice with different images are dropped entirely.
                        if (existing != null && existing != image) ambiguous += key
                        rows[key] = image
                    }
                }
                reader.endArray()
            }
            reader.endObject()
        }
        reader.endObject()
        // For example, season 1 episode 3 seen with a.jpg and then b.jpg is removed, while a
        // repeat of a.jpg alone keeps it.
        ambiguous.forEach { rows.remove(it) }
        return rows
    }

    /**
     * Takes the first usable URL among movie_image, cover and cover_big in the order they appear
     * in the JSON, not in a fixed priority.
     */
    private fun JsonReader.episodeImage(): String? {
        if (peek() != JsonToken.BEGIN_OBJECT) {
            skipValue()
            return null
        }
        var image: String? = null
        beginObject()
        while (hasNext()) {
            when (nextName()) {
                "movie_image", "cover", "cover_big" ->
                    imageUrl(scalar())?.let { if (image == null) image = it }
                else -> skipValue()
            }
        }
        endObject()
        return image
    }

    private fun JsonReader.firstImage(): String? {
        // A single value is accepted as well as an array; from an array, the first element that
        // passes imageUrl wins.
        if (peek() != JsonToken.BEGIN_ARRAY) return imageUrl(scalar())
        var image: String? = null
        beginArray()
        while (hasNext()) {
            imageUrl(scalar())?.let { if (image == null) image = it }
        }
        endArray()
        return image
    }

    private fun imageUrl(raw: String?): String? {
        // Blank values and the literal text "null" count as absent.
        val address = raw?.takeIf { it.isNotBlank() && it != "null" } ?: return null
        val value = runCatching { api.resolve(address.trim().replace(" ", "%20")) }.getOrNull()
            ?.takeIf { it.isWebEndpoint() && it.rawUserInfo == null }
        return value?.toString()
    }

    private fun isAdultImage(address: String): Boolean =
        adultTerms.containsMatchIn(words(URI(address).path.orEmpty().substringAfterLast('/')))

    private data class CachedCatalog(
        val key: List<Byte>,
        val expires: Long,
        val catalog: SeriesArtworkIndex?
    )

    companion object {
        // One slot is shared by every provider, so fetching with other credentials replaces the
        // entry instead of adding one.
        private var cachedCatalog: CachedCatalog? = null
        private val catalogMutex = Mutex()

        fun fromPlaylist(value: String?): SeriesArtworkProvider? {
            val source = parseWebAddress(value) ?: return null
            val path = source.path
            if (!path.endsWith("/get.php", ignoreCase = true)) return null
            // Keys are lowercased and values are taken after the first '='. With a repeated key,
            // the last occurrence wins.
            val query = source.rawQuery.orEmpty()
                .split('&')
                .associate { it.substringBefore('=').lowercase() to it.substringAfter('=', "") }
            val user = query["username"]?.decodeQuery() ?: return null
            val credential = query["password"]?.decodeQuery() ?: return null
            return create(source, path.substringBeforeLast('/'), user, credential)
        }

        fun fromEpisode(value: String?): SeriesArtworkProvider? {
            val source = parseWebAddress(value) ?: return null
            val segments = source.rawPath.split('/')
            // The path must end in series/user/password/file. /base/series/u/p/1.mkv splits into
            // six segments, so start is 2 and the base path is "/base". Fewer than five segments
            // give start below 1 and are rejected.
            val start = segments.size - 4
            if (start < 1 || !segments[start].equals("series", ignoreCase = true)) return null
            val path = segments.take(start).joinToString("/")
            // A '+' is escaped first so that it survives decoding as a literal plus instead of
            // turning into a space.
            val user = segments[start + 1].replace("+", "%2B").decodeQuery() ?: return null
            val credential = segments[start + 2].replace("+", "%2B").decodeQuery() ?: return null
            return create(source, path, user, credential)
        }

        private fun create(
            source: URI,
            path: String,
            user: String,
            credential: String
        ): SeriesArtworkProvider? {
            if (user.isBlank() || credential.isBlank()) return null
            val endpoint = runCatching {
                // Only scheme, host and port are carried over, so user info, query and fragment of
                // the source are dropped; a missing port stays -1.
                URI(source.scheme, null, source.host, source.port, "$path/player_api.php", null, null)
            }.getOrNull() ?: return null
            val query = buildString {
                append("username=")
                append(URLEncoder.encode(user, "UTF-8"))
                append("&password=")
                append(URLEncoder.encode(credential, "UTF-8"))
            }
            return SeriesArtworkProvider(endpoint, query)
        }

        private fun String.decodeQuery(): String? =
            runCatching { URLDecoder.decode(this, "UTF-8") }.getOrNull()
    }
}
