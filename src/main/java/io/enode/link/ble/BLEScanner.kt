/*
 * Runs a timed Bluetooth LE scan for one device request and reports what it finds through
 * Callback. scan() starts no new scan while isScanning is set. startScanner builds one
 * service-UUID filter per requested service and starts the platform scanner with a fresh
 * InternalScanCallback. It then posts the stop to a shared handler thread, to run 10 seconds
 * later. InternalScanCallback reports each device address once, or stops at once and hands a
 * device named in magicSelect to onDeviceSelected. The platform scanner is looked up on first use
 * and kept.
 */
package io.enode.link.ble

import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.ParcelUuid

import androidx.core.content.ContextCompat

import io.enode.link.bridge.ble.model.request.RequestDeviceRequest
import io.enode.link.util.EnodeLog

class BLEScanner(private val context: Context, private val callback: Callback) {
    companion object {
        private const val LOG_PREFIX = "[BLEScanner] "
        /**
         * Scan length in milliseconds: 10000 means the posted stop runs 10 seconds after the scan
         * starts.
         */
        private const val SCAN_DURATION = 10000L
        /**
         * Lazily started background thread, shared by every scanner; only used to post the
         * delayed end of a scan.
         */
        private val handler: Handler by lazy {
            val handlerThread = HandlerThread("${BLEScanner::class.java.name}_Thread")
            handlerThread.start()
            Handler(handlerThread.looper)
        }
    }

    /**
     * onScanStarted runs on the thread that called scan(), and onScanEnded runs on the shared
     * handler thread.
     */
    interface Callback {
        fun onScanStarted(scanner: BluetoothLeScanner?)
        fun onScanEnded(scanner: BluetoothLeScanner?)
        fun onDeviceFound(result: ScanResult)
        fun onDeviceSelected(result: ScanResult)
    }

    /**
     * Set under scan()'s lock and cleared on the handler thread, so it must stay visible across
     * threads.
     */
    @Volatile
    private var isScanning = false
    /**
     * Kotlin's lazy also caches a null result, so a scanner missing on first use stays null and
     * every scanner?. call is then skipped.
     */
    private val scanner: BluetoothLeScanner? by lazy {
        getBluetoothScanner()
    }

    /**
     * A new instance is made for each scan, so the duplicate set starts empty every time.
     */
    private class InternalScanCallback(
        private val scanner: BluetoothLeScanner?,
        val req: RequestDeviceRequest,
        val callback: Callback
    ) : ScanCallback() {
        /**
         * Synchronized because single and batch deliveries both add to it.
         */
        private val foundDevices = mutableSetOf<ScanResult>()

        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)
            handleScanResult(result)
        }
        /**
         * Batch results go through the same path one by one, so duplicates inside a batch are
         * dropped too.
         */
        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            super.onBatchScanResults(results)
            results.forEach {
                handleScanResult(it)
            }
        }
        private fun handleScanResult(result: ScanResult) {
            // A device named in magicSelect is picked right away and ends the scan
            val magicSelect = req.magicSelect
            if (!magicSelect.isNullOrEmpty() && magicSelect.contains(result.device.name)) {
                // Stops the scan that was started with this same callback object; the delayed stop
                // later calls stopScan with it again.
                scanner?.stopScan(this)
                callback.onDeviceSelected(result)
                return
            }
            synchronized(foundDevices) {
                // Compared by device address only: a second advertisement from the same address is
                // dropped, even if its RSSI or data differ.
                if (!foundDevices.any { it.device.address == result.device.address }) {
                    foundDevices.add(result)
                    callback.onDeviceFound(result)
                }
            }
        }
    }

    /**
     * Synchronized so two callers can't both see isScanning false and start two scans; a call made
     * while a scan runs is ignored, not queued.
     */
    @Synchronized
    fun scan(req: RequestDeviceRequest) {
        // Throws before isScanning is touched, so a rejected call changes no state.
        if (!isBluetoothEnabled()) {
            throw Exception("Cannot scan since Bluetooth is disabled")
        }
        if (!isScanning) {
            isScanning = true
            startScanner(req)
        }
    }

    private fun startScanner(req: RequestDeviceRequest) {
        // A scan filter holds one service UUID, so each requested service gets a filter of its
        // own; a device offering any of them is found. No services leave one empty filter.
        val scanFilters = mutableListOf<ScanFilter>()
        // For example, filters holding services [A] and [B, C] give three ScanFilters; a malformed
        // UUID string makes ParcelUuid.fromString throw IllegalArgumentException.
        req.filters?.forEach { filter ->
            filter.services?.forEach { service ->
                scanFilters.add(ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(service)).build())
            }
        }
        // Low-latency mode scans most often, which suits the short 10-second window.
        val scanSettings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        val scanCallback = InternalScanCallback(scanner, req, callback)
        // With a null scanner nothing is scanned, but onScanStarted and the delayed end still run.
        scanner?.startScan(
            scanFilters.ifEmpty { listOf(ScanFilter.Builder().build()) },
            scanSettings,
            scanCallback
        )
        callback.onScanStarted(scanner)
        // Posted whether or not a magicSelect match ends the scan early.
        handler.postDelayed({
            EnodeLog.i("${LOG_PREFIX} Scanning ended")
            // Cleared on the handler thread, outside the lock that scan() holds; volatile, so
            // scan() sees it.
            isScanning = false
            scanner?.stopScan(scanCallback)
            callback.onScanEnded(scanner)
        }, SCAN_DURATION)
        EnodeLog.i("${LOG_PREFIX} Scanning started")
    }

    /**
     * False when the manager or the adapter is missing, so on such devices scan() throws.
     */
    private fun isBluetoothEnabled(): Boolean {
        return ContextCompat.getSystemService(context, BluetoothManager::class.java)
            ?.adapter
            ?.isEnabled ?: false
    }

    /**
     * Null when there is no adapter, or when the platform gives no LE scanner, as it does while
     * Bluetooth is off.
     */
    private fun getBluetoothScanner(): BluetoothLeScanner? {
        return ContextCompat.getSystemService(context, BluetoothManager::class.java)
            ?.adapter
            ?.bluetoothLeScanner
    }
}
