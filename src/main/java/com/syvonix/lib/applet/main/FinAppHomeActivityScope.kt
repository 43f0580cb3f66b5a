package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.utils.ActivityScope

/** One value per living applet home activity, dropped when the activity is destroyed. */
class FinAppHomeActivityScope<T> : ActivityScope<T>()
