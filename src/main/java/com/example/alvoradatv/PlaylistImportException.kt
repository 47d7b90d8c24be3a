/*
 * Subclasses IOException, so any IOException handler also catches these import failures.
 */
package com.example.alvoradatv

import java.io.IOException

class PlaylistImportException(message: String) : IOException(message)
