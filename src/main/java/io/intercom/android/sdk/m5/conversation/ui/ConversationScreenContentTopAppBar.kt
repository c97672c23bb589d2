/*
 * Builds the conversation top app bar as a composable function object, passing the bound state,
 * the top-bar part of uiState and most callbacks straight to ConversationTopAppBar. Only the title
 * tap is wrapped. It acts only when uiState is Content and its destination is CONVERSATION. It
 * then calls the caller's onTitleClicked before handing the keyboard controller, scope, sheet flag
 * and keyboard state to hideKeyboardAndShowBottomSheet.
 */
package io.intercom.android.sdk.m5.conversation.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import io.intercom.android.sdk.m5.conversation.metrics.MetricData
import io.intercom.android.sdk.m5.conversation.states.ConversationUiState
import io.intercom.android.sdk.m5.conversation.states.ConversationalMessengerDestination
import io.intercom.android.sdk.m5.conversation.states.HeaderMenuItem
import io.intercom.android.sdk.m5.conversation.ui.components.ConversationTopAppBar
import io.intercom.android.sdk.m5.conversation.utils.BoundState
import io.intercom.android.sdk.m5.conversation.utils.KeyboardState
import kotlinx.coroutines.CoroutineScope

/**
 * Unlike in the bottom bar, keyboardController here is non-null, so callers must have a controller
 * before building this bar.
 */
internal class ConversationScreenContentTopAppBar(
    private val boundState: BoundState,
    private val uiState: ConversationUiState,
    private val onBackClick: () -> Unit,
    private val navigateToTicketDetail: () -> Unit,
    private val navigateToHelpCenter: (Color) -> Unit,
    private val onMenuClicked: (HeaderMenuItem, Color) -> Unit,
    private val trackMetric: (MetricData) -> Unit,
    private val onTitleClicked: () -> Unit,
    private val keyboardController: SoftwareKeyboardController,
    private val coroutineScope: CoroutineScope,
    private val openBottomSheet: MutableState<Boolean>,
    private val keyboardAsStateDelegate: State<KeyboardState>
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        ConversationTopAppBar(
            boundState = boundState,
            topAppBarUiState = uiState.topAppBarUiState,
            onBackClick = onBackClick,
            onTitleClicked = {
                if ((uiState as? ConversationUiState.Content)?.conversationalMessengerDestination == ConversationalMessengerDestination.CONVERSATION) {
                    // For any other state or destination, including a non-Content uiState whose
                    // safe cast yields null, the tap is ignored and neither handler runs.
                    onTitleClicked()
                    hideKeyboardAndShowBottomSheet(
                        keyboardController,
                        coroutineScope,
                        openBottomSheet,
                        keyboardAsStateDelegate
                    )
                }
            },
            navigateToTicketDetail = navigateToTicketDetail,
            navigateToHelpCenter,
            onMenuClicked,
            trackMetric
        )
    }
}
