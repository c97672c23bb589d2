/*
 * Gives a reply that carries no data.
 */
package io.enode.link.bridge.ble.model.response

import io.enode.link.bridge.BridgeMessage
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class EmptyResponse(val empty: Boolean = true) : BridgeMessage {
    /**
     * The default Json leaves out properties equal to their defaults, so EmptyResponse() encodes
     * as {} and only empty = false writes the field.
     */
    override fun serialize(): String = Json.encodeToString(serializer(), this)
}
