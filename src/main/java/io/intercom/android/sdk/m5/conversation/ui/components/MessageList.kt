/*
 * Draws a conversation as one column of content rows, 8 dp apart, in the order the list gives
 * them. Each row goes to MessageRow along with the callbacks it needs. Rows whose part qualifies
 * get a strip of quick-reply buttons directly beneath their message. The caller owns the
 * ScrollState, so it can read or set the column's position from outside.
 */
package io.intercom.android.sdk.m5.conversation.ui.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.intercom.android.sdk.blocks.lib.models.TicketType
import io.intercom.android.sdk.m5.conversation.states.AttributeData
import io.intercom.android.sdk.m5.conversation.states.ContentRow
import io.intercom.android.sdk.m5.conversation.states.PendingMessage
import io.intercom.android.sdk.m5.conversation.utils.BoundState
import io.intercom.android.sdk.models.Part
import io.intercom.android.sdk.models.ReplyOption
import io.intercom.android.sdk.ui.ReplySuggestion
import io.intercom.android.sdk.views.compose.MessageRow
import io.intercom.android.sdk.views.compose.shouldShowQuickReplies

/**
 * The rows in a column that the user can scroll only while allowUserToScroll (the scroll state
 * still moves it); each part through MessageRow, the last one's reply options under it.
 */
@Composable
fun MessageList(
    modifier: Modifier = Modifier,
    contentRows: List<ContentRow>,
    scrollState: ScrollState,
    boundState: BoundState,
    onSuggestionClick: (ReplySuggestion) -> Unit,
    onReplyClicked: (ReplyOption) -> Unit,
    onRetryMessageClicked: (Part) -> Unit,
    onRetryImageClicked: (PendingMessage.FailedImageUploadData) -> Unit,
    onSubmitAttribute: (AttributeData) -> Unit,
    navigateToTicketDetail: () -> Unit,
    onCreateTicket: (TicketType) -> Unit,
    allowUserToScroll: Boolean,
    navigateToAnotherConversation: (String) -> Unit,
) {
    // fillMaxSize comes after the caller's modifier, so the column takes all the space the parent
    // allows before scrolling is added.
    Column(
        modifier = modifier.fillMaxSize().verticalScroll(scrollState, enabled = allowUserToScroll),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // isLastPart is true only for the final row; an empty list draws an empty column and no
        // MessageRow at all.
        contentRows.forEachIndexed { index, row ->
            val isLastPart = index == contentRows.lastIndex
            // The retry lambda closes over this row's part, so MessageRow gets a no-argument
            // callback that retries its own part; image retries and attribute submits pass through
            // unchanged.
            MessageRow(
                conversationPart = row.part,
                isLastPart = isLastPart,
                metaString = row.metaString,
                isFailed = row.isFailed,
                onRetryMessageClicked = { onRetryMessageClicked(row.part) },
                onRetryImageClicked = onRetryImageClicked,
                failedImageUploadData = row.failedImageUploadData,
                onSubmitAttribute = onSubmitAttribute,
                onCreateTicket = onCreateTicket
            )
            // shouldShowQuickReplies decides whether buttons appear, from the last-row flag and
            // whether an admin sent the part.
            if (row.part.shouldShowQuickReplies(isLastPart, row.part.isAdmin)) {
                Row(modifier = Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One outlined button per reply option, in list order; tapping it hands that
                    // exact option to onReplyClicked, and an empty option list leaves an empty
                    // row.
                    row.part.replyOptions.forEach { option ->
                        OutlinedButton(onClick = { onReplyClicked(option) }) { Text(option.text) }
                    }
                }
            }
        }
    }
}
