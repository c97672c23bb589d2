/*
 * A reply suggestion holding only its text.
 */
package io.intercom.android.sdk.ui

data class ReplySuggestion(val text: String)
