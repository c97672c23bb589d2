/*
 * Models a BLE device-request message whose serialize() encodes it, nested filters included, as
 * JSON.
 */
package io.enode.link.bridge.ble.model.request

import io.enode.link.bridge.BridgeMessage
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class RequestDeviceRequest(
    val acceptAllDevices: Boolean = false,
    val filters: List<RequestDeviceFilter>?,
    val optionalServices: List<String>?,
    val magicSelect: List<String>? = null
) : BridgeMessage {

    @Serializable
    data class RequestDeviceFilter(
        val name: String? = null,
        val namePrefix: String? = null,
        val services: List<String>? = null
    )
    
    override fun serialize(): String {
        /**
         * Default Json omits fields still at their default values, so acceptAllDevices=false and a
         * null magicSelect are left out of the output.
         */
        return Json.encodeToString(serializer(), this)
    }
}
