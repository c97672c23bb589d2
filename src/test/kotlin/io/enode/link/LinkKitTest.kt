package io.enode.link

import android.content.ComponentName
import android.content.Intent
import android.util.Base64
import android.webkit.WebView
import io.enode.link.ble.BluetoothService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LinkKitTest {
    private fun token(json: String) = Base64.encodeToString(json.toByteArray(), Base64.DEFAULT)

    private fun launch(token: String?): LinkKit {
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(BluetoothService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, BluetoothService::class.java), service.onBind(Intent())
        )
        val intent = Intent(app, LinkKit::class.java)
        if (token != null) intent.putExtra(LinkKit.INTENT_LINK_TOKEN, token)
        return Robolectric.buildActivity(LinkKit::class.java, intent).setup().get()
    }

    @Test
    fun opensTheLinkUrl() {
        val kit = launch(token("""{"linkUrl":"https://link.example.test/start","redirectUri":"app://done"}"""))
        val webView = kit.findViewById<WebView>(R.id.linkkitWebView)
        assertEquals("https://link.example.test/start", shadowOf(webView).lastLoadedUrl)
    }
}
