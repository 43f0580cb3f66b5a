package com.syvonix.lib.applet.utils

object LocaleUtil {
    /**
     * The language the store answers in: the SDK's current locale as a language tag, such as "zh-CN".
     */
    fun getLang(): String = LocaleManager.currentLocale().toLanguageTag()
}
