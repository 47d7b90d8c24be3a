/*
 * Wraps a stream so that every successful read adds its byte count to a running total, then checks
 * the size cap and the deadline, throwing an IOException once either is exceeded.
 */
package com.example.alvoradatv

import android.os.SystemClock
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream

internal class BoundedArtworkInput(
    input: InputStream,
    private val deadline: Long
) : FilterInputStream(input) {
    /**
     * Shared by both read overloads; deadline is compared with SystemClock.elapsedRealtime(), so
     * it must be an absolute time on that clock.
     */
    private var bytesRead = 0L

    @Throws(IOException::class)
    override fun read(): Int = super.read().also { result -> if (result >= 0) account(1) }

    @Throws(IOException::class)
    override fun read(bytes: ByteArray, offset: Int, length: Int): Int {
        return super.read(bytes, offset, length).also { result -> if (result > 0) account(result) }
    }

    // Fails once more than 24 MiB were read or the deadline has passed.
    @Throws(IOException::class)
    private fun account(size: Int) {
        bytesRead += size
        if (bytesRead > MAX_ARTWORK_PAYLOAD || SystemClock.elapsedRealtime() > deadline) {
            throw IOException("Metadados de séries excederam o limite de leitura.")
        }
    }
}
