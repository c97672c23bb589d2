/*
 * Builds the conversation screen's bottom bar as a composable function object: the caller
 * constructs it with the UI state and callbacks, and invoking it renders ConversationBottomBar
 * only when the state is Content. The send callback is wrapped so that it first scrolls the
 * conversation to its end inside the given coroutine scope. Picking GIF or media input runs the
 * caller's own handler first and then passes the shared openBottomSheet flag to a bottom-sheet
 * helper. Other callbacks pass straight through.
 */
package io.intercom.android.sdk.m5.conversation.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.imePadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import io.intercom.android.sdk.m5.conversation.metrics.MetricData
import io.intercom.android.sdk.m5.conversation.states.ConversationUiState
import io.intercom.android.sdk.m5.conversation.ui.components.composer.ComposerInputType
import io.intercom.android.sdk.m5.conversation.ui.components.composer.ConversationBottomBar
import io.intercom.android.sdk.m5.conversation.ui.components.composer.TextInputSource
import io.intercom.android.sdk.m5.conversation.utils.KeyboardState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * All inputs are captured at construction, so a changed uiState reaches the bar only through a new
 * instance.
 */
internal class ConversationScreenContentBottomBar(
    private val uiState: ConversationUiState,
    private val onInputChange: (input: ComposerInputType) -> Unit,
    private val onNewConversationClicked: () -> Unit,
    private val startConversationFromHome: () -> Unit,
    private val trackMetric: (MetricData) -> Unit,
    private val navigateToAnotherConversation: (String) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val scrollState: ScrollState,
    private val onSendMessage: (String, TextInputSource) -> Unit,
    private val onGifInputSelected: () -> Unit,
    private val openBottomSheet: MutableState<Boolean>,
    private val onMediaInputSelected: () -> Unit,
    private val keyboardController: SoftwareKeyboardController?,
    private val keyboardAsStateDelegate: State<KeyboardState>
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // For any other uiState nothing is emitted, so the bar takes no space.
        if (uiState is ConversationUiState.Content) {
            // Several arguments are positional and rely on ConversationBottomBar's parameter
            // order; the home-start action is wrapped in a lambda, and the bar height is fixed at
            // 56 dp.
            ConversationBottomBar(
                modifier = Modifier
                    .imePadding()
                    .background(Color.Transparent),
                bottomBarUiState = uiState.bottomBarUiState,
                onSendMessage = { message, textInputSource ->
                    coroutineScope.launch {
                        // Scroll to the end of the conversation before sending
                        scrollState.scrollBy(Float.MAX_VALUE)
                        // scrollBy is a suspend call and Float.MAX_VALUE is clamped to the
                        // remaining scroll range, so onSendMessage runs only after the scroll has
                        // finished.
                        onSendMessage(message, textInputSource)
                    }
                },
                onInputChange,
                onGifInputSelected = {
                    onGifInputSelected()
                    showBottomSheet(coroutineScope, openBottomSheet)
                },
                onNewConversationClicked,
                onMediaInputSelected = {
                    onMediaInputSelected()
                    hideKeyboardAndShowBottomSheet(
                        keyboardController,
                        coroutineScope,
                        openBottomSheet,
                        keyboardAsStateDelegate
                    )
                },
                { startConversationFromHome() },
                trackMetric = trackMetric,
                bottomBarHeight = 56.dp,
                navigateToAnotherConversation
            )
        }
    }
}
