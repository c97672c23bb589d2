/*
 * Lays out the conversation header as one row of fixed height: a back arrow button, then the title
 * text, both centred vertically. The row does no work of its own; every click goes straight to a
 * lambda from the caller.
 */
package io.intercom.android.sdk.m5.conversation.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import io.intercom.android.sdk.m5.conversation.metrics.MetricData
import io.intercom.android.sdk.m5.conversation.states.HeaderMenuItem
import io.intercom.android.sdk.m5.conversation.states.TopAppBarUiState
import io.intercom.android.sdk.m5.conversation.utils.BoundState

/** A back button and the clickable title. */
@Composable
fun ConversationTopAppBar(
    boundState: BoundState,
    topAppBarUiState: TopAppBarUiState,
    onBackClick: () -> Unit,
    onTitleClicked: () -> Unit,
    navigateToTicketDetail: () -> Unit,
    navigateToHelpCenter: (Color) -> Unit,
    onMenuClicked: (HeaderMenuItem, Color) -> Unit,
    trackMetric: (MetricData) -> Unit,
) {
    // Fills the width at 56 dp. The row sets no horizontal arrangement, so the title sits directly
    // after the button and any spare width stays at the end.
    Row(modifier = Modifier.fillMaxWidth().height(56.dp), verticalAlignment = Alignment.CenterVertically) {
        // IconButton gives the arrow a touch target larger than the icon, and tapping it calls
        // onBackClick.
        IconButton(onClick = onBackClick) {
            // Accessibility services read "Back" for this icon.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
        }
        // Only the text's own bounds are clickable, not the empty rest of the row.
        Text(
            text = topAppBarUiState.title,
            modifier = Modifier.clickable(onClick = onTitleClicked),
            style = MaterialTheme.typography.titleMedium
        )
    }
}
