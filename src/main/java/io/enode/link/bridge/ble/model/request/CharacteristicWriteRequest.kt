/*
 * Holds the address, service UUID, characteristic UUID and hex string of a characteristic write,
 * and renders them as one JSON string.
 */
package io.enode.link.bridge.ble.model.request

import io.enode.link.bridge.ble.model.ICharacteristicMessage
import io.enode.link.bridge.ble.model.IDataMessage
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class CharacteristicWriteRequest(
    override val address: String,
    override val serviceUUID: String,
    override val characteristicUUID: String,
    override val hex: String
) : ICharacteristicMessage, IDataMessage {
    /**
     * Encodes with the default Json instance and the generated serializer, so the JSON keys are
     * exactly the four property names.
     */
    override fun serialize(): String {
        return Json.encodeToString(serializer(), this)
    }
}
