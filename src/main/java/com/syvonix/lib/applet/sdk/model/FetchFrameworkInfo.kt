package com.syvonix.lib.applet.sdk.model

/**
 * Two packages: downUrl checked by MD5, ftpkgUrl by SHA-256.
 */
data class FetchFrameworkInfo(
    val version: String,            // 基础库版本
    val downUrl: String,            // 下载地址
    val downMd5: String,            // 下载文件的 md5
    val ftpkgUrl: String,           // 下载地址
    val ftpkgSha256: String         // 下载文件的 ftpkgSha256
)
