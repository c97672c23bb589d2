/*
 * A single mood value, DEFAULT; Part's aiMood may otherwise be null.
 */
package io.intercom.android.sdk.models

enum class AiMood { DEFAULT }
