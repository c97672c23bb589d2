/*
 * Runs once the descriptor has been found. It turns the request's hex into bytes, writes them, and
 * resolves or rejects the bridge call from the callback's outcome.
 */
package io.enode.link.bridge.ble

import io.enode.link.ble.IBluetoothRemoteGATTDescriptor
import io.enode.link.bridge.ble.model.request.DescriptorWriteRequest
import io.enode.link.bridge.ble.model.response.EmptyResponse
import io.enode.link.util.DataHelper

/**
 * Writes the request's hex value to the found descriptor and settles the call.
 */
class WriteDescriptorCallback(
    private val req: DescriptorWriteRequest,
    private val bluetoothInterface: BluetoothInterface,
    private val returnChannel: String
) : (IBluetoothRemoteGATTDescriptor) -> Unit {
    override fun invoke(descriptor: IBluetoothRemoteGATTDescriptor) {
        try {
            // Two hex digits make one byte, so "0100" gives 0x01, 0x00; bad digits throw and land
            // in the catch.
            descriptor.writeValue(DataHelper.hexToBytes(req.hex)) { exception ->
                if (exception != null) bluetoothInterface.reject(returnChannel, exception)
                else bluetoothInterface.resolve(returnChannel, EmptyResponse().serialize())
            }
        } catch (e: Exception) {
            // Settles the channel when decoding or starting the write throws, since the callback
            // would then never run.
            bluetoothInterface.reject(returnChannel, e)
        }
    }
}
