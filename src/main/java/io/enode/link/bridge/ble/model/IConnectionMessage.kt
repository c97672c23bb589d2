package io.enode.link.bridge.ble.model

import io.enode.link.bridge.BridgeMessage

/** A bridge message about one device. */
interface IConnectionMessage : BridgeMessage {
    /**
     * The address of the device that the message targets.
     */
    val address: String
}
