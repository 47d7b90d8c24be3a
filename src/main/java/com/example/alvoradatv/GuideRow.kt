package com.example.alvoradatv

/**
 * Pairs one channel's id, name and optional logo with its programmes.
 */
data class GuideRow(
    val id: String,
    val name: String,
    val logo: String?,
    val programmes: List<EpgProgramme>
)
