/*
 * Holds one guide entry: channel key, title, and start and end times.
 */
package com.example.alvoradatv

data class EpgProgramme(
    val channel: String,
    val title: String,
    val start: Long,
    val end: Long
)
