/*
 * A reply option; MessageList puts its text on a button.
 */
package io.intercom.android.sdk.models

data class ReplyOption(val text: String)
