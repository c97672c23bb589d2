package io.enode.link.ui

import io.enode.link.model.OAuthCaptureConfig

/**
 * Told by OAuthWebViewClient how an OAuth capture goes; only the finish must be handled.
 */
interface OAuthCaptureListener {
    fun onOAuthCaptureStarted(config: OAuthCaptureConfig) {}
    /**
     * The only member without a default body, so every listener must handle it.
     */
    fun onOAuthCaptureFinished(returnUrl: String)
    fun onOAuthCaptureCancelled(error: OAuthWebViewClient.OAuthCaptureError) {}
}
