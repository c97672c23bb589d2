/*
 * Carries the single address of a connection request and renders it as JSON.
 */
package io.enode.link.bridge.ble.model.request

import io.enode.link.bridge.ble.model.IConnectionMessage
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class ConnectionRequest(
    override val address: String
) : IConnectionMessage {
    /**
     * The default Json settings give a one-key object whose key is address.
     */
    override fun serialize(): String {
        return Json.encodeToString(serializer(), this)
    }
}
