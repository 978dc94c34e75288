/*
 * Holds an artwork image together with its primary and secondary colors as one cacheable value.
 */
package com.lanrovex.trackdrop.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap

internal data class AmbientFrame(
  val image: ImageBitmap,
  val primary: Color,
  val secondary: Color,
)
