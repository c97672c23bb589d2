/*
 * Bridge reply that encodes its single hex string as a JSON object with one hex field, using the
 * generated serializer.
 */
package io.enode.link.bridge.ble.model.response

import io.enode.link.bridge.BridgeMessage
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
internal data class ValueResponse(
    val hex: String,
) : BridgeMessage {
    override fun serialize(): String =
        Json.encodeToString(serializer(), this)
}
