package io.enode.link.bridge.ble

/**
 * Settles a stopNotifications() call with the outcome, as a start is settled.
 */
class StopNotificationsCallback(
    bluetoothInterface: BluetoothInterface,
    returnChannel: String
) : (Exception?) -> Unit by StartNotificationsCallback(bluetoothInterface, returnChannel)
