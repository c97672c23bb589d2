/*
 * Holds a service UUID and a callback taking a nullable service and a nullable exception.
 */
package io.enode.link.ble.queue

import io.enode.link.ble.IBluetoothRemoteGATTService
import java.util.UUID

data class ServiceDiscoveryJob(
    val serviceUUID: UUID,
    val callback: (IBluetoothRemoteGATTService?, Exception?) -> Unit
)
