/*
 * Pairs one page of channels with a separately supplied total count.
 */
package com.example.alvoradatv

data class CatalogPage(
    val items: List<PlaylistChannel>,
    val total: Int
)
