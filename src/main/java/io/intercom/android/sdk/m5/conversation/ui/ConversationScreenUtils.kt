package io.intercom.android.sdk.m5.conversation.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.intercom.android.sdk.m5.conversation.states.BottomBarUiState
import io.intercom.android.sdk.m5.conversation.utils.KeyboardState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Space kept above a jump-to-bottom target row for the new-messages indicator. */
internal val JumpToBottomNewMessagesTopOffset = 48.dp

/** The called form of Density's Dp.roundToPx(). */
internal fun Density.roundToPx(dp: Dp): Int = dp.roundToPx()

/**
 * Opens the sheet at once, even while the keyboard is still up.
 */
internal fun showBottomSheet(coroutineScope: CoroutineScope, openBottomSheet: MutableState<Boolean>) {
    coroutineScope.launch { openBottomSheet.value = true }
}

/** Hides the keyboard and opens the bottom sheet once the keyboard is closed. */
internal fun hideKeyboardAndShowBottomSheet(
    keyboardController: SoftwareKeyboardController?,
    coroutineScope: CoroutineScope,
    openBottomSheet: MutableState<Boolean>,
    keyboardAsStateDelegate: State<KeyboardState>,
) {
    keyboardController?.hide()
    coroutineScope.launch {
        // Suspends until the keyboard reports CLOSED, so a keyboard that never closes keeps the
        // sheet shut. An already closed keyboard passes at once.
        snapshotFlow { keyboardAsStateDelegate.value }.first { it == KeyboardState.CLOSED }
        openBottomSheet.value = true
    }
}

/** The scaffold's top and bottom padding (the bottom one clears the composer). */
internal fun getPaddingValuesForComposer(paddingValues: PaddingValues, bottomBarUiState: BottomBarUiState) =
    PaddingValues(top = paddingValues.calculateTopPadding(), bottom = paddingValues.calculateBottomPadding())
