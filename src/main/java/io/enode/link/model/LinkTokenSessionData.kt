/*
 * Serializable pair of link state and API base URL.
 */
package io.enode.link.model

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when either field is absent.
 */
@Serializable
data class LinkTokenSessionData(
    val linkState: String = "", val apiBaseUrl: String = ""
)
