/*
 * Describes one attached file with empty text defaults. Each Builder call swaps in a copy with one
 * field changed, and build() returns the current value.
 */
package io.intercom.android.sdk.blocks.lib.models

data class BlockAttachment(
    val name: String = "",
    val url: String = "",
    val contentType: String = "",
    val humanFileSize: String = "",
) {
    class Builder {
        private var attachment = BlockAttachment()

        fun withName(name: String) = apply { attachment = attachment.copy(name = name) }

        fun withUrl(url: String) = apply { attachment = attachment.copy(url = url) }

        fun withContentType(contentType: String) = apply { attachment = attachment.copy(contentType = contentType) }

        /**
         * The size is kept as display text, not as a number.
         */
        fun withHumanFileSize(humanFileSize: String) = apply { attachment = attachment.copy(humanFileSize = humanFileSize) }

        fun build() = attachment
    }
}
