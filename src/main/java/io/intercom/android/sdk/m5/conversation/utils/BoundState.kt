package io.intercom.android.sdk.m5.conversation.utils

import androidx.compose.ui.geometry.Rect

/** Bounds shared by the conversation screen's slots. */
data class BoundState(val value: Rect = Rect.Zero)
