/*
 * Drives the main Link UI web view. initWebView installs this client, a progress watcher and two
 * JavaScript bridges, then loads the start URL. resolve and reject post bridge results back to the
 * page through a callback whose name depends on configurePolyfill, so the polyfill should be set
 * before any result is returned. A page start injects a built-in polyfill if one was given;
 * otherwise a page finish starts a server-side one. Navigations are screened for backend errors,
 * the finish redirect and hosts the kit rewrites, and OAuth capture results are loaded back into
 * this view.
 */
package io.enode.link.ui

import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import io.enode.link.bridge.ble.BluetoothInterface
import io.enode.link.bridge.oauth.OAuthInterface
import io.enode.link.util.EnodeLog
import io.enode.link.util.KitContext

class LinkKitWebViewClient(private val kitContext: KitContext) : WebViewClient(),
    OAuthCaptureListener {
    // Polyfill
    private var polyfill: String? = null
    /**
     * Checked at each page start; when false, no built-in polyfill is injected.
     */
    private var isPolyfillInjectionAllowed: Boolean = true
    /**
     * Set once the page's AndroidSDKInit has run, so later page finishes skip the check.
     */
    private var isServerSidePolyfillInitialized: Boolean = false

    // Redirects
    private var linkFinishedRedirectUrl: String? = null

    // Callbacks
    private var onLinkFinishedCallback: (() -> Unit)? = null
    /**
     * Receives an error code and a description, coming from backend error redirects or from SSL
     * errors.
     */
    private var onErrorCallback: ((String, String) -> Unit)? = null

    // Other
    private val handler: Handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Set when an OAuth return URL is loaded, and cleared by the progress watcher once that load
     * passes 50 percent.
     */
    private var isLoadingOAuthReturnUrl : Boolean = false

    fun initWebView(urlToLoad: String, onError: (String, String) -> Unit) {
        onErrorCallback = onError
        // Registers for OAuth capture results, which arrive in onOAuthCaptureFinished.
        OAuthWebViewClient.addListener(this)

        val webView = kitContext.linkKitWebView

        // The client comes from the kit context, so this class's page and navigation hooks run
        // only if that client is this instance.
        webView.webViewClient = kitContext.linkKitWebViewClient

        webView.settings.javaScriptEnabled = true

        val bluetoothInterface = BluetoothInterface(kitContext)
        // Page scripts reach these bridge objects as window.AndroidBluetooth and
        // window.AndroidOAuth.
        webView.addJavascriptInterface(bluetoothInterface, "AndroidBluetooth")

        val oauthInterface = OAuthInterface(kitContext)
        webView.addJavascriptInterface(oauthInterface, "AndroidOAuth")

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)

                val resultsLayout = kitContext.rootLayout

                // The root layout appears as soon as loading passes 25 percent, without waiting
                // for onPageFinished.
                if (resultsLayout.visibility != View.VISIBLE && webView.progress >= 25) {
                    resultsLayout.visibility = View.VISIBLE
                }

                // Once the OAuth return URL is half loaded, hide the external web view.
                if (isLoadingOAuthReturnUrl && webView.progress >= 50) {
                    kitContext.setExternalWebViewEnabled(false)
                    isLoadingOAuthReturnUrl = false
                }
            }
        }

        webView.loadUrl(urlToLoad)
    }

    fun configureLinkRedirectUri(uri: String, linkFinishedCallback: () -> Unit) {
        linkFinishedRedirectUrl = uri
        onLinkFinishedCallback = linkFinishedCallback

        EnodeLog.i("$LOG_PREFIX Link UI redirect uri has been configured: $uri")
    }

    /**
     * The message is escaped for backslashes, quotes and newlines so it stays a single JS string
     * literal. A null message is written as the text null inside quotes.
     */
    fun reject(returnChannel: String, exception: Exception) {
        EnodeLog.e("$LOG_PREFIX Rejecting promise on $returnChannel with exception", exception)

        handler.post {
            // The call is posted to the main looper because evaluateJavascript must run on the web
            // view's thread; the page function gets the channel, null as the result and the
            // escaped message.
            kitContext.linkKitWebView.evaluateJavascript(
                "$callbackFuncName(\"$returnChannel\"," +
                        " null," +
                        " \"${exception.message?.replace("\\", "\\\\")?.replace("\"", "\\\"")?.replace("\n", "\\n")}\");", null
            )
        }
    }

    fun resolve(returnChannel: String, response: String) {
        EnodeLog.i("$LOG_PREFIX Resolving promise on $returnChannel with response '$response'")

        handler.post {
            // Only backslashes and quotes are escaped here, so a response of say "hi" reaches the
            // page as the literal "say \"hi\"".
            val responseSanitized = response.replace("\\", "\\\\").replace("\"", "\\\"")
            kitContext.linkKitWebView.evaluateJavascript(
                "$callbackFuncName(\"$returnChannel\",\"$responseSanitized\");",
                null
            )
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)

        EnodeLog.i("$LOG_PREFIX onPageStarted() -- URL: '$url'")

        if (!isPolyfillInjectionAllowed) {
            return
        }

        // The lock covers reading polyfill and scheduling the check; the check's callback runs
        // later, after the lock has been released.
        synchronized(this) {
            // If we are not using the server-side SDK polyfill, we need to inject the built-in one.
            polyfill?.let {
                // evaluateJavascript reports the result as JSON text, so an existing handler
                // yields the string true and injection is skipped, avoiding a second copy on the
                // same page.
                view?.evaluateJavascript("typeof window['SDKCallbackHandler'] === 'function'") { result ->
                    if (result == "true") {
                        // A polyfill is already present
                        return@evaluateJavascript
                    }

                    view.evaluateJavascript(it, null)
                    // Object.assign needs window._LINK_UI_SDK to exist, so the version info is
                    // written only after the polyfill script.
                    view.evaluateJavascript(buildSDKVersionInfo(), null)

                    EnodeLog.i("$LOG_PREFIX Injected built-in polyfill")
                }
            }
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)

        EnodeLog.i("$LOG_PREFIX onPageFinished() -- URL: '$url'")

        val resultsLayout = kitContext.rootLayout

        if (resultsLayout.visibility != View.VISIBLE) {
            resultsLayout.visibility = View.VISIBLE
        }

        if (isServerSidePolyfillInitialized) {
            return
        }

        synchronized(this) {
            // When a built-in polyfill is configured, the server-side one is never started.
            if (polyfill != null) {
                return
            }

            // If we ARE using the server-side SDK polyfill, initialize it after the page loads.
            if (view != null) {
                // Only a page that defines AndroidSDKInit is initialised; every finish before that
                // point repeats this check.
                view.evaluateJavascript("typeof window['AndroidSDKInit'] === 'function'") { result ->
                    if (result != "true") {
                        EnodeLog.i("$LOG_PREFIX Server-Side Android SDK polyfill was not present, not initializing. Check result $result")
                        return@evaluateJavascript
                    }

                    view.evaluateJavascript("AndroidSDKInit();", null)
                    view.evaluateJavascript(buildSDKVersionInfo(), null)
                    EnodeLog.i("$LOG_PREFIX Initialized server-side polyfill")
                    isServerSidePolyfillInitialized = true
                }
            }
        }
    }

    /**
     * Checks run in a fixed order: backend error first, then the finish redirect, then host
     * rewriting. Only the first match acts.
     */
    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean {
        val uri = request?.url

        EnodeLog.i("$LOG_PREFIX shouldOverrideUrlLoading() -- URL: '$uri'")

        if (uri == null) {
            return false
        }

        // Backend errors take priority: a URL ending ?error=access_denied with no
        // error_description passes ("access_denied", "Unknown") to the error callback, and the
        // page is not loaded.
        if (handleBackendError(uri)) {
            return true
        }

        val url = uri.toString()

        linkFinishedRedirectUrl?.let {
            // This is a prefix match, so the configured redirect followed by any path or query
            // suffix ends the flow without loading it.
            if (url.startsWith(it)) {
                onLinkFinishedCallback?.invoke()
                return true
            }
        }

        if (kitContext.shouldOverrideUrlHost(url)) {
            // The rewritten URL is loaded in place of the requested one, and returning true stops
            // the original load.
            view?.loadUrl(kitContext.getSanitizedUrl(url))
            return true
        }

        return false
    }

    override fun onReceivedSslError(
        view: WebView?,
        handler: SslErrorHandler?,
        error: SslError?
    ) {
        if (error == null) {
            return
        }

        val code: String = when (error.primaryError) {
            SslError.SSL_NOTYETVALID      -> "SSL_NOTYETVALID - The certificate is not yet valid"
            SslError.SSL_EXPIRED          -> "SSL_EXPIRED - The certificate has expired"
            SslError.SSL_IDMISMATCH       -> "SSL_IDMISMATCH - Hostname mismatch"
            SslError.SSL_UNTRUSTED        -> "SSL_UNTRUSTED - The certificate authority is not trusted"
            SslError.SSL_DATE_INVALID     -> "SSL_DATE_INVALID - The date of the certificate is invalid"
            else                          -> "SSL_INVALID - A generic error occurred"
        }

        EnodeLog.e("$LOG_PREFIX SSL Error received: $code")

        // SSL errors here also reach the error callback, with the code sslError and the readable
        // text.
        onErrorCallback?.invoke("sslError", code)
    }

    /**
     * os_version is SDK_INT as a string, such as "34", while sdk_version is fixed.
     */
    private fun buildSDKVersionInfo() : String {
        return "Object.assign(window._LINK_UI_SDK, {" +
                "  os: \"android\"," +
                "  sdk_version: \"1.0.0\"," +
                "  os_version: \"${Build.VERSION.SDK_INT}\"" +
                "});"
    }

    /**
     * Names the page function that receives resolve and reject results: SDKCallbackHandler when a
     * built-in polyfill was given, otherwise AndroidCallbackHandler.
     */
    private val callbackFuncName : String
        get() = if (polyfill == null) { "AndroidCallbackHandler" } else { "SDKCallbackHandler" }

    private fun handleBackendError(uri: Uri) : Boolean {
        // Only whether the error parameter is present matters: a URL with error= and no value
        // still yields an empty string and counts as an error.
        uri.getQueryParameter(PARAM_ERROR)?.let { error ->
            val description = uri.getQueryParameter(PARAM_ERROR_MESSAGE) ?: "Unknown"

            EnodeLog.e("$LOG_PREFIX Received error from backend. Code: '$error' - Description: $description")

            onErrorCallback?.invoke(error, description)

            return true
        }

        return false
    }

    override fun onOAuthCaptureFinished(returnUrl : String) {
        // The flag lets the progress watcher hide the external web view once this return page is
        // half loaded.
        kitContext.linkKitWebView.loadUrl(returnUrl)
        isLoadingOAuthReturnUrl = true
    }

    fun configurePolyfill(polyfill : String?) {
        // Null selects the server-side path and the AndroidCallbackHandler name; set this before
        // pages load and before results are returned.
        this@LinkKitWebViewClient.polyfill = polyfill
    }

    companion object {
        private const val PARAM_ERROR : String = "error"
        private const val PARAM_ERROR_MESSAGE : String = "error_description"
        private const val LOG_PREFIX : String = "[LinkKitWebViewClient]"
    }
}
