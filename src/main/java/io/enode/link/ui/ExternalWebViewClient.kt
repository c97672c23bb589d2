/*
 * Watches a secondary web view: each page start puts its URL in the kit toolbar, and any page
 * whose URL contains about:blank makes the external web view step back in its history. Certificate
 * errors are turned into readable codes and logged. The log tag comes from logPrefix, which
 * subclasses can override to relabel their messages.
 */
package io.enode.link.ui

import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import io.enode.link.util.EnodeLog
import io.enode.link.util.KitContext

open class ExternalWebViewClient(protected val kitContext: KitContext) : WebViewClient() {
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)

        // A null URL clears the toolbar instead of leaving the previous address on screen.
        kitContext.toolbarTextView.text = url ?: ""

        if (url != null) {
            if (url.contains(BLANK_PAGE_URL)) {
                kitContext.externalWebView.goBack()
            }
        }
    }

    override fun onReceivedSslError(
        view: WebView?, handler: SslErrorHandler?, error: SslError?
    ) {
        if (error == null) {
            return
        }

        // Primary error values not listed here fall through to the generic SSL_INVALID text.
        val code: String = when (error.primaryError) {
            SslError.SSL_NOTYETVALID      -> "SSL_NOTYETVALID - The certificate is not yet valid"
            SslError.SSL_EXPIRED          -> "SSL_EXPIRED - The certificate has expired"
            SslError.SSL_IDMISMATCH       -> "SSL_IDMISMATCH - Hostname mismatch"
            SslError.SSL_UNTRUSTED        -> "SSL_UNTRUSTED - The certificate authority is not trusted"
            SslError.SSL_DATE_INVALID     -> "SSL_DATE_INVALID - The date of the certificate is invalid"
            else                          -> "SSL_INVALID - A generic error occurred"
        }

        EnodeLog.e("$logPrefix SSL Error received: $code")
    }

    open val logPrefix: String
        get() = LOG_PREFIX


    companion object {
        private const val LOG_PREFIX : String = "[ExternalWebViewClient]"
        const val BLANK_PAGE_URL : String = "about:blank"
    }
}
