/*
 * Exposes Bluetooth LE operations to JavaScript in a WebView: each annotated method takes a return
 * channel and a JSON request string, and answers once through resolve or reject on that channel.
 * Every call first goes through extractRequest, which logs, checks the Bluetooth hardware state
 * and decodes the JSON into a typed request. GATT lookups nest: mustGetDescriptor builds on
 * mustGetCharacteristic, which builds on mustGetService, so a descriptor request resolves its
 * service, then its characteristic, then the descriptor. Device discovery runs a BLEScanner whose
 * ScannerCallback either fills a chooser dialog or waits for automatic selection when magicSelect
 * is set.
 */
package io.enode.link.bridge.ble

import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanResult
import android.webkit.JavascriptInterface
import io.enode.link.R
import io.enode.link.ble.BLEScanner
import io.enode.link.ble.IBluetoothRemoteGATTCharacteristic
import io.enode.link.ble.IBluetoothRemoteGATTDescriptor
import io.enode.link.ble.IBluetoothRemoteGATTService
import io.enode.link.bridge.ble.model.ICharacteristicMessage
import io.enode.link.bridge.ble.model.IDescriptorMessage
import io.enode.link.bridge.ble.model.IServiceMessage
import io.enode.link.bridge.ble.model.request.CharacteristicRequest
import io.enode.link.bridge.ble.model.request.CharacteristicWriteRequest
import io.enode.link.bridge.ble.model.request.ConnectionRequest
import io.enode.link.bridge.ble.model.request.DescriptorRequest
import io.enode.link.bridge.ble.model.request.DescriptorWriteRequest
import io.enode.link.bridge.ble.model.request.RequestDeviceRequest
import io.enode.link.bridge.ble.model.request.ServiceRequest
import io.enode.link.bridge.ble.model.response.EmptyResponse
import io.enode.link.bridge.ble.model.response.RequestDeviceResponse
import io.enode.link.bridge.ble.model.response.ValueResponse
import io.enode.link.ui.BluetoothDialog
import io.enode.link.util.DataHelper
import io.enode.link.util.EnodeLog
import io.enode.link.util.KitContext
import java.util.UUID
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json

/**
 * Holds no connection state of its own; GATT connections come from kitContext.BLEService by device
 * address, and all replies go through kitContext.linkKitWebViewClient.
 */
class BluetoothInterface(private val kitContext: KitContext) {

    @JavascriptInterface
    fun requestDevice(returnChannel: String, input: String?) {
        // A null input makes extractRequest throw "requestDevice() called without request body",
        // which the outer catch turns into a rejection on the same channel.
        try {
            val req = extractRequest("requestDevice", returnChannel, input, RequestDeviceRequest.serializer())
            // The scan starts only from inside the permission callback, so no scanning happens
            // until the permission result is known.
            kitContext.requestPermissions {
                if (!it) {
                    reject(returnChannel, Exception("error_permissions_denied"))
                    return@requestPermissions
                }

                // This inner try routes failures inside the permission callback to reject on its
                // own, separate from the outer try around the request parsing.
                try {
                    // The hardware state is checked again here, after the permission result,
                    // before the scanner is built.
                    kitContext.checkBLEHardwareState()
                    // The ScannerCallback owns the reply for this call: it resolves on a selected
                    // device or rejects on cancel or timeout.
                    val scanner = BLEScanner(kitContext.activity, ScannerCallback(returnChannel, req))
                    scanner.scan(req)
                } catch (e: Exception) {
                    reject(returnChannel, e)
                    return@requestPermissions
                }
            }
        } catch(e: Exception) {
            reject(returnChannel, e)
            return
        }

    }

    /**
     * Resolves with an empty response as soon as connect returns without throwing.
     */
    @JavascriptInterface fun gattConnect(returnChannel: String, input: String?) {
        try {
            val req = extractRequest("gattConnect", returnChannel, input, ConnectionRequest.serializer())
            kitContext.BLEService.connect(req.address)
            resolve(returnChannel, EmptyResponse().serialize())
        } catch(e: Exception) {
            reject(returnChannel, e)
            return
        }
    }

    /**
     * Like gattConnect: an empty response once disconnect returns without throwing.
     */
    @JavascriptInterface fun gattDisconnect(returnChannel: String, input: String?) {
        try {
            val req = extractRequest("gattDisconnect", returnChannel, input, ConnectionRequest.serializer())
            kitContext.BLEService.disconnect(req.address)
            resolve(returnChannel, EmptyResponse().serialize())
        } catch (e: Exception) {
            reject(returnChannel, e)
            return
        }
    }

    /**
     * Resolves with an empty response only when the service lookup finds the service; the service
     * itself is not returned.
     */
    @JavascriptInterface
    fun getPrimaryService(returnChannel: String, input: String?) {
        try {
            val req = extractRequest("getPrimaryService", returnChannel, input, ServiceRequest.serializer())
            mustGetService(returnChannel, req) {
                resolve(returnChannel, EmptyResponse().serialize())
            }
        } catch (e: Exception) {
            reject(returnChannel, e)
            return
        }
    }

    /**
     * Succeeds only if both the service and the characteristic are found; otherwise the lookup
     * chain rejects.
     */
    @JavascriptInterface
    fun getCharacteristic(returnChannel: String, input: String?) {
        try {
            val req = extractRequest("getCharacteristic", returnChannel, input, CharacteristicRequest.serializer())
            mustGetCharacteristic(returnChannel, req) {
                resolve(returnChannel, EmptyResponse().serialize())
            }
        } catch (e: Exception) {
            reject(returnChannel, e)
            return
        }
    }

    /**
     * Walks service, characteristic and descriptor in turn before resolving empty.
     */
    @JavascriptInterface
    fun getDescriptor(returnChannel: String, input: String?) {
        try {
            val req = extractRequest("getDescriptor", returnChannel, input, DescriptorRequest.serializer())
            mustGetDescriptor(returnChannel, req) {
                resolve(returnChannel, EmptyResponse().serialize())
            }
        } catch (e: Exception) {
            reject(returnChannel, e)
            return
        }
    }

    @JavascriptInterface
    fun readCharacteristic(returnChannel: String, input: String?) {
        try {
            val req = extractRequest("readCharacteristic", returnChannel, input, CharacteristicRequest.serializer())
            mustGetCharacteristic(returnChannel, req) {
                // The read bytes are sent back as a hex string built by DataHelper.bytesToHex.
                resolve(returnChannel, ValueResponse(DataHelper.bytesToHex(it.readValue())).serialize())
            }
        } catch (e: Exception) {
            reject(returnChannel, e)
            return
        }
    }

    @JavascriptInterface
    fun writeCharacteristic(returnChannel: String, input: String?) {
        try {
            val req = extractRequest("writeCharacteristic", returnChannel, input, CharacteristicWriteRequest.serializer())
            // No resolve here: WriteCharacteristicCallback receives the characteristic and is
            // handed the channel and this interface to answer the call itself.
            mustGetCharacteristic(returnChannel, req, WriteCharacteristicCallback(req, this, returnChannel))
        } catch(e: Exception) {
            reject(returnChannel, e)
            return
        }
    }

    @JavascriptInterface
    fun startNotifications(returnChannel: String, input: String?) {
        try {
            val req = extractRequest("startNotifications", returnChannel, input, CharacteristicRequest.serializer())
            // The reply comes from StartNotificationsCallback, not from this lambda.
            mustGetCharacteristic(returnChannel, req) { characteristic ->
                characteristic.startNotifications(StartNotificationsCallback(this, returnChannel))
            }
        } catch(e: Exception) {
            reject(returnChannel, e)
            return
        }
    }

    @JavascriptInterface
    fun stopNotifications(returnChannel: String, input: String?) {
        try {
            val req = extractRequest("stopNotifications", returnChannel, input, CharacteristicRequest.serializer())
            // As with startNotifications, StopNotificationsCallback answers the call.
            mustGetCharacteristic(returnChannel, req) { characteristic ->
                characteristic.stopNotifications(StopNotificationsCallback(this, returnChannel))
            }
        } catch(e: Exception) {
            reject(returnChannel, e)
            return
        }
    }

    @JavascriptInterface
    fun readDescriptor(returnChannel: String, input: String?) {
        try {
            val req = extractRequest("readDescriptor", returnChannel, input, DescriptorRequest.serializer())
            mustGetDescriptor(returnChannel, req) {
                // Same hex encoding as readCharacteristic, applied to the descriptor value.
                resolve(returnChannel, ValueResponse(DataHelper.bytesToHex(it.readValue())).serialize())
            }
        } catch (e: Exception) {
            reject(returnChannel, e)
            return
        }
    }

    @JavascriptInterface
    fun writeDescriptor(returnChannel: String, input: String?) {
        try {
            val req = extractRequest("writeDescriptor", returnChannel, input, DescriptorWriteRequest.serializer())
            // WriteDescriptorCallback receives the descriptor and answers the call.
            mustGetDescriptor(returnChannel, req, WriteDescriptorCallback(req, this, returnChannel))
        } catch (e: Exception) {
            reject(returnChannel, e)
            return
        }
    }

    /**
     * Rejects the function call with the provided exception. You MUST call this when your function has failed.
     *
     * @param returnChannel The return channel for this function call.
     * @param exception The exception to reject with.
     */
    fun reject(returnChannel: String, exception: Exception) {
        kitContext.linkKitWebViewClient.reject(returnChannel, exception)
    }

    /**
     * Resolves the function call with the response. You MUST call this when your function has finished successfully.
     *
     * @param returnChannel The return channel for this function call.
     * @param response The response to return.
     */
    fun resolve(returnChannel: String, response: String) {
        kitContext.linkKitWebViewClient.resolve(returnChannel, response)
    }

    /**
     * Tracks one requestDevice scan. With magicSelect empty, the user picks from a dialog;
     * otherwise no dialog is shown and the call ends on onDeviceSelected or on scan end.
     */
    inner class ScannerCallback(
        private val returnChannel: String,
        private val req: RequestDeviceRequest
    ) : BLEScanner.Callback {
        /**
         * Kept from onScanStarted; nothing else in this class reads it.
         */
        private var scanner: BluetoothLeScanner? = null
        /**
         * Grows with each onDeviceFound result.
         */
        private val foundDevices = mutableSetOf<ScanResult>()
        /**
         * Set by the first onDeviceSelected so that later selections and a late scan end do not
         * answer the channel again.
         */
        private var isDone = false
        private val dialog: BluetoothDialog

        init {
            val title = kitContext.activity.getString(R.string.linkkitBluetoothDialogTitle)
            // The dialog reports null when the user cancels, which rejects the call; a non-null
            // result goes through onDeviceSelected like a scanned match.
            dialog = BluetoothDialog.newInstance(title) { result ->
                when (result) {
                    null -> {
                        reject(
                            returnChannel,
                            Exception("User cancelled the requestDevice() chooser.")
                        )
                    }

                    else -> {
                        onDeviceSelected(result)
                    }
                }
            }
        }

        override fun onScanStarted(scanner: BluetoothLeScanner?) {
            this.scanner = scanner
            // The dialog is shown only in manual mode; with magicSelect set, selection is left to
            // onDeviceSelected calls.
            if (req.magicSelect.isNullOrEmpty()) {
                dialog.show(kitContext.activity.supportFragmentManager, "BluetoothDialog")
                dialog.showProgressBar()
            }
        }

        override fun onScanEnded(scanner: BluetoothLeScanner?) {
            if (!req.magicSelect.isNullOrEmpty()) {
                // A device was already chosen and resolved, so the end of the scan needs no reply.
                if (isDone) {
                    return
                }

                // Both branches reject with the same timeout message, whether or not any devices
                // were found.
                when (foundDevices.isEmpty()) {
                    true -> reject(returnChannel, Exception("automatic device selection timed out"))
                    false -> reject(returnChannel, Exception("automatic device selection timed out"))
                }
            } else {
                // In manual mode the scan ending only stops the spinner; the dialog stays open and
                // the call waits for the user's pick or cancel.
                dialog.hideProgressBar()
            }
        }

        override fun onDeviceSelected(result: ScanResult) {
            if (isDone) {
                return
            }

            isDone = true

            // Replies with the chosen device's address and name.
            resolve(returnChannel, RequestDeviceResponse(result.device.address, result.device.name).serialize())
        }

        override fun onDeviceFound(result: ScanResult) {
            foundDevices.add(result)
            if (req.magicSelect.isNullOrEmpty()) {
                // Each result is passed to the dialog on its own as a one-item set as it arrives.
                dialog.updateItems(setOf(result))
            }
        }
    }

    companion object {
        private const val LOG_PREFIX = "[BluetoothInterface] "
    }

    /**
     * Shared entry step for every JavaScript method; it throws on any failure so the caller's
     * catch rejects the channel.
     */
    private fun <T> extractRequest(
        func: String,
        returnChannel: String,
        input: String?,
        serializer: DeserializationStrategy<T>
    ): T {
        // A null body is logged and thrown before any hardware check or parsing.
        if (input == null) {
            val e = Exception("$func() called without request body")
            EnodeLog.e("$LOG_PREFIX Every function must have a request body", e)
            throw e
        }

        EnodeLog.i("$LOG_PREFIX$func($input) with return channel $returnChannel")
        // Runs before decoding, so a hardware-state failure rejects the call even when the JSON is
        // valid.
        kitContext.checkBLEHardwareState()

        // Malformed JSON or a body that does not match the serializer throws here, also ending in
        // a rejection.
        return Json.decodeFromString(serializer, input)
    }

    /**
     * Runs callback only when the service is found; every other outcome rejects the channel, so
     * callers add no failure handling of their own.
     */
    private fun mustGetService(
        returnChannel: String,
        req: IServiceMessage,
        callback: (IBluetoothRemoteGATTService) -> Unit
    ) {
        try {
            val gatt = kitContext.BLEService.getGATT(req.address)
            // A malformed serviceUUID string makes UUID.fromString throw, and the catch below
            // rejects with that exception.
            val uuid = UUID.fromString(req.serviceUUID)
            // Three outcomes: an exception rejects with it, a service is passed on, and neither
            // rejects with "Invalid Service UUID".
            gatt.getPrimaryService(uuid) { service, exception ->
                when {
                    exception != null -> {
                        reject(returnChannel, exception)
                        return@getPrimaryService
                    }

                    service != null -> {
                        callback(service)
                    }

                    else -> {
                        reject(returnChannel, Exception("Invalid Service UUID"))
                    }
                }
            }
        } catch (e: Exception) {
            reject(returnChannel, e)
        }
    }

    /**
     * Reuses the service lookup, with MustGetCharacteristicCallback as the service callback that
     * passes the matching characteristic on to callback.
     */
    private fun mustGetCharacteristic(
        returnChannel: String,
        req: ICharacteristicMessage,
        callback: (IBluetoothRemoteGATTCharacteristic) -> Unit
    ) {
        mustGetService(
            returnChannel, req, MustGetCharacteristicCallback(req, this, callback, returnChannel)
        )
    }

    /**
     * Reuses the characteristic lookup, with MustGetDescriptorCallback as the characteristic
     * callback that passes the descriptor on to callback.
     */
    private fun mustGetDescriptor(
        returnChannel: String,
        req: IDescriptorMessage,
        callback: (IBluetoothRemoteGATTDescriptor) -> Unit
    ) {
        mustGetCharacteristic(returnChannel, req, MustGetDescriptorCallback(req, this, callback, returnChannel))
    }

}
