package io.enode.link.util

/**
 * Byte arrays as the hex text the bridge carries (two lowercase digits per byte).
 */
object DataHelper {
    fun bytesToHex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

    /**
     * Example: "0aff" gives the bytes 10 and -1. An odd last digit is dropped.
     */
    fun hexToBytes(hex: String): ByteArray =
        ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
