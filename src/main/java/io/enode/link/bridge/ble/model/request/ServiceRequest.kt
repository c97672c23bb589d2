/*
 * Holds a device address and service UUID, and serialize encodes both as a JSON object through the
 * kotlinx-generated serializer.
 */
package io.enode.link.bridge.ble.model.request

import io.enode.link.bridge.ble.model.IServiceMessage
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class ServiceRequest(
    override val address: String,
    override val serviceUUID: String
) : IServiceMessage {
    override fun serialize(): String = Json.encodeToString(serializer(), this)
}
