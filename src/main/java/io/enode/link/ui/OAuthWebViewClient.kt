/*
 * Runs an OAuth sign-in inside the external web view and captures the redirect to a configured
 * intercept URL. configureOAuthCapture stores the config, loads the authorize URL with custom
 * headers on the UI thread, then starts capture and notifies listeners. Each later navigation
 * passes through shouldOverrideUrlLoading. A URL starting with the intercept prefix is turned into
 * a return URL carrying its query params, which finishes the capture, and any other URL is
 * reloaded with its own headers. The stored config is what enables this, and the listeners sit in
 * a set shared by all instances.
 */
package io.enode.link.ui

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import io.enode.link.model.OAuthCaptureConfig
import io.enode.link.util.EnodeLog
import io.enode.link.util.KitContext

class OAuthWebViewClient(kitContext: KitContext) : ExternalWebViewClient(kitContext) {

    override val logPrefix: String
        get() = LOG_PREFIX

    /**
     * Set true when capture starts and false on finish or cancel, and only this class can change
     * it.
     */
    var isOAuthCaptureInProgress = false
        private set

    /**
     * Non-null while a capture is configured, and shouldOverrideUrlLoading intercepts or rewrites
     * URLs only while it is set. finishOAuthCapture clears it.
     */
    private var oAuthCaptureConfig: OAuthCaptureConfig? = null

    private fun initWebView() {
        val externalWebView = kitContext.externalWebView
        externalWebView.webViewClient = this
        externalWebView.settings.javaScriptEnabled = true
    }

    fun configureOAuthCapture(config: OAuthCaptureConfig, authorizeUrl: String) {
        oAuthCaptureConfig = config
        val webView = kitContext.externalWebView
        // Web view calls happen on the UI thread. startOAuthCapture runs after either branch, so
        // capture starts even when the header setup throws.
        kitContext.activity.runOnUiThread {
            try {
                initWebView()
                val headers = config.interceptConfig.getCustomHeaders(authorizeUrl)
                webView.settings.userAgentString = headers.userAgent
                webView.loadUrl(authorizeUrl, headers.headers ?: emptyMap())
            } catch (e: Exception) {
                EnodeLog.e("$LOG_PREFIX Failed to set custom headers, falling back", e)
                webView.loadUrl(authorizeUrl)
            }
            startOAuthCapture(config)
        }
    }

    private fun startOAuthCapture(config: OAuthCaptureConfig) {
        EnodeLog.i("$LOG_PREFIX OAuth Capture has been configured: ${config.interceptUrl} -> ${config.returnUrl}")
        isOAuthCaptureInProgress = true
        oauthCaptureListeners.forEach {
            it.onOAuthCaptureStarted(config)
        }
        // Passes a callback that cancels the capture with CancelledByUser.
        kitContext.setExternalWebViewEnabled(true) {
            cancelOAuthCapture(OAuthCaptureError.CancelledByUser)
        }
    }

    private fun finishOAuthCapture(webView: WebView?, returnUrl: String) {
        val sanitizedUrl = kitContext.getSanitizedUrl(returnUrl)
        EnodeLog.i("$LOG_PREFIX OAuth Capture finished: $sanitizedUrl")

        isOAuthCaptureInProgress = false
        oauthCaptureListeners.forEach { it.onOAuthCaptureFinished(sanitizedUrl) }
        // Setting the user agent to null makes the web view use its default agent again.
        webView?.settings?.userAgentString = null
        oAuthCaptureConfig = null
    }

    private fun cancelOAuthCapture(error: OAuthCaptureError) {
        error.log()
        isOAuthCaptureInProgress = false
        oauthCaptureListeners.forEach { it.onOAuthCaptureCancelled(error) }
        kitContext.setExternalWebViewEnabled(false)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        kitContext.toolbarTextView.text = url ?: ""
        // Blank pages are skipped by stepping back in history
        if (url?.contains(BLANK_PAGE_URL) == true) {
            kitContext.externalWebView.goBack()
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // With a null request this yields the text "null".
        val newUrl = request?.url.toString()
        val config = oAuthCaptureConfig
        return when {
            config != null && newUrl.startsWith(config.interceptUrl) -> {
                EnodeLog.i("$LOG_PREFIX Intercepting $newUrl")
                // Returning false lets the intercepted URL load normally. On an exception,
                // generateOAuthReturnUrl has already cancelled the capture.
                val returnUrl = generateOAuthReturnUrl(newUrl) ?: return false
                finishOAuthCapture(view, returnUrl)
                true
            }
            // Any other URL during capture is reloaded with headers for that URL, and true drops
            // the original navigation. On failure, false lets it load without them.
            config != null -> try {
                val headers = config.interceptConfig.getCustomHeaders(newUrl)
                view?.settings?.userAgentString = headers.userAgent
                view?.loadUrl(newUrl, headers.headers ?: emptyMap())
                true
            } catch (e: Exception) {
                EnodeLog.e("$LOG_PREFIX Failed to set custom headers, falling back", e)
                false
            }
            else -> false
        }
    }

    private fun generateOAuthReturnUrl(interceptedUrl: String): String? {
        return try {
            val returnUrl = oAuthCaptureConfig?.returnUrl ?: return null
            val interceptParams = getUrlParams(interceptedUrl)
            val returnParams = getUrlParams(returnUrl)
            val newReturnParams = mutableMapOf<String, String>()
            // Intercepted params that clash with the return URL's own params get a "_vendor" suffix
            for ((key, value) in interceptParams) {
                if (returnParams.containsKey(key)) newReturnParams["${key}_vendor"] = value
                else newReturnParams[key] = value
            }
            appendParamsToReturnUrl(returnUrl, newReturnParams)
        } catch (e: Exception) {
            cancelOAuthCapture(OAuthCaptureError.ReturnUrlGenerateFailure(oAuthCaptureConfig, e))
            null
        }
    }

    /**
     * appendQueryParameter adds to the existing query, so the return URL's own params stay in
     * place ahead of the new ones.
     */
    private fun appendParamsToReturnUrl(returnUrl: String, params: Map<String, String>): String {
        val builder = Uri.parse(returnUrl).buildUpon()
        params.forEach { (key, value) -> builder.appendQueryParameter(key, value) }
        return builder.build().toString()
    }

    /**
     * getQueryParameter gives the first decoded value, so a repeated key yields one entry.
     */
    private fun getUrlParams(url: String): Map<String, String> {
        val queryMap = mutableMapOf<String, String>()
        val parsedUri = Uri.parse(url)
        parsedUri.queryParameterNames.forEach {
            parsedUri.getQueryParameter(it)?.let { param -> queryMap[it] = param }
        }
        return queryMap
    }

    companion object {
        private const val LOG_PREFIX = "[OAuthWebViewClient]"

        /**
         * Lives in the companion, so listeners hear events from every instance. The HashSet
         * ignores duplicate registrations.
         */
        private var oauthCaptureListeners = HashSet<OAuthCaptureListener>()

        fun addListener(listener: OAuthCaptureListener) {
            oauthCaptureListeners.add(listener)
        }

        fun removeListener(listener: OAuthCaptureListener) {
            oauthCaptureListeners.remove(listener)
        }

        fun removeAllListeners() {
            oauthCaptureListeners.clear()
        }
    }

    sealed class OAuthCaptureError(val message: String, val exception: Exception? = null) {

        object CancelledByUser : OAuthCaptureError("OAuthCapture was cancelled by the user")

        data class ReturnUrlGenerateFailure(val config: OAuthCaptureConfig?, val e: Exception? = null) : OAuthCaptureError(
            "Failed to generate valid 'returnUrl'. Config: $config", e
        )

        /**
         * Logs at error level with the cause when an exception is present, otherwise at info.
         */
        fun log() {
            exception?.let { EnodeLog.e("$LOG_PREFIX OAuth Capture was cancelled: $message", it) }
                ?: EnodeLog.i("$LOG_PREFIX OAuth Capture was cancelled: $message")
        }
    }

}
