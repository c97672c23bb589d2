package io.intercom.android.sdk.m5.conversation.states

/**
 * Holds only nested types and no state of its own.
 */
class PendingMessage {
    /** The local image whose upload failed, to upload again on retry. */
    data class FailedImageUploadData(val uri: String)
}
