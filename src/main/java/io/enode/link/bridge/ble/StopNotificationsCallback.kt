package io.enode.link.bridge.ble

import io.enode.link.bridge.ble.model.response.EmptyResponse

/**
 * Settles a stopNotifications() call with the outcome.
 */
class StopNotificationsCallback(
    private val bluetoothInterface: BluetoothInterface,
    private val returnChannel: String
) : (Exception?) -> Unit {
    override fun invoke(exception: Exception?) {
        if (exception != null) bluetoothInterface.reject(returnChannel, exception)
        else bluetoothInterface.resolve(returnChannel, EmptyResponse().serialize())
    }
}
