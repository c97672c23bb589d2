/*
 * Names one BLE descriptor by device address and service, characteristic and descriptor UUIDs, and
 * encodes it as JSON.
 */
package io.enode.link.bridge.ble.model.request

import io.enode.link.bridge.ble.model.IDescriptorMessage
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class DescriptorRequest(
    override val address: String,
    override val serviceUUID: String,
    override val characteristicUUID: String,
    override val descriptorUUID: String
) : IDescriptorMessage {
    /**
     * The default Json instance writes one key per property, named as the property.
     */
    override fun serialize(): String = Json.encodeToString(serializer(), this)
}
