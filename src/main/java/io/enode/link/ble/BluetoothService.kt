/*
 * Android bound service that keeps one GATT server object per device address. onCreate keeps the
 * Bluetooth adapter; if there is none, it sends a local BLUETOOTH_UNAVAILABLE broadcast and stops
 * itself. connect checks the address, then reuses the cached server or creates and connects a new
 * one. disconnect and onUnbind disconnect servers and drop them from the map. Clients in the same
 * process reach the service through LocalBinder.
 */
package io.enode.link.ble

import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import io.enode.link.util.EnodeLog

class BluetoothService : Service() {
    companion object {
        private const val LOG_PREFIX = "[BluetoothService] "
    }

    /**
     * Stays null if onCreate found no adapter; connect then throws through getAdapter.
     */
    private var bluetoothAdapter: BluetoothAdapter? = null
    private val binder = LocalBinder()
    /**
     * Keyed by the exact address string given to connect; changes to it are made under its own
     * lock.
     */
    private val connections = hashMapOf<String, IBluetoothRemoteGATTServer>()

    fun connect(deviceAddress: String): IBluetoothRemoteGATTServer {
        // Fetched before the address check, so a missing adapter is reported first.
        val adapter = getAdapter()
        // checkBluetoothAddress accepts only upper-case "XX:XX:XX:XX:XX:XX" form, so
        // "00:11:22:aa:bb:cc" is rejected.
        if (!BluetoothAdapter.checkBluetoothAddress(deviceAddress)) {
            val exception = Exception("Provided device address is invalid")
            EnodeLog.e("${LOG_PREFIX}Attempted to connect to a device using an invalid address")
            throw exception
        }
        synchronized(connections) {
            var server = connections[deviceAddress]
            // A repeat connect for the same address returns the stored server without calling
            // connect on it again.
            if (server == null) {
                val device = adapter.getRemoteDevice(deviceAddress)
                server = BluetoothRemoteGATTServer(this, device)
                server.connect()
                // Stored only after server.connect() returns, so if connect throws, nothing is
                // cached.
                connections[deviceAddress] = server
            }
            return server
        }
    }
    fun disconnect(deviceAddress: String) {
        synchronized(connections) {
            val server = connections[deviceAddress]
            // An address with no stored server is a no-op.
            server?.disconnect()
            connections.remove(deviceAddress)
        }
    }
    fun getGATT(deviceAddress: String): IBluetoothRemoteGATTServer {
        // Throws for an address that was never connected or was already disconnected; it never
        // opens a connection.
        val server = connections[deviceAddress]
        if (server == null) {
            val exception = Exception("Not connected to remote device GATT server")
            EnodeLog.e("${LOG_PREFIX}Attempted to get GATT connection for a disconnected device", exception)
            throw exception
        }
        return server
    }

    override fun onCreate() {
        super.onCreate()
        val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
        val localBluetoothAdapter = bluetoothManager?.adapter
        if (localBluetoothAdapter != null) {
            bluetoothAdapter = localBluetoothAdapter
        } else {
            EnodeLog.e("${LOG_PREFIX}Bluetooth adapter unavailable, shutting down BluetoothService")
            LocalBroadcastManager.getInstance(this)
                .sendBroadcast(Intent("io.enode.linkkit.intent.BLUETOOTH_UNAVAILABLE"))
            stopSelf()
        }
    }
    override fun onBind(intent: Intent): IBinder {
        return binder
    }
    /**
     * Every connection ends when the last client unbinds; super returns false, so onRebind is not
     * called later.
     */
    override fun onUnbind(intent: Intent): Boolean {
        synchronized(connections) {
            connections.forEach { (_, server) ->
                server.disconnect()
            }
            connections.clear()
        }
        return super.onUnbind(intent)
    }

    private fun getAdapter(): BluetoothAdapter {
        val adapter = bluetoothAdapter
        if (adapter == null) {
            val exception = Exception("Attempted to connect without Bluetooth Adapter")
            EnodeLog.e("${LOG_PREFIX}Bluetooth adapter was null", exception)
            throw exception
        }
        return adapter
    }

    /**
     * Hands bound clients in the same process the service object itself.
     */
    inner class LocalBinder : Binder() {
        fun getService(): BluetoothService {
            return this@BluetoothService
        }
    }
}
