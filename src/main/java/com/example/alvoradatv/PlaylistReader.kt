/*
 * Passes characters through unchanged while counting the current line's length across read calls,
 * throwing PlaylistImportException once a line exceeds 65536 characters; the check runs after the
 * characters are already in the caller's buffer.
 */
package com.example.alvoradatv

import java.io.FilterReader
import java.io.Reader

internal class PlaylistReader(reader: Reader) : FilterReader(reader) {
    private var lineLength = 0

    override fun read(buffer: CharArray, offset: Int, length: Int): Int =
        super.read(buffer, offset, length).also { count ->
            for (index in offset until offset + count) {
                checkCharacter(buffer[index])
            }
        }

    override fun read(): Int = super.read().also { value ->
        if (value != -1) checkCharacter(value.toChar())
    }

    // Tracks the current line length and rejects overly long lines.
    private fun checkCharacter(character: Char) {
        // Either '\n' or '\r' restarts the count, so a CRLF ending simply resets twice.
        lineLength = when (character) {
            '\n', '\r' -> 0
            else -> lineLength + 1
        }
        if (lineLength > MAX_LINE_LENGTH) {
            throw PlaylistImportException("A lista tem uma linha grande demais para ser lida.")
        }
    }
}
