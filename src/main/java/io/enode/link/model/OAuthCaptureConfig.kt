/*
 * Groups an intercept URL, a return URL and intercept settings for OAuth capture.
 */
package io.enode.link.model

import io.enode.link.bridge.oauth.model.OAuthInterceptConfig

data class OAuthCaptureConfig(
  val interceptUrl: String,
  val returnUrl: String,
  val interceptConfig: OAuthInterceptConfig,
)
