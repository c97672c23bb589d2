/*
 * Renders the message composer as a single row: a GIF button, a media button, a text field that
 * takes the remaining width, and a send button. The draft text lives in saveable state inside this
 * composable, and sending is the only action here that empties it. Nothing is drawn unless the
 * composer state is text input.
 */
package io.intercom.android.sdk.m5.conversation.ui.components.composer

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.intercom.android.sdk.m5.conversation.metrics.MetricData
import io.intercom.android.sdk.m5.conversation.states.BottomBarUiState
import io.intercom.android.sdk.m5.conversation.states.ComposerState

/** Half the composer's height. */
val composerHalfSize = 28.dp

/**
 * Kinds of composer input: text or voice.
 */
enum class ComposerInputType { TEXT, VOICE }

/** Where sent text came from. */
enum class TextInputSource { KEYBOARD }

/**
 * The composer while the composer state is text input: GIF and media buttons, the text field and a
 * send button that sends non-blank text and clears the field.
 */
@Composable
fun ConversationBottomBar(
    modifier: Modifier = Modifier,
    bottomBarUiState: BottomBarUiState,
    onSendMessage: (String, TextInputSource) -> Unit,
    onInputChange: (ComposerInputType) -> Unit,
    onGifInputSelected: () -> Unit,
    onNewConversationClicked: () -> Unit,
    onMediaInputSelected: () -> Unit,
    startConversationFromHome: () -> Unit,
    trackMetric: (MetricData) -> Unit,
    bottomBarHeight: Dp,
    navigateToAnotherConversation: (String) -> Unit,
) {
    if (bottomBarUiState.composerState is ComposerState.TextInput) {
        // rememberSaveable keeps the draft across recomposition and activity recreation; it is
        // dropped once the composer leaves text input and this branch leaves composition.
        var text by rememberSaveable { mutableStateOf("") }
        // heightIn sets only a minimum, so the row can grow taller than bottomBarHeight when the
        // field does.
        Row(
            modifier = modifier.fillMaxWidth().heightIn(min = bottomBarHeight),
            verticalAlignment = Alignment.CenterVertically
        ) {
            TextButton(onClick = onGifInputSelected) { Text("GIF") }
            IconButton(onClick = onMediaInputSelected) { Icon(Icons.Filled.Add, contentDescription = "Media") }
            // weight(1f) gives the field all the width the three buttons leave.
            TextField(value = text, onValueChange = { text = it }, modifier = Modifier.weight(1f))
            IconButton(
                onClick = {
                    if (text.isNotBlank()) {
                        // Whitespace-only text is ignored and stays in the field; any other text
                        // goes out untrimmed, so " hi " is sent exactly as typed.
                        onSendMessage(text, TextInputSource.KEYBOARD)
                        // Cleared only after the callback returns, so the caller always receives
                        // the full text first.
                        text = ""
                    }
                }
            ) {
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send")
            }
        }
    }
}
