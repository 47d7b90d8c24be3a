/*
 * After a successful import, counts down three seconds and then puts the screen state back to its
 * starting values.
 */
package com.example.alvoradatv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun importCountdownReset(
    importStage: MutableState<ImportStage>,
    countdown: MutableState<Int?>,
    settingsOpen: MutableState<Boolean>,
    section: MutableState<TvSection>,
    page: MutableState<Int>,
    sectionCount: MutableState<Int>,
    selectedIndex: MutableState<Int>,
    channels: MutableState<List<PlaylistChannel>>,
    status: MutableState<String>
) {
    // Any stage other than SUCCESS returns at once and leaves every state untouched, the countdown
    // included.
    if (importStage.value != ImportStage.SUCCESS) return

    // Shows 3, then 2, then 1, one second apart, so the reset happens about three seconds after
    // the call.
    for (second in 3 downTo 1) {
        countdown.value = second
        delay(1_000)
    }
    countdown.value = null

    settingsOpen.value = false
    section.value = TvSection.HOME
    page.value = 0
    sectionCount.value = 0
    selectedIndex.value = -1
    channels.value = emptyList()
    status.value = ""
    // IDLE is set last, so running this again with the same state exits at the SUCCESS check.
    importStage.value = ImportStage.IDLE
}
