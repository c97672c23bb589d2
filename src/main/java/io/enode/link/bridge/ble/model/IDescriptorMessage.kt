package io.enode.link.bridge.ble.model

/** A bridge message about one descriptor of a characteristic. */
interface IDescriptorMessage : ICharacteristicMessage {
    /**
     * The text form of a UUID; MustGetDescriptorCallback rejects the call when it does not parse.
     */
    val descriptorUUID: String
}
