package com.syvonix.lib.applet.utils

import java.util.Locale

object LocaleUtil {
    /**
     * The language the store answers in, as a language tag such as "zh-CN" or "en-US".
     */
    fun getLang(): String = Locale.getDefault().toLanguageTag()
}
