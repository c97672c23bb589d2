/*
 * Defines the SDK's fixed colour, type and shape values. It also provides a composable that wraps
 * content in a Material theme built from two of those colours.
 */
package io.intercom.android.sdk.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.lightColors
import androidx.compose.material3.Shapes
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp

data class IntercomColors(
    val action: Color = Color(0xFF1F4DD8),
    val bubbleBackground: Color = Color(0xFFF1F1F1),
    val descriptionText: Color = Color(0xFF6E6E6E),
)

data class IntercomTypography(
    val type04: TextStyle = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Normal, lineHeight = 20.sp),
    val type05: TextStyle = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Normal, lineHeight = 18.sp),
)

/**
 * Plain values rather than composition locals, so every reader gets the same defaults and no
 * subtree can override them.
 */
object IntercomTheme {
    val colors = IntercomColors()
    val shapes = Shapes(small = RoundedCornerShape(16.dp))
    val typography = IntercomTypography()
}

/**
 * Material colours matching the SDK's, so contentColorFor gives white on the action colour and
 * black on the bubble background.
 */
@Composable
fun IntercomTheme(content: @Composable () -> Unit) {
    // Only primary and surface are set; every other colour comes from lightColors' defaults.
    MaterialTheme(
        colors = lightColors(primary = IntercomTheme.colors.action, surface = IntercomTheme.colors.bubbleBackground),
        content = content
    )
}
