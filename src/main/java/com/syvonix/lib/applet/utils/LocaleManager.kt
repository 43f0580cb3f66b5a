package com.syvonix.lib.applet.utils

import android.content.res.Configuration
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.main.FinAppEnv
import java.util.Locale

/**
 * The language the SDK shows: the client's configured locale, else the applet process's, else the
 * device's.
 */
object LocaleManager {

    @JvmStatic
    fun currentLocale(): Locale = FinAppClient.finAppConfig?.locale
        ?: (if (FinAppEnv.isInit()) FinAppEnv.finAppConfig.locale else null)
        ?: Locale.getDefault()

    @JvmStatic
    fun applyLocale(config: Configuration, locale: Locale) {
        config.setLocale(locale)
    }
}
