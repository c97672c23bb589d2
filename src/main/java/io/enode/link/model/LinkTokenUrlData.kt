/*
 * Carries a link URL and its redirect URI as one serializable value.
 */
package io.enode.link.model

import kotlinx.serialization.Serializable

/**
 * Both fields default to empty, so either may be absent when decoding.
 */
@Serializable
data class LinkTokenUrlData(
    val linkUrl: String = "",
    val redirectUri: String = ""
)
