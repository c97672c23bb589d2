/*
 * Wraps a SnackbarHost bound to the given host state as a composable function object, rendering
 * each shown snackbar's data with the Material 3 Snackbar.
 */
package io.intercom.android.sdk.m5.conversation.ui

import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

internal class ConversationScreenContentSnackbar(
    private val snackbarHostState: SnackbarHostState
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        SnackbarHost(snackbarHostState, snackbar = { Snackbar(it) })
    }
}
