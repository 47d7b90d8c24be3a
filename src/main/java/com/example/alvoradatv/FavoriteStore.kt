/*
 * Saves and loads favourite channels as a JSON array of [name, url, isHls] arrays in an
 * AtomicFile. Both methods are synchronized on the store, so a read never overlaps a write. A
 * missing or malformed file reads as an empty list. A write replaces the file only when it
 * completes; on failure the old file is kept and the error is rethrown.
 */
package com.example.alvoradatv

import android.util.AtomicFile
import android.util.JsonReader
import android.util.JsonWriter
import java.io.File
import java.io.IOException

class FavoriteStore(file: File) {
    private val file = AtomicFile(file)

    @Synchronized
    fun read(): List<PlaylistChannel> = try {
        JsonReader(file.openRead().bufferedReader()).use {
            val channels = mutableListOf<PlaylistChannel>()
            it.beginArray()
            while (it.hasNext()) {
                it.beginArray()
                // Must read fields in the same order write emits them.
                channels += PlaylistChannel(it.nextString(), it.nextString(), it.nextBoolean())
                it.endArray()
            }
            it.endArray()
            channels
        }
    } catch (error: IOException) {
        emptyList()
    } catch (error: IllegalStateException) {
        emptyList()
    }

    @Synchronized
    fun write(channels: List<PlaylistChannel>) {
        val output = file.startWrite()
        try {
            val json = JsonWriter(output.bufferedWriter())
            json.beginArray()
            for (channel in channels) {
                json.beginArray()
                json.value(channel.name).value(channel.url).value(channel.isHls)
                json.endArray()
            }
            json.endArray()
            // Pushes buffered JSON into the stream before finishWrite commits it.
            json.flush()
            file.finishWrite(output)
        } catch (error: Exception) {
            file.failWrite(output)
            throw error
        }
    }
}
