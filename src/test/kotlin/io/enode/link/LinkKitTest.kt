/*
 * Starts the link web screen under Robolectric and checks how it loads the token's URL, routes
 * navigations, sets its result and talks to the page. Each test builds a LinkKitRun through
 * open(), which idles the main looper so startup work has run, then reads the main web view's
 * shadow for its client, JavaScript interfaces and loaded URLs. RecordingWebView is installed for
 * the whole class so every evaluated script stays inspectable. Results are read as a result code
 * paired with an intent, and the error code comes from its LinkKit.ERROR_CODE extra.
 */
package io.enode.link

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.util.Base64
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import io.enode.link.bridge.ble.BluetoothInterface
import io.enode.link.bridge.oauth.OAuthInterface
import io.enode.link.ui.LinkKitWebViewClient
import io.enode.link.ui.OAuthWebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView

/**
 * The Config shadow replaces Robolectric's WebView shadow for every test here, so the main and the
 * external web view both record their scripts.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LinkKitTest.RecordingWebView::class])
class LinkKitTest {
    /** Keeps every script a web view evaluates (ShadowWebView keeps the last only). */
    @Implements(WebView::class)
    class RecordingWebView : ShadowWebView() {
        /**
         * Grows in call order for the life of the view; tests check membership, last() and
         * takeLast() against it.
         */
        val scripts = mutableListOf<String>()

        @Implementation
        public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            scripts += script
            // Delegating after recording keeps the shadow's last script and callback, which tests
            // answer through lastEvaluatedJavascriptCallback.
            super.evaluateJavascript(script, callback)
        }
    }

    companion object {
        /**
         * Also the URL whose SDK cookie the first test reads back.
         */
        const val LINK = "https://link.test/start"
        /**
         * NO_WRAP keeps line breaks out of the token. token("{}") is valid Base64 yet is refused
         * as malformed, so the check covers the decoded JSON too.
         */
        fun token(json: String): String = Base64.encodeToString(json.toByteArray(), Base64.NO_WRAP)
        val GOOD = token("""{"linkUrl":"$LINK","redirectUri":"app://done","unknown":1}""")

        /**
         * Idling after construction lets work the screen posts on start, such as loading the URL
         * and binding the service, run before any assert. A null token drives the missingLinkToken
         * path.
         */
        fun open(token: String? = GOOD, urlOverride: String? = null) =
            LinkKitRun(token, urlOverride).also { ShadowLooper.idleMainLooper() }

        /**
         * Only the URL varies; every request is a main-frame GET with no redirect or gesture, so
         * tests cover only that path.
         */
        fun request(url: String) = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
    }

    /**
     * The cast fails if the main view has any other client, which also checks what LinkKit
     * installs.
     */
    private val LinkKitRun.client get() = shadowOf(webView).webViewClient as LinkKitWebViewClient
    private val LinkKitRun.external: WebView get() = kit.findViewById(R.id.externalWebView)
    /**
     * The OAuth flow counts as shown only while externalContentLayout is VISIBLE, whatever the
     * external web view's own visibility.
     */
    private val LinkKitRun.externalShown get() = kit.findViewById<View>(R.id.externalContentLayout).visibility == View.VISIBLE
    private val LinkKitRun.scripts get() = Shadow.extract<RecordingWebView>(webView).scripts
    /**
     * Null while the screen has no result; otherwise the result code paired with the ERROR_CODE
     * extra, or null in the second place when there is no intent or extra.
     */
    private fun LinkKitRun.error() = result()?.let { it.first to it.second?.getStringExtra(LinkKit.ERROR_CODE) }
    /**
     * Calls the OAuth bridge as the page would, with the URL to open, the callback URL to catch
     * and the URL to load back into the main view. In the header config the first rule matches
     * only vendor.test and sets User-Agent and X-A, and the second matches any URL and sets X-B;
     * tests expect only the first matching rule to apply.
     */
    private fun LinkKitRun.startOAuth() {
        (shadowOf(webView).getJavascriptInterface("AndroidOAuth") as OAuthInterface).oauth(
            "https://vendor.test/authorize", "https://app.test/callback", "https://link.test/return?state=ours",
            """{"headers":[{"regex":"https://vendor\\.test/.*","set":{"User-Agent":"UA","X-A":"1"}},
               {"regex":".*","set":{"X-B":"2"}}]}"""
        )
    }

    @Test
    fun opensTheLinkUrlWithCookieServiceAndBridges() {
        val run = open()
        assertEquals(LINK, shadowOf(run.webView).lastLoadedUrl)
        // The SDK cookie must be readable for the link URL once startup is done.
        assertEquals("enode-sdk=Android-v1.0.0", CookieManager.getInstance().getCookie(LINK))
        assertTrue(shadowOf(run.webView).getJavascriptInterface("AndroidBluetooth") is BluetoothInterface)
        assertTrue(shadowOf(run.webView).getJavascriptInterface("AndroidOAuth") is OAuthInterface)
        // Startup leaves exactly one bound service connection.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).boundServiceConnections.size)
        // A good token leaves the screen open with no result.
        assertNull(run.result())
    }

    @Test
    fun urlOverrideReplacesTheHostOfLoadedUrls() {
        val run = open(urlOverride = "localhost:3000")
        assertEquals("https://localhost:3000/start", shadowOf(run.webView).lastLoadedUrl)
        // Returning true means the client takes the navigation over and loads the rewritten URL
        // itself in the same view.
        assertTrue(run.client.shouldOverrideUrlLoading(run.webView, request("https://link.test/next?a=1")))
        assertEquals("https://localhost:3000/next?a=1", shadowOf(run.webView).lastLoadedUrl)
    }

    @Test
    fun refusesMissingAndMalformedTokens() {
        // A null token, a string that is not a token, and valid JSON without linkUrl each cancel
        // with their own code.
        assertEquals(RESULT_CANCELED to "missingLinkToken", open(null).error())
        assertEquals(RESULT_CANCELED to "malformedLinkToken", open("not-a-token").error())
        assertEquals(RESULT_CANCELED to "malformedLinkToken", open(token("{}")).error())
    }

    @Test
    fun finishesOnTheRedirectUriByPrefix() {
        val run = open()
        // An ordinary link URL is left to the web view and sets no result.
        assertFalse(run.client.shouldOverrideUrlLoading(run.webView, request("https://link.test/next")))
        assertNull(run.result())
        assertTrue(run.client.shouldOverrideUrlLoading(run.webView, request("app://done/x?code=1")))
        assertEquals(RESULT_OK, run.result()!!.first)
        assertEquals("app://done", run.result()!!.second!!.getStringExtra(LinkKit.REDIRECT_URI))
    }

    @Test
    fun backendErrorWinsOverRedirectAndSslErrorCancels() {
        val run = open()
        // The URL starts with the redirect URI but carries error, and the error wins: a cancel
        // with access_denied as code and error_description as details.
        run.client.shouldOverrideUrlLoading(run.webView, request("app://done?error=access_denied&error_description=No"))
        assertEquals(RESULT_CANCELED to "access_denied", run.error())
        assertEquals("No", run.result()!!.second!!.getStringExtra(LinkKit.ERROR_DETAILS))

        // A second run is needed because the first already has a result.
        val ssl = open()
        @Suppress("DEPRECATION")
        val cert = SslCertificate("to", "by", "2020-01-01", "2030-01-01")
        // With a null handler the test checks only the result the client reports.
        ssl.client.onReceivedSslError(ssl.webView, null, SslError(SslError.SSL_EXPIRED, cert, LINK))
        assertEquals(RESULT_CANCELED to "sslError", ssl.error())
    }

    @Suppress("DEPRECATION")
    @Test
    fun backGoesBackThenClosesTheExternalViewThenCancels() {
        val run = open()
        // Back first steps back in the main view's history; clearing canGoBack afterwards lets the
        // next presses reach the other branches.
        shadowOf(run.webView).setCanGoBack(true)
        run.kit.onBackPressed()
        assertEquals(1, shadowOf(run.webView).goBackInvocations)
        shadowOf(run.webView).setCanGoBack(false)

        // With the external view open, back closes it and the screen stays open.
        run.startOAuth()
        assertTrue(run.externalShown)
        run.kit.onBackPressed()
        assertFalse(run.externalShown)
        assertNull(run.result())

        // With no history and no external view, back cancels with cancelledByUser.
        run.kit.onBackPressed()
        assertEquals(RESULT_CANCELED to "cancelledByUser", run.error())
    }

    @Test
    fun oauthCaptureLoadsTheReturnUrlWithVendorParams() {
        val run = open()
        run.startOAuth()
        assertTrue(run.externalShown)
        val external = shadowOf(run.external)
        assertEquals("https://vendor.test/authorize", external.lastLoadedUrl)
        // Header names arrive lower-cased. User-Agent from the matching rule goes to the view's
        // settings, not the header map, and X-B is absent because only the first matching rule
        // applies.
        assertEquals(mapOf("x-a" to "1"), external.lastAdditionalHttpHeaders)
        assertEquals("UA", run.external.settings.userAgentString)

        // On the callback URL the external client takes over and builds the return URL: its own
        // query stays, code is appended and the vendor's state becomes state_vendor.
        assertTrue(external.webViewClient.shouldOverrideUrlLoading(run.external, request("https://app.test/callback?code=c&state=theirs")))
        assertEquals("https://link.test/return?state=ours&code=c&state_vendor=theirs", shadowOf(run.webView).lastLoadedUrl)
    }

    @Test
    fun oauthHeadersComeFromTheFirstMatchingRegexAndCloseCancels() {
        val run = open()
        run.startOAuth()
        val client = shadowOf(run.external).webViewClient as OAuthWebViewClient
        // A non-callback URL is also taken over and reloaded with the first matching rule's
        // headers; other.test fails the vendor regex, so only the catch-all X-B applies.
        assertTrue(client.shouldOverrideUrlLoading(run.external, request("https://other.test/login")))
        assertEquals("https://other.test/login", shadowOf(run.external).lastLoadedUrl)
        assertEquals(mapOf("x-b" to "2"), shadowOf(run.external).lastAdditionalHttpHeaders)

        // The close button hides the external layout and ends the capture.
        run.kit.findViewById<View>(R.id.linkkitClose).performClick()
        assertFalse(run.externalShown)
        assertFalse(client.isOAuthCaptureInProgress)
    }

    @Test
    fun polyfillIsInjectedOnlyWithoutSDKCallbackHandlerElseServerSideInit() {
        val run = open()
        // Reading the same raw resource lets the check compare exact script text.
        val polyfill = run.kit.resources.openRawResource(R.raw.polyfill).reader().readText()
        val shadow = shadowOf(run.webView)
        run.client.onPageStarted(run.webView, LINK, null)
        // The answer to the onPageStarted probe decides injection: "true" injects nothing, while
        // "false" injects the polyfill followed by an Object.assign onto window._LINK_UI_SDK.
        shadow.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertFalse(polyfill in run.scripts)
        shadow.lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertTrue(polyfill in run.scripts)
        assertTrue(run.scripts.last().startsWith("Object.assign(window._LINK_UI_SDK"))

        // Without a polyfill the client uses server-side init instead: on page finish, a "true"
        // answer makes it call AndroidSDKInit().
        run.client.configurePolyfill(null)
        run.client.onPageFinished(run.webView, LINK)
        shadow.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertTrue("AndroidSDKInit();" in run.scripts)
    }

    @Test
    fun resolveAndRejectEscapeAndPickTheCallbackOfThePolyfill() {
        val run = open()
        // The JSON is sent as a string literal, so its quotes become \" and its backslash is
        // doubled: {"a":"b\c"} arrives as {\"a\":\"b\\c\"}.
        run.client.resolve("ch", """{"a":"b\c"}""")
        // reject passes null as the value and the message as a third argument, with quotes escaped
        // and the newline written as \n. An exception with no message sends the string "null".
        run.client.reject("ch", Exception("say \"hi\"\nagain"))
        run.client.reject("ch", Exception())
        // The looper is idled before reading so the posted evaluations have run.
        ShadowLooper.idleMainLooper()
        assertEquals(
            listOf(
                """SDKCallbackHandler("ch","{\"a\":\"b\\c\"}");""",
                """SDKCallbackHandler("ch", null, "say \"hi\"\nagain");""",
                """SDKCallbackHandler("ch", null, "null");"""
            ),
            run.scripts.takeLast(3)
        )
        // With the polyfill cleared, the same calls target AndroidCallbackHandler.
        run.client.configurePolyfill(null)
        run.client.resolve("ch", "{}")
        ShadowLooper.idleMainLooper()
        assertEquals("""AndroidCallbackHandler("ch","{}");""", run.scripts.last())
    }
}
