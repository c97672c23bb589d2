package io.enode.link.bridge.ble.model

/** A bridge message about one GATT service of a device. */
interface IServiceMessage : IConnectionMessage {
    /**
     * The text form of the UUID of the service to look up.
     */
    val serviceUUID: String
}
