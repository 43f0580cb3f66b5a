/*
 * Decides whether the URLs an applet uses for business pages, downloads, requests, sockets and
 * uploads are allowed, and opens non-web URLs in outside apps. Each public check method passes its
 * own domain list to checkDomain. checkDomain records the URL for that type, rejects out-of-range
 * ports, and then applies the skip flags, the blacklist and a match against the whitelist plus the
 * type's list. matchesDomain tries a plain prefix match limited by endsAtHostBoundary, then a
 * regex built from a single "*." wildcard. openExternal sends tel, sms, mailto and custom-scheme
 * URLs to activities, and shows wx_fmt=jpeg web URLs in a media viewer.
 */
package com.syvonix.lib.applet.cert

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.webkit.URLUtil
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.appletdir.AppletStoreDirProvider
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.startMediaViewerActivity
import com.syvonix.lib.applet.model.encodeUrl
import com.syvonix.lib.applet.modules.ext.isNotEmpty
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerData
import com.syvonix.lib.applet.rest.model.AppRuntimeDomain
import java.net.URI
import java.net.URLDecoder
import java.util.Locale
import kotlin.math.abs

class DomainChecker(
    private val host: Host,
    private val appRuntimeDomain: AppRuntimeDomain?,
    private val skipCheck: Boolean
) {
    /**
     * Keyed by check type. It holds the last URL given to checkDomain for that type, rejected or
     * not, and getCheckedUrl reads it.
     */
    private val checkedUrls = mutableMapOf<String, String?>()

    fun checkBusiness(url: String?): DomainCheckResult {
        // Only URLs that URLUtil treats as network URLs (http or https) are checked. Null, file or
        // custom-scheme URLs are LEGAL here.
        return if (URLUtil.isNetworkUrl(url)) {
            checkDomain("business", appRuntimeDomain?.business?.domains, url)
        } else {
            DomainCheckResult.LEGAL
        }
    }

    fun checkDownload(url: String?): DomainCheckResult {
        return checkDomain("download", appRuntimeDomain?.service?.download, url)
    }

    fun checkRequest(url: String?): DomainCheckResult {
        return checkDomain("request", appRuntimeDomain?.service?.request, url)
    }

    fun checkSocket(url: String?): DomainCheckResult {
        return checkDomain("socket", appRuntimeDomain?.service?.socket, url)
    }

    fun checkUpload(url: String?): DomainCheckResult {
        return checkDomain("upload", appRuntimeDomain?.service?.upload, url)
    }

    fun getCheckedUrl(type: String): String? {
        return checkedUrls[type]
    }

    private fun checkDomain(type: String, domains: List<String>?, url: String?): DomainCheckResult {
        FLog.d(TAG, "checkDomain : $type $domains $url")
        // The URL is recorded before any check, so getCheckedUrl also returns URLs that were
        // rejected.
        checkedUrls[type] = url
        // This runs before skipCheck, so even skipped checks reject a port outside 1..65535.
        if (isPortInvalid(url)) {
            return DomainCheckResult.ILLEGAL_PORT_EXCEEDS_LIMIT
        }
        if (skipCheck) {
            return DomainCheckResult.LEGAL
        }
        if (host.finAppInfo.isLocalApplet && appRuntimeDomain == null) {
            // 本地调试模式允许不配置安全域名，跳过服务域名校验
            return DomainCheckResult.LEGAL
        }
        // The literal text "null" is treated like a missing URL.
        if (url.isNullOrBlank() || url == "null") {
            return DomainCheckResult.ILLEGAL_NOT_IN_DOMAIN_LIST
        }
        // 黑名单
        val blacklistDomains = appRuntimeDomain?.blacklist?.domains
        // The blacklist is checked first, so a blacklisted URL stays illegal even if the whitelist
        // would allow it.
        if (matchesDomain(url, blacklistDomains)) {
            FLog.d(TAG, "url in blacklist")
            return DomainCheckResult.ILLEGAL_IN_BLACKLIST
        }

        val isLocalApplet = host.finAppInfo.isLocalInterfaceApplet
        // url 合法性校验

        if (isLocalApplet && appRuntimeDomain?.whitelist == null) {
            // 本地调试模式允许不配置安全域名，跳过白名单校验
            return DomainCheckResult.LEGAL
        }
        // 普通模式白名单校验
        val whitelistDomains = appRuntimeDomain?.whitelist?.domains
        // Only an exact ".*" entry allows everything; other patterns go through matchesDomain.
        if (whitelistDomains?.contains(".*") == true) {
            // 白名单是 .* 直接放过
            FLog.d(TAG, "url is legal")
            return DomainCheckResult.LEGAL
        }

        // The whitelist applies to every check type, and its entries are joined with the type's
        // own list.
        val domainList = whitelistDomains.orEmpty() + domains.orEmpty()
        return if (matchesDomain(url, domainList)) {
            FLog.d(TAG, "url is legal")
            DomainCheckResult.LEGAL
        } else {
            FLog.d(TAG, "url not in domain list")
            DomainCheckResult.ILLEGAL_NOT_IN_DOMAIN_LIST
        }
    }

    private fun matchesDomain(url: String, domains: List<String>?): Boolean {
        if (domains.isNullOrEmpty()) {
            return false
        }
        domains.forEach {
            // Only the prefix match uses the lowercased URL; the regex below runs on the URL as
            // given.
            val lowerUrl = url.toLowerCase(Locale.getDefault())
            if (lowerUrl.startsWith(it) && endsAtHostBoundary(lowerUrl, it)) {
                return true
            }
            // Exactly two parts means the pattern holds exactly one "*.".
            val array = it.split("*.")
            // 存在且只存在一个 *.
            if (array.size == 2) {
                val builder = StringBuilder()
                builder.append("^")
                builder.append(it.replace(".", "\\.").replace("*\\.", "([a-zA-Z0-9\\-_]+\\.)+"))
                builder.append("(?![0-9a-zA-Z\\-\\.])")
                val regex = Regex(builder.toString())
                if (regex.find(url) != null) {
                    return true
                }
            }
        }
        return false
    }

    private fun endsAtHostBoundary(url: String, prefix: String): Boolean {
        // After startsWith has passed, this length case means the URL equals the prefix.
        if (url.length <= prefix.length) {
            return true
        }
        val authority = prefix.substringAfter("://")
        // If the prefix already holds a path, query or fragment, or ends right after "://", any
        // continuation is accepted.
        if (authority.isEmpty() || authority.any { it == '/' || it == '?' || it == '#' }) {
            return true
        }
        val next = url[prefix.length]
        return !(next.isLetterOrDigit() || next == '-' || next == '.' || next == '_' || next == '@')
    }

    private fun isPortInvalid(url: String?): Boolean {
        return if (TextUtils.isEmpty(url)) {
            false
        } else {
            // It starts at 1, so a URL that fails to parse counts as having a valid port.
            var port = 1
            try {
                // URI.port is -1 when no port is given, and abs turns it into 1, which is valid.
                // ":70000" gives 70000, which is invalid.
                port = abs(URI(encodeUrl(url!!)).port)
            } catch (e: Exception) {
            }
            !(1 <= port && 65535 >= port)
        }
    }

    /**
     * Returns false only for http or about:blank URLs it does not show itself. Every other case,
     * even a failed activity start or an unknown scheme, returns true.
     */
    fun openExternal(context: Context, url: String): Boolean {
        val customRouterScheme = context.getString(R.string.fin_applet_router_url_scheme)
        if (url.startsWith("tel:")) {
            try {
                context.startActivity(
                    Intent(Intent.ACTION_DIAL, Uri.parse(url))
                )
            } catch (ex: Exception) {
                ex.printStackTrace()
                FLog.e(TAG, "start intent with url : $url failed, ${ex.localizedMessage}")
            }
            return true
        } else if (url.startsWith("sms:")) {
            try {
                val realUrl = replaceScheme(url, "sms://", "sms:")
                context.startActivity(
                    Intent(Intent.ACTION_SENDTO, Uri.parse(realUrl))
                        .putExtra("sms_body", getBody2(realUrl))
                )
            } catch (ex: Exception) {
                ex.printStackTrace()
                FLog.e(TAG, "start intent with url : $url failed, ${ex.localizedMessage}")
            }
            return true
        } else if (url.startsWith("mailto:")) {
            try {
                val realUrl = replaceScheme(url, "mailto://", "mailto:")
                context.startActivity(
                    Intent(Intent.ACTION_SENDTO, Uri.parse(realUrl))
                        .putExtra(Intent.EXTRA_TEXT, getBody2(realUrl))
                )
            } catch (ex: Exception) {
                ex.printStackTrace()
                FLog.e(TAG, "start intent with url : $url failed, ${ex.localizedMessage}")
            }

            return true
        } else if (customRouterScheme.isNotEmpty() && url.startsWith(customRouterScheme)
            || url.startsWith("alipay") || url.startsWith("weixin")
        ) {
            // && binds tighter than ||, so alipay and weixin prefixes match even when the custom
            // router scheme is empty.
            try {
                context.startActivity(
                    Intent().setAction(Intent.ACTION_VIEW).setData(Uri.parse(url))
                )
            } catch (ex: Exception) {
                ex.printStackTrace()
                FLog.e(TAG, "start intent with url : $url failed, ${ex.localizedMessage}")
            }
            return true
        } else if ((host.finAppInfo.schemes ?: host.finAppConfig.schemes)
                ?.firstOrNull { it.isNotEmpty() && url.startsWith(it) } != null
        ) {
            // Schemes from the applet info replace those from the app config when they are
            // non-null. The first non-empty prefix that matches the URL wins, and the intent is
            // started as a new task.
            try {
                context.startActivity(
                    Intent().setAction(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .setData(Uri.parse(url))
                )
            } catch (ex: Exception) {
                ex.printStackTrace()
                FLog.e(TAG, "start intent with url : $url failed, ${ex.localizedMessage}")
            }
            return true
        } else if (url.startsWith("http") || url == "about:blank") {
            // The media viewer needs an Activity. Called with another Context, this returns false
            // and the URL is left to the caller.
            if (url.contains("wx_fmt=jpeg")) {
                val activity = context as? Activity
                if (activity != null) {
                    val storeDirProvider = AppletStoreDirProvider.createByAppConfig(
                        context,
                        host.appConfig
                    )
                    activity.startMediaViewerActivity(
                        host.appId,
                        arrayListOf(
                            MediaViewerData(1, url, true)
                        ),
                        0,
                        storeDirProvider.getDirForWrite().absolutePath
                    )
                    return true
                } else {
                    return false
                }
            } else {
                return false
            }
        }
        // Reached for schemes that no branch matches, such as "ftp:". Nothing is started, but true
        // is returned.
        return true
    }

    private fun replaceScheme(url: String, originScheme: String, targetScheme: String): String {
        var realUrl = url.replace(originScheme, targetScheme)
        // 缺少 ? 或 & 出现在 ? 之前时，将 & 替换为 ?
        val index = realUrl.indexOf("?")
        // If there is no '?', or the first '&' comes before it, the first '&' becomes '?'. If
        // there is a '?' and no '&', indexOf("&") is -1 and replaceFirst changes nothing.
        if (index == -1 || index > realUrl.indexOf("&")) {
            realUrl = realUrl.replaceFirst("&", "?")
        }
        return realUrl
    }

    /**
     * Returns the URL-decoded value of the first "body" query key, matched ignoring case. It
     * returns "" for a value that is only whitespace, and null when there is no query or no body
     * key with a value. "sms:1?body=hi%20there" gives "hi there".
     */
    private fun getBody2(url: String): String? {
        url.substringAfter("?", "")
            .takeIf { it.isNotEmpty() }
            ?.apply {
                // apply is inline, so the return inside forEach returns from getBody2 itself.
                split("&").forEach {
                    val index = it.indexOf("=")
                    if (index > 0 && index < it.length - 1) {
                        val key = it.substring(0, index)
                        if (key.equals("body", ignoreCase = true)) {
                            val value = it.substring(index + 1)
                            return if (value.isNotBlank()) URLDecoder.decode(
                                value,
                                "UTF-8"
                            ) else ""
                        }
                    }
                }
            }
        return null
    }

    companion object {
        private const val TAG = "DomainChecker"
    }

}
