package io.enode.link

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.webkit.WebView
import com.dorrovio.LINK_UI_REQUEST
import io.enode.link.ble.BluetoothService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The host app's side: sends the Intent with LINK_UI_REQUEST and matches the result to it. */
class HostActivity : Activity() {
    var result: Pair<Int, Intent?>? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results for any other request code are ignored.
        if (requestCode == LINK_UI_REQUEST) result = resultCode to data
    }
}

/** Starts LinkKit from a host activity under Robolectric, as the app does. */
class LinkKitRun(token: String?, urlOverride: String? = null) {
    /**
     * setup() drives the host through create, start and resume.
     */
    val host: HostActivity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    val controller: ActivityController<LinkKit>
    val kit: LinkKit get() = controller.get()
    val webView: WebView get() = kit.findViewById(R.id.linkkitWebView)
    private val sent: Intent

    init {
        // Robolectric starts no service on bindService: it is handed the binder of a created one.
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(BluetoothService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, BluetoothService::class.java), service.onBind(Intent())
        )
        val intent = Intent(host, LinkKit::class.java)
        token?.let { intent.putExtra(LinkKit.INTENT_LINK_TOKEN, it) }
        urlOverride?.let { intent.putExtra(LinkKit.URL_OVERRIDE, it) }
        host.startActivityForResult(intent, LINK_UI_REQUEST)
        // LinkKit is built from the Intent Robolectric recorded, so its extras match what the host
        // sent.
        sent = shadowOf(host).nextStartedActivityForResult.intent
        controller = Robolectric.buildActivity(LinkKit::class.java, sent).setup()
    }

    /** The result the host got once LinkKit finished, else null. */
    fun result(): Pair<Int, Intent?>? {
        // Robolectric does not pass a finished activity's result back on its own; this delivers it
        // once, after which host.result holds it.
        if (kit.isFinishing && host.result == null) {
            shadowOf(host).receiveResult(sent, shadowOf(kit).resultCode, shadowOf(kit).resultIntent)
        }
        return host.result
    }
}
