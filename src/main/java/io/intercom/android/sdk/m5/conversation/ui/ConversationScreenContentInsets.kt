/*
 * Returns a WindowInsets with zero on all four sides each time it is invoked.
 */
package io.intercom.android.sdk.m5.conversation.ui

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable

object ConversationScreenContentInsets : @Composable () -> WindowInsets {
    @Composable
    override fun invoke(): WindowInsets = WindowInsets(0, 0, 0, 0)
}
