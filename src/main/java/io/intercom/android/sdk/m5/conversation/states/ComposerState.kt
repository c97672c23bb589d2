/*
 * Which composer the bottom bar shows: text, voice, or none.
 */
package io.intercom.android.sdk.m5.conversation.states

sealed interface ComposerState {
    data object TextInput : ComposerState

    data object VoiceInput : ComposerState

    data object Hidden : ComposerState
}
