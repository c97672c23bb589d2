package io.intercom.android.sdk.blocks.lib

enum class BlockType {
    PARAGRAPH, HEADING, SUBHEADING, IMAGE, LOCALIMAGE, CREATETICKETCARD, CODE, LINK, ORDEREDLIST, UNORDEREDLIST,
    ATTACHMENTLIST, UNKNOWN;

    /**
     * The enum name in lower case; for example, LOCALIMAGE gives "localimage".
     */
    val serializedName: String = name.lowercase()

    companion object {
        /** The type with this serialized name (any case); UNKNOWN for a name it does not know. */
        fun fromSerializedName(name: String): BlockType =
            entries.firstOrNull { it.serializedName.equals(name, ignoreCase = true) } ?: UNKNOWN
    }
}
