/*
 * A newer APK named by the update manifest: its download address, its size in bytes and its
 * lowercase hex SHA-256.
 */
package com.example.alvoradatv

import java.net.URI

data class UpdateRelease(val url: URI, val size: Long, val sha256: String)
