/*
 * Works out the scroll target for the jump-to-bottom button from the floating indicator state and
 * the available height, then moves the scroll state there at once, without animation.
 */
package io.intercom.android.sdk.m5.conversation.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.ui.unit.Density

import io.intercom.android.sdk.m5.conversation.states.ConversationUiState
import io.intercom.android.sdk.m5.conversation.states.FloatingIndicatorState
import io.intercom.android.sdk.m5.conversation.ui.components.composer.composerHalfSize

/**
 * Scrolls to the jump-to-bottom target position, or to the end of the chat
 * when no target position (-1) is set.
 */
internal suspend fun jumpToBottomScroll(
    uiState: ConversationUiState,
    scrollState: ScrollState,
    boxWithConstraintsScope: BoxWithConstraintsScope,
    density: Density,
) {
    with(boxWithConstraintsScope) {
        // Assumes a Content state whose floating indicator is a JumpToBottomIndicator; if either
        // is not the case, the cast throws.
        val scrollToPosition = (
            (uiState as ConversationUiState.Content).floatingIndicatorState as FloatingIndicatorState.JumpToBottomIndicator
            ).jumpToBottomButtonState.scrollToPosition
        if (scrollToPosition == -1) {
            scrollState.scrollTo(scrollState.maxValue)
        } else {
            // The target lies below scrollToPosition by the box height minus half the composer and
            // the top offset, in pixels; for example, position 1200 with 500dp left at density 2
            // scrolls to 2200.
            scrollState.scrollTo(
                scrollToPosition +
                    density.roundToPx(
                        this.maxHeight
                            - composerHalfSize
                            - JumpToBottomNewMessagesTopOffset,
                    ),
            )
        }
    }
}
