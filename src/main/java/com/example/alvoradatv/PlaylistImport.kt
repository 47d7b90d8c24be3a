/*
 * Downloads an M3U playlist over HTTP or HTTPS and passes each playable entry to a callback as a
 * PlaylistChannel. importPlaylist checks the address and the cleartext policy, opens the
 * connection and reports progress when the size is known. It then decodes the body as UTF-8 lines
 * and hands them to parsePlaylist. parsePlaylist reads the lines once, storing #EXTINF and #EXTGRP
 * data as pending state that the next URL line uses and then clears. The helpers resolve relative
 * links against the final URL, keep only http or https URIs that have a host, and read attributes
 * with regexes.
 */
package com.example.alvoradatv

import android.os.Build
import android.os.SystemClock
import android.security.NetworkSecurityPolicy
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.net.UnknownServiceException
import kotlin.text.Charsets

internal const val MAX_LINE_LENGTH = 64 * 1024

internal const val MAX_PLAYLIST_BYTES = 2_000_000_000L

/**
 * Thirty minutes, turned into an absolute deadline that PlaylistInput receives together with the
 * stream.
 */
private const val DOWNLOAD_TIMEOUT_MS = 30 * 60 * 1000L

/**
 * Each pattern is compiled once. The alternations accept several spellings of one field, and the
 * first match in the line wins.
 */
private val groupAttribute = attributePattern("group-title")
private val idAttribute = attributePattern("tvg-id")
private val logoAttribute = attributePattern("tvg-logo")
private val seriesCoverAttribute = attributePattern("(?:tvg-cover|cover-url|cover|poster-url|poster)")
private val synopsisAttribute = attributePattern("(?:plot|description|tvg-description)")
private val yearAttribute = attributePattern("(?:year|release-year)")
private val genreAttribute = attributePattern("(?:genre|tvg-genre)")
private val durationAttribute = attributePattern("(?:duration|runtime)")
private val ratingAttribute = attributePattern("(?:rating|imdb-rating)")
private val backdropAttribute = attributePattern("(?:backdrop-url|backdrop|fanart|tvg-backdrop)")
private val trailerAttribute = attributePattern("(?:trailer-url|trailer)")

/** Classifica links em estilo Xtream sem depender só do nome do grupo. */
fun channelKind(url: String): ChannelKind = runCatching { channelKind(URI(url)) }.getOrDefault(ChannelKind.LIVE)

/**
 * Only the first path segment is compared, ignoring case: "/movie/u/p/1.mp4" gives MOVIES, and
 * "/live/..." or an empty path gives LIVE. The public overload also returns LIVE when the string
 * is not a valid URI.
 */
private fun channelKind(stream: URI): ChannelKind =
    when ((stream.path.orEmpty().trimStart('/').substringBefore('/')).lowercase()) {
        "movie" -> ChannelKind.MOVIES
        "series" -> ChannelKind.SERIES
        else -> ChannelKind.LIVE
    }

/**
 * Blocks on network I/O, so call it off the main thread. It returns the entry count and the bytes
 * read, or null bytes for HLS, and turns setup, HTTP status and timeout failures into
 * PlaylistImportException.
 */
fun importPlaylist(
    address: String,
    onProgress: (Int?) -> Unit = {},
    emit: (PlaylistChannel) -> Unit
): PlaylistSummary {
    val source = webUri(address) ?: throw PlaylistImportException("Informe uma URL completa em HTTP ou HTTPS.")
    // The per-host cleartext query exists only from API 24, so older devices skip this check.
    if (source.scheme.equals("http", ignoreCase = true) &&
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
        !NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted(source.host)
    ) {
        throw PlaylistImportException("Esta versão do Alvorada TV bloqueou HTTP para o endereço da lista.")
    }

    val connection = source.toURL().openConnection() as HttpURLConnection
    try {
        connection.connectTimeout = 12_000
        connection.readTimeout = 25_000
        // Asking for the identity encoding keeps Content-Length in the same units as the raw bytes
        // counted for progress.
        connection.setRequestProperty("Accept-Encoding", "identity")
        // Prazo total para baixar a lista inteira.
        val deadline = SystemClock.elapsedRealtime() + DOWNLOAD_TIMEOUT_MS
        // Reading responseCode sends the request. After that, connection.url holds the final URL
        // after any followed redirect, and relative entries are resolved against it.
        val status = connection.responseCode
        if (status !in 200..299) throw PlaylistImportException("O servidor retornou HTTP $status.")
        val resolved = webUri(connection.url.toString())
            ?: throw PlaylistImportException("O servidor redirecionou para um endereço inválido.")
        // Content-Length counts only when it is positive and the response is not compressed.
        // Otherwise progress is reported as null, meaning indeterminate.
        val length = connection.getHeaderField("Content-Length")?.toLongOrNull()?.takeIf { it > 0 }
            ?.takeIf { connection.contentEncoding.isNullOrBlank() || connection.contentEncoding.equals("identity", ignoreCase = true) }
        var lastProgress: Int? = null
        onProgress(if (length != null) 0 else null)
        val input = PlaylistInput(connection.inputStream, deadline) { received ->
            val progress = length?.let { (received * 100 / it).coerceIn(0, 99).toInt() }
            if (progress != lastProgress) {
                lastProgress = progress
                onProgress(progress)
            }
        }
        // useLines closes the reader after parsing, even if parsePlaylist throws.
        val (count, isHls) = PlaylistReader(InputStreamReader(input, Charsets.UTF_8)).buffered().useLines { lines ->
            parsePlaylist(lines, resolved, emit)
        }
        // Listas HLS não informam o tamanho baixado.
        return PlaylistSummary(count, if (isHls) null else input.bytesRead)
    } catch (_: SocketTimeoutException) {
        throw PlaylistImportException("O servidor da lista demorou para responder. Tente novamente.")
    } catch (_: UnknownServiceException) {
        throw PlaylistImportException("O servidor da lista usou uma conexão incompatível. Confira a URL.")
    } finally {
        connection.disconnect()
    }
}

/**
 * Needs the #EXTM3U header first. It returns the number of channels emitted and whether the
 * content was an HLS stream, and throws when the header is missing or no usable URL is found.
 */
@Throws(PlaylistImportException::class)
fun parsePlaylist(lines: Sequence<String>, source: URI, emit: (PlaylistChannel) -> Unit): PlaylistFormat {
    // One iterator is shared: the header search consumes lines only up to the header, and the loop
    // below continues from the next line.
    val iterator = lines.iterator()
    val firstContent = iterator.asSequence()
        .map { it.trim().removePrefix("\uFEFF").trimStart() }
        .firstOrNull { it.isNotEmpty() }
    // An empty body gives null here and is rejected as well.
    if (firstContent?.startsWith("#EXTM3U", ignoreCase = true) != true) {
        throw PlaylistImportException("O endereço respondeu, mas o conteúdo não é uma lista M3U.")
    }

    var imported = 0
    var pendingName: String? = null
    var pendingGroup = ""
    var pendingLogo: String? = null
    var pendingTvgId: String? = null
    var pendingMetadata = ""
    while (iterator.hasNext()) {
        val line = iterator.next().trim()
        when {
            // An #EXT-X- tag means the response is itself an HLS playlist. One channel pointing at
            // the source is emitted, and the remaining lines are never read.
            line.startsWith("#EXT-X-", ignoreCase = true) -> {
                emit(PlaylistChannel("Stream HLS", source.toString(), true))
                return PlaylistFormat(1, isHls = true)
            }
            line.startsWith("#EXTINF:", ignoreCase = true) -> {
                // For `#EXTINF:-1 group-title="A, B",Film`, the separator is the comma before
                // Film. Without any comma the name is null and the whole line counts as metadata.
                val separator = metadataEnd(line)
                pendingName = if (separator < line.length) line.substring(separator + 1).trim() else null
                pendingMetadata = line.substring(0, separator)
                pendingGroup = attribute(pendingMetadata, groupAttribute).orEmpty()
                pendingTvgId = attribute(pendingMetadata, idAttribute)
                pendingLogo = attribute(pendingMetadata, logoAttribute)?.let { raw ->
                    runCatching { source.resolve(raw) }.getOrNull()?.takeIf(::isWebUri)?.toString()
                }
            }
            // #EXTGRP is used only when group-title gave no group. An #EXTINF that comes later
            // still overwrites it.
            line.startsWith("#EXTGRP:", ignoreCase = true) && pendingGroup.isEmpty() ->
                pendingGroup = line.substringAfter(':').trim()
            // Pending data is cleared even when the URL is rejected, so metadata never carries
            // over to the next entry.
            line.isNotEmpty() && !line.startsWith('#') -> {
                val stream = runCatching { source.resolve(line) }.getOrNull()?.takeIf(::isWebUri)
                if (stream != null) {
                    imported++
                    val title = pendingName?.takeIf { it.isNotBlank() } ?: "Canal $imported"
                    // Séries usam capa/pôster; canais usam o logo comum.
                    val image = if (channelKind(stream) == ChannelKind.SERIES) {
                        attribute(pendingMetadata, seriesCoverAttribute)?.let { raw ->
                            runCatching { source.resolve(raw) }.getOrNull()?.takeIf(::isWebUri)?.toString()
                        } ?: pendingLogo
                    } else pendingLogo
                    // Only movies and series get detail fields.
                    val details = if (channelKind(stream) != ChannelKind.LIVE) movieDetails(pendingMetadata, source) else null
                    emit(PlaylistChannel(title, stream.toString(), group = pendingGroup, logoUrl = image, tvgId = pendingTvgId, movieDetails = details))
                }
                pendingName = null
                pendingGroup = ""
                pendingLogo = null
                pendingTvgId = null
                pendingMetadata = ""
            }
        }
    }
    // A valid header followed only by comments or rejected URLs still fails here.
    if (imported == 0) throw PlaylistImportException("Nenhum canal HTTP ou HTTPS foi encontrado.")
    return PlaylistFormat(imported)
}

private fun webUri(value: String): URI? = runCatching { URI(value) }.getOrNull()?.takeIf(::isWebUri)

private fun isWebUri(uri: URI): Boolean =
    (uri.scheme.equals("http", ignoreCase = true) || uri.scheme.equals("https", ignoreCase = true)) &&
        !uri.host.isNullOrBlank()

/**
 * Text fields are cut to 2000 characters. Year must be exactly four digits. Rating accepts a
 * decimal comma and must fall between 0 and 10, so "7,5" is kept as written. The result is null
 * when it equals a default MovieDetails().
 */
private fun movieDetails(attributes: String, source: URI): MovieDetails? {
    if (attributes.isBlank()) return null
    fun field(regex: Regex) = attribute(attributes, regex)?.take(2000)
    fun image(regex: Regex) = attribute(attributes, regex)?.let { raw ->
        runCatching { source.resolve(raw) }.getOrNull()?.takeIf(::isWebUri)?.toString()
    }
    val details = MovieDetails(
        synopsis = field(synopsisAttribute),
        year = field(yearAttribute)?.takeIf { it.length == 4 && it.all(Char::isDigit) },
        genre = field(genreAttribute),
        duration = field(durationAttribute),
        rating = field(ratingAttribute)?.takeIf { it.replace(',', '.').toDoubleOrNull()?.let { v -> v in 0.0..10.0 } == true },
        backdrop = image(backdropAttribute),
        trailer = image(trailerAttribute)
    )
    return details.takeIf { it != MovieDetails() }
}

/**
 * The leading whitespace stops "tvg-id" from matching inside a longer name such as "xtvg-id". The
 * value can be double-quoted, single-quoted, or bare up to whitespace or a comma.
 */
private fun attributePattern(name: String) = Regex(
    """\s$name\s*=\s*(?:"([^"]*)"|'([^']*)'|([^\s,]+))""",
    RegexOption.IGNORE_CASE
)

/**
 * A quoted empty value gives a blank group, so the result is null rather than "".
 */
private fun attribute(line: String, pattern: Regex): String? =
    pattern.find(line)?.groupValues?.drop(1)?.firstOrNull { it.isNotBlank() }?.trim()

/**
 * A quote opens only right after '=', skipping whitespace between them, so an apostrophe in a bare
 * value such as x=O'Neil does not hide the comma that follows. Returns line.length when there is
 * no unquoted comma.
 */
private fun metadataEnd(line: String): Int {
    var quote: Char? = null
    var previous = ':'
    for (index in line.indices) {
        val ch = line[index]
        if (quote == null) {
            // Ignore comma inside quoted EXTINF attributes (e.g. group-title="Movies, Action").
            if ((ch == '"' || ch == '\'') && previous == '=') quote = ch
            else if (ch == ',') return index
        } else if (ch == quote) {
            quote = null
        }
        if (!ch.isWhitespace()) previous = ch
    }
    return line.length
}
