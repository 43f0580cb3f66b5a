package com.syvonix.lib.applet.config

/**
 * One entry of app.json's preloadRule: the packages (names or roots) fetched when its page opens,
 * and the network they wait for ("wifi", or "all").
 */
data class PreloadRuleItem(
    val network: String?,
    val packages: List<String>
)
