/*
 * Part's messageStyle defaults to CHAT; ATTRIBUTE_COLLECTOR is the other.
 */
package io.intercom.android.sdk.models

enum class MessageStyle { CHAT, ATTRIBUTE_COLLECTOR }
