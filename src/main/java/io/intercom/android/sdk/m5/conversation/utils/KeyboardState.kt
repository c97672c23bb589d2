/*
 * Two keyboard states, open or closed.
 */
package io.intercom.android.sdk.m5.conversation.utils

enum class KeyboardState { OPENED, CLOSED }
