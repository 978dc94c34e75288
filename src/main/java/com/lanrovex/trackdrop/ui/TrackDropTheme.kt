/*
 * Defines the app's dark-only Material 3 palette and a composable wrapper that applies it to all
 * content passed in.
 */
package com.lanrovex.trackdrop.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// App color palette.
val TrackDropPurple = Color(0xFFA970FF)
val TrackDropCyan = Color(0xFF1FC2ED)
val TrackDropYellow = Color(0xFFFFE000)
val TrackDropPink = Color(0xFFFF2C91)
val TrackDropBackground = Color(0xFF09080E)
val TrackDropSurface = Color(0xFF17131F)

/**
 * Maps the palette onto dark color-scheme roles; any role not set here, such as error, keeps its
 * darkColorScheme default.
 */
private val Colors: ColorScheme =
    darkColorScheme(
        primary = TrackDropYellow,
        onPrimary = Color.Black,
        secondary = TrackDropCyan,
        tertiary = TrackDropPink,
        background = TrackDropBackground,
        onBackground = Color.White,
        surface = TrackDropSurface,
        onSurface = Color.White,
    )

@Composable
fun TrackDropTheme(content: @Composable () -> Unit) {
    // Only colors are overridden, so typography and shapes keep their MaterialTheme defaults.
    MaterialTheme(colorScheme = Colors, content = content)
}
