/*
 * Click handler usable as a () -> Unit that, on each invocation, launches scrollToMax in the given
 * scope without waiting for it.
 */
package io.intercom.android.sdk.m5.conversation.ui

import androidx.compose.foundation.ScrollState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ScrollToMaxClickHandler(
    private val coroutineScope: CoroutineScope,
    private val scrollState: ScrollState,
) : () -> Unit {
    override fun invoke() {
        coroutineScope.launch {
            scrollToMax(scrollState)
        }
    }
}
