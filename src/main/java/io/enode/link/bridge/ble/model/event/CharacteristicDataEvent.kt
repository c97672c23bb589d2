/*
 * Carries a device address, service and characteristic UUID strings and a hex string as a
 * serializable event that encodes itself to JSON.
 */
package io.enode.link.bridge.ble.model.event

import io.enode.link.bridge.ble.model.ICharacteristicMessage
import io.enode.link.bridge.ble.model.IDataMessage
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class CharacteristicDataEvent(
    override val address: String,
    override val serviceUUID: String,
    override val characteristicUUID: String,
    override val hex: String
) : ICharacteristicMessage, IDataMessage {
    /**
     * The generated serializer with default Json settings writes each of the four properties as a
     * JSON field.
     */
    override fun serialize(): String {
        return Json.encodeToString(serializer(), this)
    }
}
