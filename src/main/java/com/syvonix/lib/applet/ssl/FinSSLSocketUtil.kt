package com.syvonix.lib.applet.ssl

/**
 * Hex text of bytes and back, as the file APIs' "hex" encoding has it.
 */
object FinSSLSocketUtil {

    private const val DIGITS = "0123456789abcdef"

    @JvmStatic
    fun bytesToHex(bytes: ByteArray): String {
        val text = StringBuilder(bytes.size * 2)
        bytes.forEach {
            val value = it.toInt() and 0xff
            text.append(DIGITS[value shr 4]).append(DIGITS[value and 0x0f])
        }
        return text.toString()
    }

    /**
     * Two hex digits a byte, either case; an odd last digit or a non-hex character is refused.
     */
    @JvmStatic
    fun hexToBytes(hex: String): ByteArray {
        require(hex.length % 2 == 0) { "hex text of odd length" }
        return ByteArray(hex.length / 2) {
            val high = Character.digit(hex[it * 2], 16)
            val low = Character.digit(hex[it * 2 + 1], 16)
            require(high >= 0 && low >= 0) { "not hex: ${hex.substring(it * 2, it * 2 + 2)}" }
            ((high shl 4) or low).toByte()
        }
    }
}
