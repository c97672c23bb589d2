package io.enode.link.bridge.ble.model

/** A bridge message about one characteristic of a service. */
interface ICharacteristicMessage : IServiceMessage {
    /**
     * The text form of a UUID; MustGetCharacteristicCallback rejects the call when it does not
     * parse.
     */
    val characteristicUUID: String
}
