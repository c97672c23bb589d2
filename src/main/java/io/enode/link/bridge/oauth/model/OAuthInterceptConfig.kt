/*
 * Holds serializable rules pairing a URL regex with headers to set, and picks the headers for a
 * URL; the first rule whose regex matches the whole URL supplies a user agent and the remaining
 * headers.
 */
package io.enode.link.bridge.oauth.model

import kotlinx.serialization.Serializable

@Serializable
data class OAuthInterceptConfig(
    val headers: List<Header>? = null
) {

    @Serializable
    data class Header(
        val regex: String? = null,
        val set: Map<String, String>? = null
    )

    data class CustomHeaders(
        val userAgent: String?,
        val headers: Map<String, String>?
    )

    fun getCustomHeaders(url: String): CustomHeaders {
        /**
         * Rules are checked in list order and the first match returns; rules with a null regex are
         * skipped.
         */
        headers?.forEach { headerEntry ->
            headerEntry.regex?.let { regexString ->
                val regex = Regex(regexString)
                // Keys are lowercased so any casing of "User-Agent" is found.
                val headersMap = headerEntry.set?.mapKeys { it.key.lowercase() }
                if (regex.matches(url)) {
                    val userAgent = headersMap?.get("user-agent")
                    val headers = headersMap?.filterKeys { it != "user-agent" }
                    return CustomHeaders(userAgent, headers)
                }
            }
        }
        /**
         * A null rule list or no match gives null for both fields.
         */
        return CustomHeaders(null, null)
    }

}
