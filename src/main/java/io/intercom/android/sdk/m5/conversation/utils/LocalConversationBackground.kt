package io.intercom.android.sdk.m5.conversation.utils

import android.graphics.Bitmap
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.asImageBitmap

/** The conversation's background; plain white (the theme's colours) unless provided. */
val LocalConversationBackground = staticCompositionLocalOf {
    // One white 1×1 pixel as the default, so reads without a provider still get an image.
    Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        .apply { eraseColor(android.graphics.Color.WHITE) }
        .asImageBitmap()
}
