package io.intercom.android.sdk.m5.conversation.ui

import androidx.compose.foundation.ScrollState

/**
 * Scrolls to the bottom of the chat.
 */
internal suspend fun scrollToMax(scrollState: ScrollState) {
    // maxValue is the current extent; content added later is not followed.
    scrollState.scrollTo(scrollState.maxValue)
}
