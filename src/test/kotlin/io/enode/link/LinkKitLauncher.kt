/*
 * Starts LinkKit with the token and URL override taken from system properties, then lets the main
 * looper run. It prints either the URL the WebView loaded and its cookie, or the result code and
 * extras LinkKit finished with.
 */
package io.enode.link

import android.app.Activity
import android.webkit.CookieManager
import com.dorrovio.LINK_UI_REQUEST
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Not part of the suite: starts LinkKit from -Dlink.token (and -Dlink.urlOverride) and prints
 * what happened. See README.
 */
@RunWith(RobolectricTestRunner::class)
class LinkKitLauncher {
    @Test
    fun run() {
        // An unset property is null, and LinkKitRun then adds no extra for it.
        val run = LinkKitRun(System.getProperty("link.token"), System.getProperty("link.urlOverride"))
        // Runs everything posted to the main looper, so LinkKit has loaded or finished before the
        // check.
        ShadowLooper.idleMainLooper()
        val result = run.result()
        if (result == null) {
            val url = shadowOf(run.webView).lastLoadedUrl
            println("LinkKit open, linkkitWebView loaded: $url")
            println("cookie: ${CookieManager.getInstance().getCookie(url)}")
        } else {
            val extras = result.second?.extras
            // Codes other than these two print as null.
            val name = mapOf(Activity.RESULT_OK to "RESULT_OK", Activity.RESULT_CANCELED to "RESULT_CANCELED")[result.first]
            println("LinkKit finished, result code ${result.first} ($name) for request code $LINK_UI_REQUEST")
            // Extras are printed one per line, sorted by key.
            extras?.keySet()?.sorted()?.forEach { println("  $it = ${extras.get(it)}") }
        }
    }
}
