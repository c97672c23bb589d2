package io.enode.link.bridge.ble

import io.enode.link.ble.IBluetoothRemoteGATTCharacteristic
import io.enode.link.ble.IBluetoothRemoteGATTDescriptor
import io.enode.link.bridge.ble.model.IDescriptorMessage
import java.util.UUID

/**
 * Looks up the requested descriptor in a found characteristic and passes it on; a bad or unknown
 * UUID rejects the call.
 */
class MustGetDescriptorCallback(
    private val req: IDescriptorMessage,
    private val bluetoothInterface: BluetoothInterface,
    private val callback: (IBluetoothRemoteGATTDescriptor) -> Unit,
    private val returnChannel: String
) : (IBluetoothRemoteGATTCharacteristic) -> Unit {
    override fun invoke(characteristic: IBluetoothRemoteGATTCharacteristic) {
        try {
            // A malformed UUID makes UUID.fromString throw, and the catch rejects with that error.
            // A well-formed UUID that is absent rejects with "Invalid Descriptor UUID".
            val descriptor = characteristic.getDescriptor(UUID.fromString(req.descriptorUUID))
                ?: return bluetoothInterface.reject(returnChannel, Exception("Invalid Descriptor UUID"))
            // An exception thrown by callback is caught too, and rejects the call.
            callback(descriptor)
        } catch (e: Exception) {
            bluetoothInterface.reject(returnChannel, e)
        }
    }
}
