/*
 * Holds a connection message carrying only a device address and encodes it with the default Json
 * settings as a one-field JSON object.
 */
package io.enode.link.bridge.ble.model.event

import io.enode.link.bridge.ble.model.IConnectionMessage
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class ConnectionEvent(override val address: String) : IConnectionMessage {
    override fun serialize(): String {
        return Json.encodeToString(serializer(), this)
    }
}
