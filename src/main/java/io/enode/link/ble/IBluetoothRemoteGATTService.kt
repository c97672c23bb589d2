package io.enode.link.ble

import java.util.UUID

/** One GATT service of a connected device. */
interface IBluetoothRemoteGATTService {
    /**
     * Null when the service has no characteristic with this UUID.
     */
    fun getCharacteristic(characteristicUUID: UUID): IBluetoothRemoteGATTCharacteristic?
}
