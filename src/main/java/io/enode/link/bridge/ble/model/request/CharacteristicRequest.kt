/*
 * Names one characteristic by device address, service UUID and characteristic UUID, and encodes
 * all three as a JSON object.
 */
package io.enode.link.bridge.ble.model.request

import io.enode.link.bridge.ble.model.ICharacteristicMessage
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class CharacteristicRequest(
    override val address: String,
    override val serviceUUID: String,
    override val characteristicUUID: String
) : ICharacteristicMessage {

    /**
     * The default Json instance uses the property names as the JSON keys.
     */
    override fun serialize(): String {
        return Json.encodeToString(serializer(), this)
    }
}
