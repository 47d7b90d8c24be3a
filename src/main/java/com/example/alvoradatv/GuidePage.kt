package com.example.alvoradatv

/**
 * One page of guide rows, plus whether another page follows.
 */
data class GuidePage(val rows: List<GuideRow>, val hasNext: Boolean)
