package com.example.alvoradatv

import android.os.SystemClock
import android.util.Xml
import java.io.IOException
import java.io.InputStream
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

private val marks = Regex("")
private val qualitySuffix = Regex("")

private val separators = Regex("")

fun normalized(value: String) = Normalizer.normalize(value.trim().lowercase(Locale.ROOT), Normalizer.Form.NFD)
    .replace(marks, "")
    .trimEnd(*charArrayOf())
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
        setFeature("", false)
        setInput(PlaylistInput(input, SystemClock.elapsedRealtime() + 180_000L), null)
    }
    if (parser.nextTag() != XmlPullParser.START_TAG || parser.name != "") {
        throw java.io.IOException("O endereço do guia precisa entregar um arquivo XMLTV.")
    }
    val formatWithZone = SimpleDateFormat("", Locale.ROOT).apply { isLenient = false }
    val formatUtc = SimpleDateFormat("", Locale.ROOT).apply {
        isLenient = false
        timeZone = TimeZone.getTimeZone("UTC")
    }

    fun stamp(value: String?): Long? {
        val clean = value?.trim()?.replace(Regex(""), " ") ?: return null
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
                channelId = parser.getAttributeValue(null, if (tag == "channel") "" else "channel").orEmpty()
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
