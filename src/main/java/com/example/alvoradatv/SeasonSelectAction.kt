/*
 * Binds one season number to a callback, so invoking it reports that season.
 */
package com.example.alvoradatv

class SeasonSelectAction(
    private val onSeason: (Int) -> Unit,
    private val season: Int,
) : () -> Unit {
    override fun invoke() {
        onSeason(season)
    }
}
