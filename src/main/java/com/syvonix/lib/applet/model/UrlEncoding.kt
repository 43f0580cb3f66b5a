package com.syvonix.lib.applet.model

/**
 * Percent-encodes what java.net.URI refuses in a URL (spaces, non-ASCII and other unsafe
 * characters), keeping its structure and any existing %XX escapes.
 */
fun encodeUrl(url: String): String {
    val builder = StringBuilder()
    for (char in url) {
        if (char.code < 128 && (char.isLetterOrDigit() || char in "-._~:/?#[]@!$&'()*+,;=%")) {
            builder.append(char)
        } else {
            char.toString().toByteArray(Charsets.UTF_8).forEach { builder.append("%%%02X".format(it)) }
        }
    }
    return builder.toString()
}
