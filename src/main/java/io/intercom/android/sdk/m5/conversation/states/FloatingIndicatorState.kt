package io.intercom.android.sdk.m5.conversation.states

sealed interface FloatingIndicatorState {
    /**
     * The only variant, so a when over this state needs no else branch.
     */
    data class JumpToBottomIndicator(val jumpToBottomButtonState: JumpToBottomButtonState) : FloatingIndicatorState
}

/** The scroll position to jump to; -1 for the end of the conversation. */
data class JumpToBottomButtonState(val scrollToPosition: Int)
