/*
 * Drives the AndroidBluetooth bridge as the page does. A LinkKit activity is started with a token,
 * the BluetoothService binder is registered for binding, and tests invoke bridge methods by
 * reflection with a channel and a JSON body. Each answer is read as the last script evaluated on
 * the main web view, matched against ok() or err() strings in the SDKCallbackHandler form. The
 * bridge works on loopers whose thread names start with io.enode.link.ble, so settle() advances
 * the fake clock and idles those loopers and the main one in turn, which lets tests drive timeouts
 * and retries. connect() builds a fake GATT server on Robolectric's shadows, and tests then fire
 * its connection, write and notification callbacks by hand.
 */
package io.enode.link.bridge.ble

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ListView
import io.enode.link.LinkKit
import io.enode.link.LinkKitTest
import io.enode.link.R
import io.enode.link.ble.BluetoothService
import io.enode.link.util.DataHelper
import java.time.Duration
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock

/** The AndroidBluetooth bridge as the page calls it on a running LinkKit, over Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LinkKitTest.RecordingWebView::class])
class BluetoothBridgeTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The shadow adapter; its remote devices, LE scanner and enabled flag are what the bridge
     * sees.
     */
    private val adapter = app.getSystemService(BluetoothManager::class.java).adapter
    private lateinit var kit: LinkKit
    private lateinit var web: WebView

    private val addr = "AA:BB:CC:DD:EE:01"
    private val svc = "0000180d-0000-1000-8000-00805f9b34fb"
    private val chr = "00002a37-0000-1000-8000-00805f9b34fb"
    private val cccd = "00002902-0000-1000-8000-00805f9b34fb"
    private val unknown = "0000ffff-0000-1000-8000-00805f9b34fb"
    /**
     * The request bodies nest: svcReq, chrReq and dscReq each leave the JSON object open, so a
     * test appends fields or closes it with }.
     */
    private val conn = """{"address":"$addr"}"""
    private val svcReq = """{"address":"$addr","serviceUUID":"$svc""""
    private val chrReq = """$svcReq,"characteristicUUID":"$chr""""
    private val dscReq = """$chrReq,"descriptorUUID":"$cccd""""

    @Before
    fun open() {
        // Granted and enabled up front; the permissions test revokes them and turns Bluetooth off
        // again.
        shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
        val service = Robolectric.buildService(BluetoothService::class.java).create().get()
        // bindService connects only to a binder registered for the component, so the created
        // service's binder is registered before the activity starts.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, BluetoothService::class.java), service.onBind(Intent())
        )
        // The token has only linkUrl and no redirectUri.
        val token = Base64.encodeToString("""{"linkUrl":"https://link.example.test/start"}""".toByteArray(), Base64.DEFAULT)
        val intent = Intent(app, LinkKit::class.java).putExtra(LinkKit.INTENT_LINK_TOKEN, token)
        // setup() runs the start-up lifecycle, so the web view and its bridge exist before any
        // test.
        kit = Robolectric.buildActivity(LinkKit::class.java, intent).setup().get()
        web = kit.findViewById(R.id.linkkitWebView)
    }

    /** Advances the clock by [ms], then runs the main looper and the Bluetooth worker threads. */
    private fun settle(ms: Long = 0) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms))
        // Three rounds let work go back and forth between the worker loopers and the main one, as
        // a call queued to a worker and answered on main does; a longer chain would stay pending.
        repeat(3) {
            ShadowLooper.getAllLoopers().filter { it.thread.name.startsWith("io.enode.link.ble") }.forEach { shadowOf(it).idle() }
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Only the last script; tests that compare with an earlier value rely on no new script having
     * reached the page.
     */
    private val page get() = shadowOf(web).lastEvaluatedJavascript
    private val scripts get() = Shadow.extract<LinkKitTest.RecordingWebView>(web).scripts

    /** Calls the bridge as the page's JavaScript does (by name). */
    private fun send(method: String, body: String?, channel: String = "ch") {
        // Every bridge method takes the channel and then the body, both strings, and the body may
        // be null.
        val bridge = shadowOf(web).getJavascriptInterface("AndroidBluetooth")
        bridge.javaClass.getMethod(method, String::class.java, String::class.java).invoke(bridge, channel, body)
    }

    /** Calls the bridge and returns what then reached the page. */
    private fun call(method: String, body: String?): String? {
        send(method, body)
        settle()
        return page
    }

    /**
     * The JSON is embedded as a string literal with its quotes escaped, so ok("{}") gives
     * SDKCallbackHandler("ch","{}");, while err passes null and then the message unescaped.
     */
    private fun ok(json: String, channel: String = "ch") = "SDKCallbackHandler(\"$channel\",\"${json.replace("\"", "\\\"")}\");"
    private fun err(message: String, channel: String = "ch") = "SDKCallbackHandler(\"$channel\", null, \"$message\");"

    /**
     * A scan result with no scan record; the same address can be added again with another rssi.
     */
    private fun result(address: String, name: String?, rssi: Int = -50) =
        ScanResult(adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) }, null, rssi, 0)

    private val chooser = """{"filters":[{"namePrefix":"Charger"}],"optionalServices":[]}"""
    /**
     * Asks for automatic selection of the device with this name, with no filters.
     */
    private fun magic(name: String) = """{"filters":null,"optionalServices":null,"magicSelect":["$name"]}"""

    /** gattConnect to a device with one service, one notifying and indicating characteristic (value 1234) and its 0x2902 descriptor. */
    private fun connect(up: Boolean = true): Pair<BluetoothGatt, BluetoothGattCharacteristic> {
        val characteristic = BluetoothGattCharacteristic(UUID.fromString(chr), PROPERTY_READ or PROPERTY_WRITE or PROPERTY_NOTIFY or PROPERTY_INDICATE, 0)
        characteristic.addDescriptor(BluetoothGattDescriptor(UUID.fromString(cccd), 0))
        // The preset value reads back as hex 1234.
        characteristic.value = byteArrayOf(0x12, 0x34)
        val service = BluetoothGattService(UUID.fromString(svc), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(characteristic)
        assertEquals(ok("{}"), call("gattConnect", conn))
        // The GATT created by gattConnect is the device's newest one; services and notification
        // permission are added after connecting and are found by discovery once the link is up.
        val gatt = shadowOf(adapter.getRemoteDevice(addr)).bluetoothGatts.last()
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).allowCharacteristicNotification(characteristic)
        // With up = false the connection stays pending, so a test can queue lookups before
        // discovery.
        if (up) radio(BluetoothProfile.STATE_CONNECTED)
        return gatt to characteristic
    }

    private fun radio(state: Int) {
        // Reports the change with GATT_SUCCESS, then settles so the bridge's callbacks reach the
        // page.
        shadowOf(adapter.getRemoteDevice(addr)).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, state)
        settle()
    }

    private fun chooserList(): ListView {
        // Depth-first search for the first ListView, in the latest dialog shown.
        fun find(v: View): ListView? = v as? ListView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(ShadowDialog.getLatestDialog().window!!.decorView)!!
    }

    @Test
    fun requestDeviceListsEachDeviceOnceAndAnswersThePick() {
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        scanner.addScanResult(result(addr, "Charger A"))
        scanner.addScanResult(result(addr, "Charger A", -40))
        scanner.addScanResult(result("AA:BB:CC:DD:EE:02", null))
        call("requestDevice", chooser)
        val list = chooserList()
        // Footer rows are not devices. The address scanned twice shows once, in first-seen order,
        // and the nameless device is still listed.
        assertEquals(listOf(addr, "AA:BB:CC:DD:EE:02"), (0 until list.adapter.count - list.footerViewsCount).map { (list.adapter.getItem(it) as ScanResult).device.address })
        // After the click on position 1, the later click on position 0 doesn't change the answer,
        // even once the scan time has passed.
        list.performItemClick(list, 1, 1)
        list.performItemClick(list, 0, 0)
        settle(10000)
        assertEquals(ok("""{"address":"AA:BB:CC:DD:EE:02","name":null}"""), page)
    }

    @Test
    fun requestDeviceFindsTheDevicesOfEveryRequestedService() {
        // Advertising data: a complete list of 16-bit service UUIDs, 0x180d or 0x180f
        for ((address, uuid) in listOf(addr to 0x0d, "AA:BB:CC:DD:EE:02" to 0x0f)) {
            val advertised = ScanRecord.parseFromBytes(byteArrayOf(3, 3, uuid.toByte(), 0x18))
            shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(adapter.getRemoteDevice(address), advertised, -50, 0))
        }
        // Each filter names one service, and a device matching either filter is listed, so both
        // advertised devices appear.
        call("requestDevice", """{"filters":[{"services":["$svc"]},{"services":["${svc.replace("180d", "180f")}"]}],"optionalServices":[]}""")
        val list = chooserList()
        assertEquals(2, list.adapter.count - list.footerViewsCount)
    }

    @Test
    fun requestDeviceCancelledOrPickedByMagicSelectOrTimedOut() {
        val before = call("requestDevice", chooser)
        val dialog = ShadowDialog.getLatestDialog()
        // The progress bar shows while scanning and is hidden after 10000 ms, with no answer sent
        // to the page.
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.linkkitProgressBar).visibility)
        settle(10000)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.linkkitProgressBar).visibility)
        assertEquals(before, page)
        // Cancelling the dialog rejects with the user-cancel message.
        dialog.cancel()
        settle()
        assertEquals(err("User cancelled the requestDevice() chooser."), page)

        shadowOf(adapter.bluetoothLeScanner).addScanResult(result("AA:BB:CC:DD:EE:02", "Charger B"))
        // Magic select finds no device of that name: at 9999 ms the page still shows the previous
        // rejection, and at 10000 ms it fails with the timeout.
        call("requestDevice", magic("Charger A"))
        settle(9999)
        assertEquals(err("User cancelled the requestDevice() chooser."), page)
        settle(1)
        assertEquals(err("automatic device selection timed out"), page)

        shadowOf(adapter.bluetoothLeScanner).addScanResult(result(addr, "Charger A"))
        val picked = ok("""{"address":"$addr","name":"Charger A"}""")
        // Once a device with that name has been scanned, the call itself answers with it, and the
        // timeout later changes nothing.
        assertEquals(picked, call("requestDevice", magic("Charger A")))
        settle(10000)
        assertEquals(picked, page)
    }

    @Test
    fun requestDeviceNeedsPermissionsBluetoothOnAndABody() {
        // With permissions missing the bridge asks the activity for them; denying that request
        // rejects with error_permissions_denied.
        shadowOf(app).denyPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
        call("requestDevice", chooser)
        val request = shadowOf(kit).lastRequestedPermission
        kit.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        settle()
        assertEquals(err("error_permissions_denied"), page)
        assertEquals(err("requestDevice() called without request body"), call("requestDevice", null))
        // The parser's message goes on past this start; dropLast(3) removes the closing quote and
        // ");" so only the prefix is compared.
        assertTrue(call("requestDevice", "{")!!.startsWith(err("Expected end of the object").dropLast(3)))
        shadowOf(adapter).setEnabled(false)
        // Last, since the adapter stays off for the rest of the test.
        assertEquals(err("Bluetooth is turned off"), call("requestDevice", chooser))
    }

    @Test
    fun gattLookupsWaitForDiscoveryAndRejectUnknownUuids() {
        connect(up = false)
        // Sent on channel early before the link is up: the page still shows the connect answer,
        // and the lookup is answered only after discovery.
        send("getPrimaryService", "$svcReq}", "early")
        settle()
        assertEquals(ok("{}"), page)
        radio(BluetoothProfile.STATE_CONNECTED)
        assertEquals(ok("{}", "early"), page)
        assertEquals(ok("{}"), call("getCharacteristic", "$chrReq}"))
        assertEquals(ok("{}"), call("getDescriptor", "$dscReq}"))
        // Each lookup level rejects a UUID the device lacks with its own message.
        assertEquals(err("Invalid Service UUID"), call("getPrimaryService", """{"address":"$addr","serviceUUID":"$unknown"}"""))
        assertEquals(err("Invalid Characteristic UUID"), call("getCharacteristic", """$svcReq,"characteristicUUID":"$unknown"}"""))
        assertEquals(err("Invalid Descriptor UUID"), call("getDescriptor", """$chrReq,"descriptorUUID":"$unknown"}"""))
        assertEquals(err("Provided device address is invalid"), call("gattConnect", """{"address":"nope"}"""))
        assertEquals(ok("{}"), call("gattDisconnect", conn))
        // After gattDisconnect, lookups fail as not connected.
        assertEquals(err("Not connected to remote device GATT server"), call("getPrimaryService", "$svcReq}"))
    }

    @Test
    fun valuesTravelAsHex() {
        val (gatt, characteristic) = connect()
        // Values reach the page as lowercase hex of the bytes: 0x12 0x34 reads as 1234.
        assertEquals(ok("""{"hex":"1234"}"""), call("readCharacteristic", "$chrReq}"))
        // Values not yet read or written read as empty
        assertEquals(ok("""{"hex":""}"""), call("readDescriptor", "$dscReq}"))
        characteristic.value = null
        assertEquals(ok("""{"hex":""}"""), call("readCharacteristic", "$chrReq}"))
        assertEquals(ok("{}"), call("writeCharacteristic", """$chrReq,"hex":"abcd"}"""))
        // Two writes at once: the second waits in the queue until the first one's write callback.
        ShadowLooper.getAllLoopers().filter { it.thread.name.endsWith("GATTCharacteristic_Thread") }.forEach { shadowOf(it).pause() }
        send("writeCharacteristic", """$chrReq,"hex":"cafe"}""", "w1")
        send("writeCharacteristic", """$chrReq,"hex":"beef"}""", "w2")
        settle()
        // The last answer is w2's and the last bytes written are beef, so the writes went out in
        // order.
        assertEquals(ok("{}", "w2"), page)
        assertEquals("beef", DataHelper.bytesToHex(shadowOf(gatt).latestWrittenBytes))
        // Likewise for a descriptor: the second write follows the first one's success.
        ShadowLooper.getAllLoopers().filter { it.thread.name.endsWith("GATTDescriptor_Thread") }.forEach { shadowOf(it).pause() }
        send("writeDescriptor", """$dscReq,"hex":"0200"}""", "d1")
        send("writeDescriptor", """$dscReq,"hex":"0100"}""", "d2")
        settle()
        assertEquals(ok("{}", "d2"), page)
        assertEquals("0100", DataHelper.bytesToHex(shadowOf(gatt).latestWrittenBytes))
        // Reading the descriptor returns the last value written to it.
        assertEquals(ok("""{"hex":"0100"}"""), call("readDescriptor", "$dscReq}"))
    }

    @Test
    fun aWriteIsAnsweredWhenTheDeviceConfirmsItAndTheNextWaitsForThat() {
        val (gatt, characteristic) = connect()
        // The bridge's own callback is kept so write confirmations can be delivered by hand later.
        val server = shadowOf(gatt).gattCallback
        // The device holds its write confirmations back
        shadowOf(gatt).setGattCallback(object : BluetoothGattCallback() {})
        val before = page
        send("writeCharacteristic", """$chrReq,"hex":"cafe"}""", "w1")
        settle()
        send("writeCharacteristic", """$chrReq,"hex":"beef"}""", "w2")
        settle()
        // Neither write is answered and only the first has reached the device; the second waits.
        assertEquals(before, page)
        assertEquals("cafe", DataHelper.bytesToHex(shadowOf(gatt).latestWrittenBytes))
        // A failed confirmation rejects w1 with the numeric status and releases w2, which is
        // written next.
        server.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_FAILURE)
        settle()
        assertEquals(err("Failed to write to characteristic $chr, status code 257", "w1"), page)
        assertEquals("beef", DataHelper.bytesToHex(shadowOf(gatt).latestWrittenBytes))
        server.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS)
        settle()
        assertEquals(ok("{}", "w2"), page)
    }

    @Test
    fun writesOverAnotherConnectionStartNoMoreThreads() {
        // Counts live threads with the bridge's thread-name prefix.
        fun threads() = Thread.getAllStackTraces().keys.count { it.name.startsWith("io.enode.link.ble") }
        connect()
        assertEquals(ok("{}"), call("writeCharacteristic", """$chrReq,"hex":"abcd"}"""))
        assertEquals(ok("{}"), call("writeDescriptor", """$dscReq,"hex":"0100"}"""))
        // Counted after both kinds of write have run once; the second connection's writes must
        // leave the count unchanged.
        val started = threads()
        assertEquals(ok("{}"), call("gattDisconnect", conn))
        connect()
        assertEquals(ok("{}"), call("writeCharacteristic", """$chrReq,"hex":"abcd"}"""))
        assertEquals(ok("{}"), call("writeDescriptor", """$dscReq,"hex":"0100"}"""))
        assertEquals(started, threads())
    }

    @Test
    fun aFailedWriteIsRetriedTenTimesEvery100ms() {
        val (gatt, _) = connect()
        // Every write attempt on the shadow GATT now fails to start.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE)
        val before = call("writeCharacteristic", """$chrReq,"hex":"abcd"}""")
        // Nine 100 ms steps bring no answer; the tenth, 1000 ms after the call, rejects with
        // WRITE_TIMED_OUT.
        repeat(9) {
            settle(100)
            assertEquals(before, page)
        }
        settle(100)
        assertEquals(err("WRITE_TIMED_OUT"), page)

        // The next write keeps failing for 500 ms; once writes succeed, the next retry within 100
        // ms writes beef and answers OK.
        call("writeCharacteristic", """$chrReq,"hex":"beef"}""")
        settle(500)
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_SUCCESS)
        settle(100)
        assertEquals(ok("{}"), page)
        assertEquals("beef", DataHelper.bytesToHex(shadowOf(gatt).latestWrittenBytes))
    }

    @Test
    fun notificationsAndADroppedDeviceReachThePage() {
        val (gatt, characteristic) = connect()
        send("startNotifications", "$chrReq}", "n")
        settle()
        // Notify is preferred to indicate, and the page is answered once
        assertEquals(listOf(ok("{}", "n")), scripts.filter { it.contains("(\"n\"") })
        // The bytes written are 0100, the platform's ENABLE_NOTIFICATION_VALUE, not the indication
        // value.
        assertEquals("0100", DataHelper.bytesToHex(shadowOf(gatt).latestWrittenBytes))
        // As the platform delivers a notification: the value is set, then the callback runs.
        characteristic.value = byteArrayOf(0x0a)
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic, byteArrayOf(0x0a))
        settle()
        // Changes go to the fixed channel onCharacteristicChanged, with address, service,
        // characteristic and the value as hex.
        assertEquals(ok("""{"address":"$addr","serviceUUID":"$svc","characteristicUUID":"$chr","hex":"0a"}""", "onCharacteristicChanged"), page)
        assertEquals(ok("{}"), call("stopNotifications", "$chrReq}"))
        radio(BluetoothProfile.STATE_DISCONNECTED)
        // A dropped link is announced on onGATTServerDisconnected with the device address, and
        // later lookups fail.
        assertEquals(ok(conn, "onGATTServerDisconnected"), page)
        assertEquals(err("Not connected to remote device GATT server"), call("getPrimaryService", "$svcReq}"))
    }
}
