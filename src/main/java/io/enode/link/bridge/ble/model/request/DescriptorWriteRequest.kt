/*
 * Adds a hex payload to the descriptor location fields, so one JSON object carries both the target
 * and the data.
 */
package io.enode.link.bridge.ble.model.request

import io.enode.link.bridge.ble.model.IDataMessage
import io.enode.link.bridge.ble.model.IDescriptorMessage
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class DescriptorWriteRequest(
    override val address: String,
    override val serviceUUID: String,
    override val characteristicUUID: String,
    override val descriptorUUID: String,
    override val hex: String
) : IDescriptorMessage, IDataMessage {
    /**
     * The default Json instance encodes all five properties, hex included, with keys named as the
     * properties.
     */
    override fun serialize(): String = Json.encodeToString(serializer(), this)
}
