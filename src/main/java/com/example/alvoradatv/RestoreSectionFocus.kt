/*
 * A false flag does nothing; a true one calls requestFocus on the given requester each time.
 */
package com.example.alvoradatv

import androidx.compose.ui.focus.FocusRequester

/** Devolve o foco ao atalho de seção quando solicitado. */
fun restoreSectionFocus(
    restoreSectionFocus: Boolean,
    sectionFocus: FocusRequester
) {
    if (restoreSectionFocus) {
        sectionFocus.requestFocus()
    }
}
