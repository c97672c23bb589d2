package io.enode.link

import android.webkit.CookieManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * Not part of the suite: starts LinkKit from -Dlink.token (and -Dlink.urlOverride) and prints
 * what happened. See README.
 */
@RunWith(RobolectricTestRunner::class)
class LinkKitLauncher {
    @Test
    fun run() {
        val run = LinkKitRun(System.getProperty("link.token"), System.getProperty("link.urlOverride"))
        ShadowLooper.idleMainLooper()
        val result = run.result()
        if (result == null) {
            val url = org.robolectric.Shadows.shadowOf(run.webView).lastLoadedUrl
            println("LinkKit open, linkkitWebView loaded: $url")
            println("cookie: ${CookieManager.getInstance().getCookie(url)}")
        } else {
            val extras = result.second?.extras
            println("LinkKit finished, result code ${result.first}")
            extras?.keySet()?.sorted()?.forEach { println("  $it = ${extras.get(it)}") }
        }
    }
}
