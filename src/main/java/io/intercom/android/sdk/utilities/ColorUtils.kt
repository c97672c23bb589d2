package io.intercom.android.sdk.utilities

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/** Black on light backgrounds, white on dark ones, with the given alpha. */
fun generateContrastTextColor(bgColor: Color, alpha: Float): Color =
    (if (bgColor.luminance() > 0.5f) Color.Black else Color.White).copy(alpha = alpha)
