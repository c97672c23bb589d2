/*
 * Where the conversational messenger is showing: home or a conversation.
 */
package io.intercom.android.sdk.m5.conversation.states

enum class ConversationalMessengerDestination { HOME, CONVERSATION }
