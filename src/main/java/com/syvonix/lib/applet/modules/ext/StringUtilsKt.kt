/*
 * String and URL helpers for the applet runtime: swapping the built-in applet wording for
 * configured text, splitting page paths into path, query and .html forms, testing URL schemes, and
 * null-tolerant fallbacks. Most helpers accept a nullable receiver and return an empty string for
 * null or blank input, so callers can chain them without checks. fromJson is the one helper that
 * parses content, and it hands the work to the shared gSon instance.
 */
@file:JvmName("StringUtilsKt")

package com.syvonix.lib.applet.modules.ext

import android.text.TextUtils
import android.util.Patterns
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.google.gson.JsonSyntaxException
import java.net.URL
import java.util.regex.Pattern

/**
 * The configured text comes from FinAppEnv inside the applet process and from FinAppClient
 * elsewhere; text without either keyword, or a blank configured text, leaves the input unchanged.
 */
fun String?.replaceAppletName(replacedString: String? = null): String {
    if (this == null) {
        return ""
    }
    val mAppletText = if (FinAppEnv.isAppletProcess()) {
        FinAppEnv.finAppConfig.appletText
    } else {
        FinAppClient.finAppConfig?.appletText
    }
    if (!this.contains("小程序") && !this.contains("mini-app")) {
        return this.orEmpty()
    }
    if (mAppletText.isNullOrBlank()) {
        return this.orEmpty()
    }

    // replacedString is masked so a keyword inside it survives: with appletText "Mini", "小程序助手
    // 小程序" and replacedString "小程序助手" go to "!@# 小程序", then "!@# Mini", then "小程序助手 Mini".
    var target = if (replacedString.isNullOrEmpty()) this else this.replace(replacedString, "!@#")
    target = target.replace("小程序", mAppletText).replace("mini-app", mAppletText)
    if (!replacedString.isNullOrEmpty()) {
        target = target.replace("!@#", replacedString)
    }
    return target
}

/**
 * "a.tar.gz" gives "gz"; a name with no dot gives an empty string.
 */
fun String.fileExtension(): String {
    return this.substringAfterLast(".", "")
}

fun isFinFileUrl(text: CharSequence?): Boolean {
    return text?.startsWith("finfile://") ?: false
}

fun isHttpEncodedUrl(url: String?): Boolean {
    // Case is ignored, so "https%3a%2f%2fhost" is also true.
    return url?.startsWith("https%3A%2F%2F", true) == true || url?.startsWith("http%3A%2F%2F", true) == true
}

fun isWebSocketUrl(url: String?): Boolean {
    return if (url == null) {
        false
    } else url.startsWith("ws:") || url.startsWith("wss:")
}

fun isValidUrl(url: String?): Boolean {
    if (url == null) {
        return false
    }
    // Both checks must pass: "example.com" matches WEB_URL, but the URL constructor rejects it for
    // having no protocol, so it is invalid.
    return if (Patterns.WEB_URL.matcher(url).matches()) {
        try {
            URL(url)
            true
        } catch (ignored: Exception) {
            false
        }
    } else {
        false
    }
}

// /path/index.html?query=a -> .html/path/index.html
fun String?.getHtmlPath(): String {
    if (this.isNullOrBlank()) return ""
    val suffix = ".html"
    // The part before the first "?" is kept and ".html" is put in front of it, not after it.
    val path = this.substringBefore("?", this).let {
        "$suffix$it"
    }
    return path.ifBlank { "" }
}

// The path without the resource suffix the whole string ends with, if any: "pages/a/index.html" -> "pages/a/index"
fun String?.getResourcePath(): String {
    if (this.isNullOrBlank()) return ""
    var resourcePath: String? = this
    // The suffix tests look at the whole string, so "pages/a.html?x=1" ends with none of them and
    // comes back with its query intact.
    if (this.endsWith(".html")) {
        resourcePath = this.substringBefore("?", this).removeSuffix(".html")
    }
    if (this.endsWith(".webview.js")) {
        resourcePath = this.substringBefore("?", this).removeSuffix(".webview.js")
    }
    if (this.endsWith(".appservice.js")) {
        resourcePath = this.substringBefore("?", this).removeSuffix(".appservice.js")
    }

    if (resourcePath.isNullOrBlank()) return ""
    return resourcePath
}

fun String?.ensureHtmlSuffix(): String {
    if (this.isNullOrBlank()) return ""
    // "pages/a?x=1" gives "pages/a.html", while "?x=1" leaves a blank path and gives "".
    val path = this.substringBefore("?", this)
    if (path.isBlank()) return ""
    return if (path.endsWith(".html")) {
        path
    } else {
        "$path.html"
    }
}

// a=1&b=2 => { "a" to "1", "b" to "2" }
fun String.parseQuery(): Map<String, String> {
    // Only pieces with exactly one "=" are kept, and a later duplicate key overwrites an earlier
    // one: "a=1&b&c=x=y&a=" gives {a=""}.
    return split("&").mapNotNull {
        val list = it.split("=")
        if (list.size == 2) {
            val key = list[0]
            val value = list[1]
            Pair(key, value)
        } else {
            null
        }
    }.toMap()
}

fun String?.removeHtmlSuffix(): String {
    if (this.isNullOrBlank()) return ""
    // Every occurrence is removed, not only a trailing one: "a.html/b.html" gives "a/b".
    return this.replace(".html", "")
}

// /path1/path2/path-service.js?a=1 => /path1/path2/path-service.js
// /path1/path2/ => /path1/path2/
// /path1/path2/path-service.js => /path1/path2/path-service.js
// path-service.js?a=1 => path-service.js
// path-service.js => path-service.js
fun String?.getPathWithoutQuery(): String {
    if (this.isNullOrBlank()) return ""
    return this.substringBefore("?", this)
}

// /path1/path2/page-frame.html?a=1&b=2 => a=1&b=2
// /path1/path2/page-frame.html => ""
// ?a=1&b=2 => a=1&b=2
fun String?.getQueryString(): String {
    if (this.isNullOrBlank()) return ""
    val queryStartIndex = this.indexOf("?")
    // Only the first "?" counts, and a trailing "?" with nothing after it gives "".
    if (queryStartIndex == -1 || queryStartIndex == this.length - 1) {
        return ""
    }
    return this.substring(queryStartIndex + 1, this.length)
}

fun String?.orDefault(defaultValue: String = ""): String {
    // Empty counts as missing, so "" also yields defaultValue.
    return if (this.isNullOrEmpty()) {
        defaultValue
    } else {
        this
    }
}

fun String?.orDefaultFrom(defaultValueProvider: (String?) -> String): String {
    return if (this.isNullOrEmpty()) {
        // The provider receives the original value, which here is either null or "".
        defaultValueProvider(this)
    } else {
        this
    }
}

fun CharSequence?.isNotEmpty(): Boolean {
    // Whitespace-only text counts as not empty; only null and zero length give false.
    return this != null && !TextUtils.isEmpty(this)
}

fun String.replaceAppletText(appletText: String?): String {
    // Only null leaves the text untouched; an empty appletText deletes both keywords.
    return if (appletText == null) {
        this
    } else {
        this.replace("小程序", appletText).replace("mini-app", appletText)
    }
}

fun CharSequence.isDigitsOnly(): Boolean {
    // Empty text gives false; Character.isDigit also accepts non-ASCII Unicode digits, while a
    // sign or a decimal point fails.
    if (this.isEmpty()) return false
    for (i in 0 until this.length) {
        if (!Character.isDigit(this[i])) {
            return false
        }
    }
    return true
}

fun <T> fromJson(json: String?, classOfT: Class<T>): T? {
    if (json.isNullOrBlank()) {
        return null
    }
    // Only text that starts with "{" and ends with "}" is parsed, so a JSON array, or text with
    // surrounding spaces, gives null without parsing.
    if (json?.startsWith("{").isTrue() && json?.endsWith("}").isTrue()) {
        return try {
            gSon.fromJson(json, classOfT)
        } catch (e: JsonSyntaxException) {
            FLog.e("JSON", "json2Object error: $e")
            null
        }
    }
    return null
}

/**
 * 截断字符串
 * 如果没有截断，就返回原字符串
 */
fun String?.truncate(num: Int): String? {
    var string: String? = this
    // Null input or a non-positive num returns the receiver unchanged; "abcdef".truncate(3) gives
    // "abc", and a num at or above the length keeps the whole string.
    if (string != null && (num > 0)) {
        val strLength = string.length
        var newStrLength = strLength
        if (strLength > num) {
            newStrLength = num
        }
        string = string.substring(0, newStrLength)
    }
    return string
}

fun String.fileName(): String? {
    // With no "/" the whole string is returned; a trailing "/" leaves an empty last segment, which
    // becomes null.
    return this.substringAfterLast("/", this).ifBlank { null }
}

fun String.deleteAllWhiteSpaces(): String {
    // By default \s matches only ASCII whitespace: space, tab, newline, vertical tab, form feed
    // and carriage return. The pattern is compiled again on each call.
    val pattern = Pattern.compile("\\s")
    val matcher = pattern.matcher(this)
    return matcher.replaceAll("")
}

fun String?.orEmpty(): String {
    return this ?: ""
}

/** The last segment of a path or URL: "finfile://usr/a/b.png" gives "b.png". */
fun String.getFileName(): String = substringAfterLast('/')
