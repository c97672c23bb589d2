package io.enode.link.bridge.ble.model

import io.enode.link.bridge.BridgeMessage

/** A bridge message carrying a value as hex text. */
interface IDataMessage : BridgeMessage {
    /**
     * Bytes as hex text; DataHelper.hexToBytes reads two digits per byte.
     */
    val hex: String
}
