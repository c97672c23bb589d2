/*
 * Lets page JavaScript start an OAuth flow: the three required URLs are checked, optional custom
 * headers are parsed from JSON, and everything is handed to the OAuth WebView client held by the
 * kit context.
 */
package io.enode.link.bridge.oauth

import android.webkit.JavascriptInterface
import io.enode.link.bridge.oauth.model.OAuthInterceptConfig
import io.enode.link.model.OAuthCaptureConfig
import io.enode.link.util.EnodeLog
import io.enode.link.util.KitContext
import kotlinx.serialization.json.Json

internal class OAuthInterface(
    private val kitContext: KitContext,
) {

    companion object {
        private const val LOG_PREFIX = "[OAuthInterface] "
    }

    /**
     * Required on Android API 17 and above for this method to be visible to JavaScript through the
     * WebView bridge.
     */
    @JavascriptInterface
    fun oauth(authorizeUrl: String?, interceptUrl: String?, returnUrl: String?, customHeaders: String?) {
        // Checks run in order, and only the first missing URL is logged; the call then does
        // nothing else.
        when {
            authorizeUrl == null -> EnodeLog.e("${LOG_PREFIX} Attempted to call oauth() without authorize url")
            interceptUrl == null -> EnodeLog.e("${LOG_PREFIX} Attempted to call oauth() without intercept url")
            returnUrl == null -> EnodeLog.e("${LOG_PREFIX} Attempted to call oauth() without return url")
            else -> {
                // A null customHeaders decodes as an empty JSON object; malformed JSON makes
                // decodeFromString throw before any capture is configured.
                val customHeadersModel: OAuthInterceptConfig = Json.decodeFromString(
                    OAuthInterceptConfig.serializer(),
                    customHeaders ?: "{}"
                )
                EnodeLog.i("${LOG_PREFIX} Attempting to navigate to external url '$authorizeUrl'")
                kitContext.oauthWebViewClient.configureOAuthCapture(
                    OAuthCaptureConfig(
                        interceptUrl = interceptUrl,
                        returnUrl = returnUrl,
                        interceptConfig = customHeadersModel
                    ),
                    authorizeUrl
                )
            }
        }
    }
}
