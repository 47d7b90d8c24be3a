/*
 * Draws a small one-line season label, showing the season number when it is zero or above.
 */
package com.example.alvoradatv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

class SeasonLabel(
    private val season: Int,
    private val seasonsState: MutableState<List<Int>?>,
) {
    @Composable
    fun Label() {
        Text(
            text =
                if (season >= 0) {
                    "Temporada $season"
                } else {
                    // Negative season: a null list counts as empty and gives "Sem temporada";
                    // exactly one known season gives "Episódios".
                    val seasons = seasonsState.value ?: emptyList()
                    if (seasons.size == 1) "Episódios" else "Sem temporada"
                },
            fontSize = 11.sp,
            softWrap = false,
            maxLines = 1,
        )
    }
}
