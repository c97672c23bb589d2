/*
 * Hosts a web-based linking flow and forwards Bluetooth GATT events from BluetoothService into the
 * page. onCreate first checks that a WebView is available, then binds BluetoothService and decodes
 * the link token from the launch intent. The page is set up only in initWebView, which runs once
 * the service connects: it sets a cookie, loads the bundled polyfill and opens the sanitized link
 * URL. While the activity is resumed, local broadcasts about device disconnects and characteristic
 * changes reach the page through resolve. Failures and the redirect both end through
 * returnActivityExited, which sets the result intent and then finishes.
 */
package io.enode.link

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.webkit.CookieManager
import androidx.annotation.AttrRes
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import io.enode.link.ble.BluetoothService
import io.enode.link.bridge.ble.model.event.CharacteristicDataEvent
import io.enode.link.bridge.ble.model.event.ConnectionEvent
import io.enode.link.model.LinkTokenData
import io.enode.link.ui.OAuthWebViewClient
import io.enode.link.util.EnodeLog
import io.enode.link.util.KitContext

class LinkKit : AppCompatActivity() {

    /**
     * Extra keys. The launch intent carries the link token and URL override. The result intent
     * carries the error code and details, or the redirect URI.
     */
    companion object {
        const val INTENT_LINK_TOKEN = "LinkToken"
        const val URL_OVERRIDE = "URL_OVERRIDE"
        const val ERROR_CODE = "ERROR_CODE"
        const val ERROR_DETAILS = "ERROR_DETAILS"
        const val REDIRECT_URI = "redirectUri"
    }

    /**
     * Decoded in initLinkToken during onCreate and read later by initWebView. It stays null when
     * the token was missing or malformed.
     */
    private var linkTokenData: LinkTokenData? = null
    /**
     * Set only from bindService's return value. This lets onDestroy unbind exactly when a bind
     * succeeded.
     */
    private var isServiceBound = false
    private val kitContext = KitContext(this)

    /**
     * Each branch returns silently if any required string extra is missing, so an incomplete
     * broadcast never reaches the page.
     */
    private val gattUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "io.enode.linkkit.intent.gatt-device-disconnected" -> {
                    val deviceAddress: String =
                        intent.getStringExtra("io.enode.linkkit.intent.data.device-address")
                            ?: return

                    val event = ConnectionEvent(deviceAddress)

                    // A failed disconnect is only logged, so the page is still told that the
                    // device went away.
                    try {
                        kitContext.BLEService.disconnect(deviceAddress)
                    } catch (exception: Exception) {
                        Log.e("LinkKit", "Failed to drop GATT object", exception)
                    }
                    kitContext.linkKitWebViewClient.resolve("onGATTServerDisconnected", event.serialize())
                }
                "io.enode.linkkit.intent.gatt-characteristic-changed" -> {
                    val deviceAddress: String =
                        intent.getStringExtra("io.enode.linkkit.intent.data.device-address")
                            ?: return
                    val serviceUUID: String =
                        intent.getStringExtra("io.enode.linkkit.intent-data.service-uuid")
                            ?: return
                    val characteristicUUID: String =
                        intent.getStringExtra("io.enode.linkkit.intent.data.characteristic-uuid")
                            ?: return
                    val data: String = intent.getStringExtra("io.enode.linkkit.intent.data.characteristic-value") ?: return

                    // Built from the four extras in this order: device address, service UUID,
                    // characteristic UUID, value.
                    val event = CharacteristicDataEvent(
                        deviceAddress,
                        serviceUUID,
                        characteristicUUID,
                        data
                    )
                    kitContext.linkKitWebViewClient.resolve("onCharacteristicChanged", event.serialize())
                }
            }
        }
    }

    private val connection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            // The cast expects the in-process binder of BluetoothService. initWebView is skipped
            // when the activity is already finishing, for example after initLinkToken called
            // returnActivityFailed.
            val binder = service as BluetoothService.LocalBinder
            kitContext.setBluetoothService(binder.getService())
            if (!isFinishing) initWebView()
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            // The binding stays, so onDestroy still unbinds.
            kitContext.setBluetoothService(null)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // On API 34 and later, overrideActivityTransition is used. Older versions fall back to
        // overridePendingTransition. Both are applied before super.onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(
                OVERRIDE_TRANSITION_OPEN,
                R.anim.slide_in_right,
                R.anim.slide_out_left
            )
        } else {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        }

        super.onCreate(savedInstanceState)
        // getInstance fails when no WebView provider exists. This check runs before the layout is
        // set or the service is bound, so the activity exits early with webViewNotInstalled.
        if (runCatching { CookieManager.getInstance() }.isFailure) {
            returnActivityFailed(
                "webViewNotInstalled",
                "No WebView installed"
            )
            return;
        }

        setContentView(R.layout.activity_linkkit)

        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.decorView.setBackgroundColor(Color.TRANSPARENT)

        val gattServiceIntent = Intent(this, BluetoothService::class.java)
        // BIND_AUTO_CREATE starts the service if needed. Page setup waits for onServiceConnected
        // rather than running here.
        isServiceBound = bindService(gattServiceIntent, connection, BIND_AUTO_CREATE)
        // Service connection callbacks arrive later on the main thread, so the token is decoded
        // before initWebView reads it.
        initLinkToken()
    }

    override fun onResume() {
        super.onResume()
        // Registered only while resumed and removed in onPause. GATT events that arrive while the
        // activity is paused are not passed to the page.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(gattUpdateReceiver, makeGattUpdateIntentFilter())
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattUpdateReceiver)
        // Flush logs immediately when the LinkKit activity pauses.
        EnodeLog.flushImmediate()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unbind whenever bindService bound, connected or not; unbinding an unbound connection
        // throws.
        if (isServiceBound) {
            unbindService(connection)
        }
        // Called on the class rather than an instance, so listeners added during this session are
        // dropped when the activity is destroyed.
        OAuthWebViewClient.removeAllListeners()
    }

    @Suppress("SameParameterValue")
    private fun getThemeAttribute(@AttrRes attr: Int, defaultColor: Int): Int {
        // Reads one color attribute from the current theme. If the attribute is unset,
        // defaultColor is returned.
        val typedValue = theme.obtainStyledAttributes(
            intArrayOf(attr)
        )
        return typedValue.getColor(0, defaultColor)
    }

    private fun initLinkToken() {
        try {
            // A missing extra ends the activity with missingLinkToken. Writing return together
            // with the call works because returnActivityFailed returns Unit.
            val encodedLinkToken = intent.getStringExtra(INTENT_LINK_TOKEN) ?: return returnActivityFailed(
                "missingLinkToken",
                "Provide a linkToken in the intent used to launch LinkKit"
            )
            linkTokenData = LinkTokenData.fromBase64(encodedLinkToken)
            // With a redirect URI present, the web client is set to call back when it reaches that
            // URI. The activity then ends with RESULT_OK and the URI under REDIRECT_URI.
            linkTokenData?.urlData?.redirectUri?.let { redirectUrl ->
                kitContext.linkKitWebViewClient.configureLinkRedirectUri(uri = redirectUrl) {
                    val intent = Intent()
                    intent.putExtra(REDIRECT_URI, redirectUrl)
                    returnActivityExited(RESULT_OK, intent)
                }
            }

            // Logging starts only when both baseUrl and state are present. Otherwise the method
            // returns without failing the activity.
            val environment = linkTokenData?.baseUrl ?: return
            val sessionId = linkTokenData?.state ?: return
            EnodeLog.initialize(environment, sessionId)
            EnodeLog.i("New LinkKit session initiated -- UserId: ${linkTokenData?.stateData?.userId} -- ClientId: ${linkTokenData?.stateData?.clientId}")
        } catch (exception: Exception) {
            EnodeLog.e("LinkToken was malformed", exception)
            returnActivityFailed(
                "malformedLinkToken",
                "linkToken was malformed."
            )
        }
    }

    private fun initWebView() = kitContext.apply {
        // An empty string is used when the launch intent has no override.
        urlHostOverride = intent.getStringExtra(URL_OVERRIDE).orEmpty()

        val sanitizedUrl: String = getSanitizedUrl(
            linkTokenData?.urlData?.linkUrl.orEmpty()
        )

        // A null token or linkUrl gives empty input. A blank result ends the activity as
        // malformedLinkToken, and the cookie and load steps are skipped.
        if (sanitizedUrl.isBlank()) {
            returnActivityFailed(
                "malformedLinkToken",
                "Malformed linkToken"
            )
            return@apply
        }

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.setCookie(sanitizedUrl, "enode-sdk=Android-v1.0.0; Secure; HttpOnly; SameSite=Lax; path=/;")
        cookieManager.flush()

        try {
            resources.openRawResource(R.raw.polyfill).use { stream ->
                val buffer = ByteArray(stream.available())
                stream.read(buffer)
                linkKitWebViewClient.configurePolyfill(String(buffer))
            }
        } catch (exception: Exception) {
            // The bundled polyfill is optional. On failure the page still loads without it.
            EnodeLog.e("Failed to load built-in polyfill, falling back to server-side polyfill", exception);
        }

        // returnActivityFailed is passed as the error callback, so load errors end the activity
        // with an error code and details.
        linkKitWebViewClient.initWebView(sanitizedUrl, ::returnActivityFailed)
    }

    private fun makeGattUpdateIntentFilter(): IntentFilter {
        val intentFilter = IntentFilter()
        intentFilter.addAction("io.enode.linkkit.intent.gatt-device-disconnected")
        intentFilter.addAction("io.enode.linkkit.intent.gatt-characteristic-changed")
        return intentFilter
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back applies to whichever WebView is shown, the external one or the link page.
        val webView = when {
            kitContext.isDisplayingExternalContent -> kitContext.externalWebView
            else -> kitContext.linkKitWebView
        }

        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            // When there is no history left, the external view closes and the link page shows
            // again. On the link page itself, back cancels the flow with cancelledByUser.
            if (kitContext.isDisplayingExternalContent) {
                kitContext.setExternalWebViewEnabled(false)
            } else {
                returnActivityFailed(
                    "cancelledByUser",
                    "User navigated from LinkUI to client app using native back-button/gesture."
                )
                super.onBackPressed()
            }
        }
    }

    private fun returnActivityFailed(errorCode: String, errorDetails: String) {
        val intent = Intent()
        // Every failure returns RESULT_CANCELED with these two extras.
        intent.putExtra(ERROR_CODE, errorCode)
        intent.putExtra(ERROR_DETAILS, errorDetails)
        returnActivityExited(RESULT_CANCELED, intent)
    }

    private fun returnActivityExited(result: Int, returnIntent: Intent) {
        // The result is set before finish so that the caller receives it.
        setResult(result, returnIntent)
        finish()
    }
}
