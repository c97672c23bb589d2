package io.enode.link.model

import android.net.Uri
import android.util.Base64
import io.enode.link.util.EnodeLog
import kotlinx.serialization.Serializable

@Serializable
data class LinkTokenStateData(
    val userId: String = "", val clientId: String = "", val token: String = ""
) {
    companion object {
        /**
         * Transform linkState into LinkTokenStateData
         *
         * @param encodedLinkState The linkState to transform
         * @return LinkTokenStateData if transform was successful
         * @return null if input string was not in base64 format, contained an invalid amount of '@' separators or ':' separators
         */
        fun fromLinkState(encodedLinkState: String): LinkTokenStateData? {
            try {
                // Decoded text must read userId@clientId:token, e.g. "u1@c2:t3".
                val decodedStateData = String(Base64.decode(encodedLinkState, Base64.DEFAULT))
                val stateParts = decodedStateData.split("@")

                // Zero or several '@' both fail, so userId must carry any '@' URI-encoded.
                if (stateParts.size != 2) {
                    throw IllegalStateException("Invalid LinkState: LinkState contained more than one '@' character")
                }

                val clientIdAndTokenParts = stateParts.last().split(":")
                if (clientIdAndTokenParts.size != 2) {
                    throw IllegalStateException("Invalid LinkState: LinkState contained more than one ':' character")
                }

                // Only userId is URI-decoded; clientId and token stay as split.
                return LinkTokenStateData(
                    Uri.decode(stateParts.first()), clientIdAndTokenParts.first(), clientIdAndTokenParts.last()
                )
            } catch (e: Exception) {
                // Invalid base64 and separator errors both end here as null.
                EnodeLog.e("Failed to extract UserId & ClientId from LinkTokenData", e)
                return null
            }
        }
    }
}
