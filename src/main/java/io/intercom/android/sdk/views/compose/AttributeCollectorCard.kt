/*
 * Shows one row per attribute, each with a single-line text field and a send button, and submits
 * attributes one at a time together with the message id. Typed text is kept in local state per
 * attribute and leaves the card only through onSubmitAttribute.
 */
package io.intercom.android.sdk.views.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.intercom.android.sdk.m5.conversation.states.AttributeData
import io.intercom.android.sdk.models.Attribute

/**
 * A field per attribute with a submit button; nothing can be entered or submitted once the form is
 * submitted (locked) or disabled. The attribute whose submit failed is marked as an error.
 */
@Composable
fun AttributeCollectorCard(
    modifier: Modifier = Modifier,
    attributes: List<Attribute>,
    failedAttributeIdentifier: String,
    messageId: String,
    isSubmitted: Boolean,
    isDisabled: Boolean,
    onSubmitAttribute: (AttributeData) -> Unit,
) {
    // Both the fields and their buttons follow this one flag, so a locked or disabled form is
    // shown read-only with its current values.
    val editable = !isSubmitted && !isDisabled
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        attributes.forEach { attribute ->
            var value by remember(attribute) { mutableStateOf(attribute.value) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = value,
                    onValueChange = { value = it },
                    modifier = Modifier.weight(1f),
                    enabled = editable,
                    label = { Text(attribute.name) },
                    isError = attribute.identifier == failedAttributeIdentifier,
                    singleLine = true
                )
                IconButton(
                    onClick = { onSubmitAttribute(AttributeData(attribute.copy(value = value), messageId)) },
                    enabled = editable
                ) {
                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Submit ${attribute.name}")
                }
            }
        }
    }
}
