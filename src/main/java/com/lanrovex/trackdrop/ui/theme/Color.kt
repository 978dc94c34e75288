package com.lanrovex.trackdrop.ui.theme

import androidx.compose.ui.graphics.Color

// The social feed cards' colours.
val Cream100 = Color(0xFFFFF6E3)
val Cream200 = Color(0xFFE9DDC7)
val SurfaceContainer = Color(0xFF211D30)
