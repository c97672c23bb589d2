/*
 * Runs once the characteristic has been found. It decodes the request's hex, writes the bytes with
 * response, and settles the bridge call from the write's outcome.
 */
package io.enode.link.bridge.ble

import io.enode.link.ble.IBluetoothRemoteGATTCharacteristic
import io.enode.link.bridge.ble.model.request.CharacteristicWriteRequest
import io.enode.link.bridge.ble.model.response.EmptyResponse
import io.enode.link.util.DataHelper

/**
 * Writes the request's hex value to the found characteristic and settles the call.
 */
class WriteCharacteristicCallback(
    private val req: CharacteristicWriteRequest,
    private val bluetoothInterface: BluetoothInterface,
    private val returnChannel: String
) : (IBluetoothRemoteGATTCharacteristic) -> Unit {
    override fun invoke(characteristic: IBluetoothRemoteGATTCharacteristic) {
        try {
            // hexToBytes reads two digits per byte, so "0aff" gives 0x0A, 0xFF; a non-hex digit
            // throws and is caught below.
            characteristic.writeValueWithResponse(DataHelper.hexToBytes(req.hex)) { exception ->
                if (exception != null) bluetoothInterface.reject(returnChannel, exception)
                else bluetoothInterface.resolve(returnChannel, EmptyResponse().serialize())
            }
        } catch (e: Exception) {
            // Catches failures raised before the write reports back, so the return channel is
            // still settled.
            bluetoothInterface.reject(returnChannel, e)
        }
    }
}
