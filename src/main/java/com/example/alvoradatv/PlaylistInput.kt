/*
 * Counts every byte read from a playlist download and aborts with PlaylistImportException once the
 * total passes 2,000,000,000 bytes or SystemClock.elapsedRealtime passes deadline; only reads that
 * pass both checks are reported to onBytesRead.
 */
package com.example.alvoradatv

import android.os.SystemClock
import java.io.FilterInputStream
import java.io.InputStream

class PlaylistInput(
    input: InputStream,
    private val deadline: Long,
    private val onBytesRead: (Long) -> Unit = {}
) : FilterInputStream(input) {
    var bytesRead = 0L
        private set

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
        super.read(buffer, offset, length).also {
            // End of stream (-1) counts as zero, so the deadline is still checked but no progress
            // is reported.
            checkDownload(it.coerceAtLeast(0))
        }

    override fun read(): Int = super.read().also {
        checkDownload(if (it == -1) 0 else 1)
    }

    // Enforces the size limit and the time deadline, then reports progress.
    private fun checkDownload(count: Int) {
        bytesRead += count
        if (bytesRead > MAX_PLAYLIST_BYTES) {
            throw PlaylistImportException("A lista excede 2 GB. Envie uma lista menor.")
        }
        if (SystemClock.elapsedRealtime() > deadline) {
            throw PlaylistImportException("A lista demorou demais para carregar. Tente novamente.")
        }
        if (count > 0) onBytesRead(bytesRead)
    }
}
