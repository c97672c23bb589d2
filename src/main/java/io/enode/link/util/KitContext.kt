package io.enode.link.util

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import io.enode.link.R
import io.enode.link.ble.BluetoothService
import io.enode.link.ui.LinkKitWebViewClient
import io.enode.link.ui.OAuthWebViewClient

/**
 * What the link UI's parts share: the activity and its views, the two web view clients, the URL
 * host override, the bound Bluetooth service and the Bluetooth permissions.
 */
class KitContext(val activity: AppCompatActivity) {

    // Views are looked up on first use, after the activity has set its content view.
    val rootLayout: ViewGroup by lazy { activity.findViewById(R.id.rootLayout) }
    val linkKitWebView: WebView by lazy { activity.findViewById(R.id.linkkitWebView) }
    val externalWebView: WebView by lazy { activity.findViewById(R.id.externalWebView) }
    val toolbarTextView: TextView by lazy { activity.findViewById(R.id.linkkitToolbarTitle) }
    private val externalContentLayout: View by lazy { activity.findViewById(R.id.externalContentLayout) }

    val linkKitWebViewClient = LinkKitWebViewClient(this)
    val oauthWebViewClient = OAuthWebViewClient(this)

    var isDisplayingExternalContent = false
        private set

    /**
     * Shows or hides the external content; its close button runs onClose.
     */
    fun setExternalWebViewEnabled(enabled: Boolean, onClose: (() -> Unit)? = null) {
        activity.runOnUiThread {
            // Set on the UI thread, so a read right after the call can still see the old value.
            isDisplayingExternalContent = enabled
            externalContentLayout.visibility = if (enabled) View.VISIBLE else View.GONE
            // Each call replaces the listener; a null onClose leaves the button doing nothing.
            activity.findViewById<View>(R.id.linkkitClose).setOnClickListener { onClose?.invoke() }
        }
    }

    /** Host (or host:port) that replaces the host of the link UI's URLs; empty for none. */
    var urlHostOverride: String = ""

    fun shouldOverrideUrlHost(url: String): Boolean {
        // A URL with no authority is never rewritten.
        val authority = Uri.parse(url).encodedAuthority ?: return false
        return urlHostOverride.isNotBlank() && authority != urlHostOverride
    }

    fun getSanitizedUrl(url: String): String =
        if (shouldOverrideUrlHost(url)) {
            Uri.parse(url).buildUpon().encodedAuthority(urlHostOverride).build().toString()
        } else {
            url
        }

    private var service: BluetoothService? = null

    fun setBluetoothService(bluetoothService: BluetoothService?) {
        service = bluetoothService
    }

    /** The bound service; throws while none is bound. */
    val BLEService: BluetoothService
        get() = service ?: throw Exception("BluetoothService is not bound")

    private var permissionsCallback: ((Boolean) -> Unit)? = null

    // Registered while the activity is being constructed, as the result API requires.
    private val permissionsLauncher =
        activity.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            permissionsCallback?.invoke(result.isNotEmpty() && result.values.all { it })
            // Each callback answers once. An empty result map counts as refused.
            permissionsCallback = null
        }

    /**
     * Asks for the runtime Bluetooth permissions of the running API level; when all are granted
     * already the callback answers at once.
     */
    fun requestPermissions(callback: (Boolean) -> Unit) {
        // From API 31, scanning and connecting are separate permissions; before that, scanning
        // needs fine location.
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        // When nothing is missing, the answer comes on the caller's thread; otherwise it comes
        // after the system dialog.
        if (missing.isEmpty()) {
            callback(true)
            return
        }
        activity.runOnUiThread {
            // A second request before the first result arrives replaces the waiting callback.
            permissionsCallback = callback
            permissionsLauncher.launch(missing.toTypedArray())
        }
    }

    /**
     * Throws when the device has no Bluetooth adapter or it is turned off.
     */
    fun checkBLEHardwareState() {
        // Having no manager or no adapter both count as Bluetooth being unavailable.
        val adapter = ContextCompat.getSystemService(activity, BluetoothManager::class.java)?.adapter
            ?: throw Exception("Bluetooth is not available on this device")
        if (!adapter.isEnabled) {
            throw Exception("Bluetooth is turned off")
        }
    }
}
