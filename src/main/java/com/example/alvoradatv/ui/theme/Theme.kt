package com.example.alvoradatv.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/** The app's theme: Material 3's dark colours, since every screen draws on a dark background. */
@Composable
fun AlvoradaTVTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = darkColorScheme(), content = content)
}
