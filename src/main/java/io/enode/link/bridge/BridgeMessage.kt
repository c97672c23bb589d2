package io.enode.link.bridge

/**
 * A message that crosses the JavaScript bridge as JSON text.
 */
interface BridgeMessage {
    /**
     * Returns the message as JSON text, ready to send over the bridge.
     */
    fun serialize(): String
}
