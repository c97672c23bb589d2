package io.enode.link.model

import android.util.Base64
import kotlinx.serialization.json.Json

/**
 * A link token: base64 of one JSON object holding the session fields and the URL fields.
 */
data class LinkTokenData(
    val sessionData: LinkTokenSessionData,
    val urlData: LinkTokenUrlData,
) {
    /**
     * An empty apiBaseUrl counts as absent, and the same holds for linkState below.
     */
    val baseUrl: String? get() = sessionData.apiBaseUrl.ifEmpty { null }
    val state: String? get() = sessionData.linkState.ifEmpty { null }
    val stateData: LinkTokenStateData? get() = state?.let { LinkTokenStateData.fromLinkState(it) }

    companion object {
        /**
         * Both serializers read the same object, each taking only its own fields, so unknown keys
         * must be ignored.
         */
        private val json = Json { ignoreUnknownKeys = true }

        /** Throws when the token is not base64 of a JSON object. */
        fun fromBase64(encoded: String): LinkTokenData {
            // This one decoded text feeds both serializers, so both field sets must sit at the
            // same top level.
            val text = String(Base64.decode(encoded, Base64.DEFAULT), Charsets.UTF_8)
            return LinkTokenData(
                json.decodeFromString(LinkTokenSessionData.serializer(), text),
                json.decodeFromString(LinkTokenUrlData.serializer(), text),
            )
        }
    }
}
