/*
 * Declares what bridge code can do with one characteristic: read its bytes, find descriptors,
 * write with or without a response, and switch notifications. Asynchronous calls report an
 * exception, or null on success.
 */
package io.enode.link.ble

import java.util.UUID

/** One characteristic of a GATT service. */
interface IBluetoothRemoteGATTCharacteristic {
    fun uuid(): UUID
    fun getDescriptor(descriptorUUID: UUID): IBluetoothRemoteGATTDescriptor?
    fun getDescriptors(descriptorUUID: UUID): List<IBluetoothRemoteGATTDescriptor>
    fun readValue(): ByteArray
    fun writeValueWithResponse(value: ByteArray, callback: (Exception?) -> Unit)
    fun writeValueWithoutResponse(value: ByteArray, callback: (Exception?) -> Unit)
    fun startNotifications(callback: (Exception?) -> Unit)
    fun stopNotifications(callback: (Exception?) -> Unit)
}
