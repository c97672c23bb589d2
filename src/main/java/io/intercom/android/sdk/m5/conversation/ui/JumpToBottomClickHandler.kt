/*
 * Click handler for the jump-to-bottom button, usable directly as a () -> Unit: each invocation
 * starts the jump-to-bottom scroll in the given coroutine scope and reports the scroll extent to a
 * callback.
 */
package io.intercom.android.sdk.m5.conversation.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.ui.unit.Density

import io.intercom.android.sdk.m5.conversation.states.ConversationUiState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class JumpToBottomClickHandler(
    private val coroutineScope: CoroutineScope,
    private val onJumpToBottomButtonClicked: (Int) -> Unit,
    private val scrollState: ScrollState,
    private val uiState: ConversationUiState,
    private val boxWithConstraintsScope: BoxWithConstraintsScope,
    private val density: Density,
) : () -> Unit {
    override fun invoke() {
        coroutineScope.launch {
            jumpToBottomScroll(uiState, scrollState, boxWithConstraintsScope, density)
        }
        // Runs right after launch without waiting for the scroll, so the callback gets maxValue as
        // read at click time.
        onJumpToBottomButtonClicked(scrollState.maxValue)
    }
}
