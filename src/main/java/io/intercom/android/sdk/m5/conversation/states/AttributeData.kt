package io.intercom.android.sdk.m5.conversation.states

import io.intercom.android.sdk.models.Attribute

/** An attribute with the value entered, for the part (message) whose form holds it. */
data class AttributeData(val attribute: Attribute, val partId: String)
