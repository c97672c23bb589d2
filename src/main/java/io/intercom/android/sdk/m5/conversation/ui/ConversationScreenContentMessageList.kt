/*
 * Lays out the conversation's message list inside the screen's BoxWithConstraints, centred and
 * padded so it clears the composer, and hands every row, the scroll and bound state and each
 * user-action callback straight through to MessageList. Only the Content state is handled: the UI
 * state is cast to it, and its bottom bar state decides both the padding and whether the user may
 * scroll the list.
 */
package io.intercom.android.sdk.m5.conversation.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import io.intercom.android.sdk.blocks.lib.models.TicketType
import io.intercom.android.sdk.m5.conversation.states.AttributeData
import io.intercom.android.sdk.m5.conversation.states.ComposerState
import io.intercom.android.sdk.m5.conversation.states.ConversationUiState
import io.intercom.android.sdk.m5.conversation.states.PendingMessage
import io.intercom.android.sdk.m5.conversation.ui.components.MessageList
import io.intercom.android.sdk.m5.conversation.utils.BoundState
import io.intercom.android.sdk.models.Part
import io.intercom.android.sdk.models.ReplyOption
import io.intercom.android.sdk.ui.ReplySuggestion

@Composable
internal fun ConversationScreenContentMessageList(
    boxWithConstraintsScope: BoxWithConstraintsScope,
    paddingValues: PaddingValues,
    uiState: ConversationUiState,
    scrollState: ScrollState,
    boundState: BoundState,
    onSuggestionClick: (ReplySuggestion) -> Unit,
    onReplyClicked: (ReplyOption) -> Unit,
    onRetryMessageClicked: (Part) -> Unit,
    onRetryImageClicked: (PendingMessage.FailedImageUploadData) -> Unit,
    onSubmitAttribute: (AttributeData) -> Unit,
    navigateToTicketDetail: () -> Unit,
    onCreateTicket: (TicketType) -> Unit,
    navigateToAnotherConversation: (String) -> Unit,
) {
    // Precondition: callers must only reach this with a Content state; any other
    // ConversationUiState subtype fails this cast with an exception instead of rendering.
    val conversationContentState = uiState as ConversationUiState.Content
    // User scrolling is allowed only while the composer is in text or voice input; every other
    // composer state passes false.
    MessageList(
        modifier =
        with(boxWithConstraintsScope) {
            // Built inside the BoxWithConstraints scope because align is only available there; the
            // padding comes from getPaddingValuesForComposer, which combines the outer padding
            // with the current bottom bar state, and the test tag lets UI tests find the list.
            Modifier
                .align(Alignment.Center)
                .padding(
                    paddingValues = getPaddingValuesForComposer(
                        paddingValues = paddingValues,
                        bottomBarUiState = conversationContentState.bottomBarUiState,
                    )
                )
                .testTag("message list")
        },
        contentRows = conversationContentState.contentRows,
        scrollState = scrollState,
        boundState = boundState,
        onSuggestionClick = onSuggestionClick,
        onReplyClicked = onReplyClicked,
        onRetryMessageClicked = onRetryMessageClicked,
        onRetryImageClicked = onRetryImageClicked,
        onSubmitAttribute = onSubmitAttribute,
        navigateToTicketDetail = navigateToTicketDetail,
        onCreateTicket = onCreateTicket,
        allowUserToScroll =
        conversationContentState.bottomBarUiState.composerState is ComposerState.TextInput ||
            conversationContentState.bottomBarUiState.composerState is ComposerState.VoiceInput,
        navigateToAnotherConversation = navigateToAnotherConversation,
    )
}
