package com.syvonix.lib.applet.utils

/** One value per living applet home activity, dropped when the activity is destroyed. */
class FinAppHomeActivityScope<T> : ActivityScope<T>()
