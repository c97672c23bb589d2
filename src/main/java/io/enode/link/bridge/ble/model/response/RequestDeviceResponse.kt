/*
 * Reports a device address with a name that may be absent, encoded as JSON by the generated
 * serializer.
 */
package io.enode.link.bridge.ble.model.response

import io.enode.link.bridge.BridgeMessage
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class RequestDeviceResponse(
    val address: String,
    val name: String?
) : BridgeMessage {
    /**
     * A null name has no default, so it is still written as "name":null.
     */
    override fun serialize(): String = Json.encodeToString(serializer(), this)
}
