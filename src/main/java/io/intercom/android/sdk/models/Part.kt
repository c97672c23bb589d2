package io.intercom.android.sdk.models

import io.intercom.android.sdk.blocks.lib.models.Block

/** One part (message) of a conversation. */
data class Part(
    val id: String? = null,
    val isAdmin: Boolean = false,
    val messageState: MessageState = MessageState.NORMAL,
    val blocks: List<Block> = emptyList(),
    val attachments: List<Attachment> = emptyList(),
    val parentConversation: Conversation = Conversation(),
    val participant: Participant = Participant(),
    val aiMood: AiMood? = null,
    val messageStyle: MessageStyle = MessageStyle.CHAT,
    val form: Form = Form(),
    val replyOptions: List<ReplyOption> = emptyList(),
    val summary: String = "",
) {
    /**
     * Parts default to NORMAL; FAILED is the only other state.
     */
    enum class MessageState { NORMAL, FAILED }
}

/**
 * humanFileSize is display text, not a number of bytes.
 */
data class Attachment(val name: String, val url: String, val contentType: String, val humanFileSize: String)

/**
 * id defaults to empty; ticket is null for a conversation without one.
 */
data class Conversation(val id: String = "", val ticket: Ticket? = null)

data class Ticket(val id: String)

data class Participant(val avatar: Avatar = Avatar(), val isBot: Boolean = false)

/** An avatar's image URL (empty when it has none) and the initials shown instead. */
data class Avatar(val imageUrl: String = "", val initials: String = "")

/** The attribute collector form of a part. */
data class Form(val attributes: List<Attribute> = emptyList(), val isLocked: Boolean = false, val isDisabled: Boolean = false)

/**
 * value starts empty; AttributeCollectorCard seeds its field with it and submits a copy holding
 * the typed text.
 */
data class Attribute(val identifier: String, val name: String, val value: String = "")
