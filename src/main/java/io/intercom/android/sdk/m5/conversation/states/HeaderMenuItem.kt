/*
 * One header menu entry, identified only by its label text.
 */
package io.intercom.android.sdk.m5.conversation.states

data class HeaderMenuItem(val label: String)
