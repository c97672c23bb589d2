package io.enode.link.bridge.ble

import io.enode.link.ble.IBluetoothRemoteGATTCharacteristic
import io.enode.link.ble.IBluetoothRemoteGATTService
import io.enode.link.bridge.ble.model.ICharacteristicMessage
import java.util.UUID

/**
 * Looks up the requested characteristic in a found service and passes it on; a bad or unknown
 * UUID rejects the call.
 */
class MustGetCharacteristicCallback(
    private val req: ICharacteristicMessage,
    private val bluetoothInterface: BluetoothInterface,
    private val callback: (IBluetoothRemoteGATTCharacteristic) -> Unit,
    private val returnChannel: String
) : (IBluetoothRemoteGATTService) -> Unit {
    override fun invoke(service: IBluetoothRemoteGATTService) {
        try {
            // A malformed UUID makes UUID.fromString throw, and the catch rejects with that error.
            // A well-formed UUID that is absent rejects with "Invalid Characteristic UUID".
            val characteristic = service.getCharacteristic(UUID.fromString(req.characteristicUUID))
                ?: return bluetoothInterface.reject(returnChannel, Exception("Invalid Characteristic UUID"))
            // An exception thrown by callback is caught too, and rejects the call.
            callback(characteristic)
        } catch (e: Exception) {
            bluetoothInterface.reject(returnChannel, e)
        }
    }
}
