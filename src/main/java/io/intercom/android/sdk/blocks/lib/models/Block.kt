/*
 * Holds one content block with empty defaults. Its Builder replaces the whole block through copy()
 * on each call, so calls can come in any order and a field set twice keeps the last value.
 */
package io.intercom.android.sdk.blocks.lib.models

import io.intercom.android.sdk.blocks.lib.BlockType

data class Block(
    val type: BlockType = BlockType.UNKNOWN,
    val text: String = "",
    val title: String = "",
    val url: String = "",
    val items: List<String> = emptyList(),
    val attribution: String = "",
    val attachments: List<BlockAttachment> = emptyList(),
    val ticketType: TicketType? = null,
) {
    class Builder {
        private var block = Block()

        fun withText(text: String) = apply { block = block.copy(text = text) }

        /**
         * Matching ignores case, so "Heading" gives HEADING, and an unknown name such as "video"
         * becomes UNKNOWN.
         */
        fun withType(type: String) = apply { block = block.copy(type = BlockType.fromSerializedName(type)) }

        fun withTitle(title: String) = apply { block = block.copy(title = title) }

        fun withTicketType(ticketType: TicketType) = apply { block = block.copy(ticketType = ticketType) }

        fun withAttachments(attachments: List<BlockAttachment>) = apply { block = block.copy(attachments = attachments) }

        fun build() = block
    }
}
