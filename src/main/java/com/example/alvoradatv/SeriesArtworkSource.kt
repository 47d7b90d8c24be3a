/*
 * Normalizes series names into comparison keys and years, and provides small helpers for checking
 * web addresses and reading JSON scalars.
 */
package com.example.alvoradatv

import android.util.JsonReader
import android.util.JsonToken
import java.net.URI
import java.text.Normalizer
import java.util.Locale

internal const val MAX_ARTWORK_PAYLOAD = 24L * 1024L * 1024L

private val removableQuality = Regex("""(?:\s+|\s*[|\-–]\s*)(?:4k|uhd|fhd|full hd|hd|sd)$""", RegexOption.IGNORE_CASE)
private val endingYear = Regex("""\s*[\[(]((?:19\d{2})|(?:20\d{2}))[\])]\s*$""")

/**
 * The quality tag is removed first so that a year before it becomes the ending: "Dark (2017) - HD"
 * turns into "Dark (2017)", then "Dark", then "dark".
 */
fun seriesArtworkTitle(name: String): String =
    words(name.trim().replace(removableQuality, "").replace(endingYear, ""))

internal fun artworkYear(name: String): String? =
    endingYear.find(name.trim().replace(removableQuality, ""))?.groupValues?.get(1)

// Strips accents, lowercases and collapses everything but letters and digits into single spaces.
internal fun words(text: String): String =
    Normalizer.normalize(text, Normalizer.Form.NFD)
        .replace(marks, "")
        .lowercase(Locale.ROOT)
        .replace(punctuation, " ")
        .trim()

/**
 * Returns null for a missing, unparsable or non-web address, and for any address with user info
 * before the host.
 */
internal fun parseWebAddress(address: String?): URI? =
    address?.let { runCatching { URI(it) } }?.getOrNull()?.takeIf { endpoint ->
        endpoint.isWebEndpoint() && endpoint.rawUserInfo == null
    }

internal fun URI.isWebEndpoint(): Boolean =
    (scheme.equals("http", true) || scheme.equals("https", true)) && !host.isNullOrBlank()

/**
 * Nulls, booleans, objects and arrays are skipped entirely and give null, so the reader always
 * ends up past the value.
 */
internal fun JsonReader.scalar(): String? =
    if (peek() == JsonToken.STRING || peek() == JsonToken.NUMBER) nextString() else { skipValue(); null }

private val marks = Regex("""\p{M}+""")
private val punctuation = Regex("""[^a-z0-9]+""")
/**
 * Spaces mark the word boundaries, so this expects text that has already passed through words().
 */
internal val adultTerms = Regex("""(?:^| )(?:adult[oa]s?|xxx|porn\w*|lesbic[ao]s?)(?: |$)""")
