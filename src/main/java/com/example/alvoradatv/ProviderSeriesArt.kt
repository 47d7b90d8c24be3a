/*
 * One provider series record with its title, optional year and artwork addresses.
 */
package com.example.alvoradatv

data class ProviderSeriesArt(
    val id: Long,
    val name: String,
    val year: String?,
    val cover: String?,
    val backdrop: String?
)
