/*
 * Wraps one Android BluetoothGatt connection and acts as its own GATT callback. connect() opens
 * the link, and once the stack reports the connected state the class starts service discovery.
 * Each getPrimaryService request is queued as a job until discovery finishes; then every waiting
 * job gets the service it names, or null, together with any discovery error. Services hand out
 * characteristic wrappers that are cached per platform characteristic, so a write result arriving
 * in onCharacteristicWrite reaches the same wrapper that started the write.
 */
package io.enode.link.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import io.enode.link.ble.queue.ServiceDiscoveryJob
import io.enode.link.util.DataHelper
import io.enode.link.util.EnodeLog
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * The GATT connection to one device. Service lookups wait for service discovery; a dropped
 * connection and changed characteristics are sent as local broadcasts that LinkKit forwards.
 */
@SuppressLint("MissingPermission")
class BluetoothRemoteGATTServer(
    private val context: Context,
    private val device: BluetoothDevice
) : BluetoothGattCallback(), IBluetoothRemoteGATTServer {

    /**
     * Null before connect() and after disconnect(); while it is null, getPrimaryService fails at
     * once.
     */
    private var gatt: BluetoothGatt? = null
    /**
     * Set only by onServicesDiscovered, and true only after a successful discovery; while true,
     * new lookups are answered straight away instead of waiting.
     */
    private var servicesDiscovered = false
    /**
     * Pending service lookups, drained by answerJobs, which runs both from getPrimaryService and
     * from the GATT callback, hence a concurrent queue.
     */
    private val jobs = ConcurrentLinkedQueue<ServiceDiscoveryJob>()
    /**
     * One wrapper per platform characteristic; every access synchronizes on the map itself.
     */
    private val characteristics = HashMap<BluetoothGattCharacteristic, BluetoothRemoteGATTCharacteristic>()

    override fun connect() {
        // autoConnect is false, so this is a direct connection attempt, and this object receives
        // every callback for it.
        gatt = device.connectGatt(context, false, this)
    }

    override fun disconnect() {
        gatt?.disconnect()
        // close() frees the client after the disconnect, so a later connect() builds a new
        // BluetoothGatt.
        gatt?.close()
        gatt = null
    }

    override fun getPrimaryService(
        serviceUUID: UUID,
        callback: (IBluetoothRemoteGATTService?, Exception?) -> Unit
    ) {
        // Without an open connection the callback is answered synchronously with an exception, and
        // no job is queued.
        val gatt = gatt ?: return callback(null, Exception("Not connected to remote device GATT server"))
        jobs.add(ServiceDiscoveryJob(serviceUUID, callback))
        // If discovery already succeeded, the queue is drained now; otherwise the job waits for
        // onServicesDiscovered.
        if (servicesDiscovered) answerJobs(gatt, null)
    }

    private fun answerJobs(gatt: BluetoothGatt, exception: Exception?) {
        while (true) {
            // Each job is polled once and answered once. After a successful discovery, a service
            // the device lacks gives null with a null exception.
            val job = jobs.poll() ?: return
            job.callback(gatt.getService(job.serviceUUID)?.let { Service(gatt, it) }, exception)
        }
    }

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // Discovery restarts on every connect, and its result arrives in onServicesDiscovered.
            gatt.discoverServices()
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            EnodeLog.i("[BluetoothRemoteGATTServer] Disconnected from ${device.address}")
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                Intent("io.enode.linkkit.intent.gatt-device-disconnected")
                    .putExtra("io.enode.linkkit.intent.data.device-address", device.address)
            )
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        // After a failure this stays false, so lookups added later wait for the next discovery
        // result.
        servicesDiscovered = status == BluetoothGatt.GATT_SUCCESS
        // A non-success status N answers every waiting job with the message "Service discovery
        // failed: N".
        answerJobs(gatt, if (servicesDiscovered) null else Exception("Service discovery failed: $status"))
    }

    @Deprecated("Deprecated in Java")
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        // The value travels as lowercase hex: bytes 0x0A 0xFF are sent as "0aff".
        LocalBroadcastManager.getInstance(context).sendBroadcast(
            Intent("io.enode.linkkit.intent.gatt-characteristic-changed")
                .putExtra("io.enode.linkkit.intent.data.device-address", device.address)
                .putExtra("io.enode.linkkit.intent-data.service-uuid", characteristic.service.uuid.toString())
                .putExtra("io.enode.linkkit.intent.data.characteristic-uuid", characteristic.uuid.toString())
                .putExtra("io.enode.linkkit.intent.data.characteristic-value", DataHelper.bytesToHex(characteristic.value))
        )
    }

    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        // Only characteristics handed out by getCharacteristic have a wrapper; write results for
        // any other characteristic are dropped here.
        synchronized(characteristics) { characteristics[characteristic] }
            ?.onCharacteristicWrite(gatt, characteristic, status)
    }

    private inner class Service(
        private val gatt: BluetoothGatt,
        private val service: BluetoothGattService
    ) : IBluetoothRemoteGATTService {
        override fun getCharacteristic(characteristicUUID: UUID): IBluetoothRemoteGATTCharacteristic? {
            // An unknown UUID gives null. Otherwise the wrapper is made on the first request and
            // reused, so repeated lookups return the same object.
            val characteristic = service.getCharacteristic(characteristicUUID) ?: return null
            return synchronized(characteristics) {
                characteristics.getOrPut(characteristic) { BluetoothRemoteGATTCharacteristic(gatt, characteristic) }
            }
        }
    }
}
