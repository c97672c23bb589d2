package io.enode.link.ble

import java.util.UUID

/** A connection to one device's GATT server. */
interface IBluetoothRemoteGATTServer {
    /**
     * A lookup made before this answers at once with an exception.
     */
    fun connect()
    fun disconnect()
    /** Answers with the service, or null and/or an exception when it is not there. */
    fun getPrimaryService(serviceUUID: UUID, callback: (IBluetoothRemoteGATTService?, Exception?) -> Unit)
}
