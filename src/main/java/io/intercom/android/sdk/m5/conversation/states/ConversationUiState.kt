/*
 * Models the conversation screen as one of two states: loading, which carries only the title bar,
 * or content with bottom bar, rows, floating indicator and destination.
 */
package io.intercom.android.sdk.m5.conversation.states

import io.intercom.android.sdk.models.Part

sealed interface ConversationUiState {
    /**
     * Both states carry the title bar, so it can render while loading.
     */
    val topAppBarUiState: TopAppBarUiState

    data class Loading(override val topAppBarUiState: TopAppBarUiState) : ConversationUiState

    data class Content(
        override val topAppBarUiState: TopAppBarUiState,
        val bottomBarUiState: BottomBarUiState,
        val contentRows: List<ContentRow>,
        val floatingIndicatorState: FloatingIndicatorState,
        val conversationalMessengerDestination: ConversationalMessengerDestination,
    ) : ConversationUiState
}

data class TopAppBarUiState(val title: String)

data class BottomBarUiState(val composerState: ComposerState)

/** One row of the message list: a part with its meta line and failure state. */
data class ContentRow(
    val part: Part,
    val metaString: String = "",
    val isFailed: Boolean = false,
    val failedImageUploadData: PendingMessage.FailedImageUploadData? = null,
)
