package io.enode.link.ble

/** One descriptor of a characteristic. */
interface IBluetoothRemoteGATTDescriptor {
    fun readValue(): ByteArray
    /**
     * The callback gets null on success, or the error.
     */
    fun writeValue(data: ByteArray, callback: (e: Exception?) -> Unit)
}
