package com.syvonix.lib.applet.view.base

import android.content.Context
import android.widget.FrameLayout

/**
 * The base of the SDK's full-screen views (an applet page): a frame its layouts are added to.
 */
abstract class BaseView(context: Context) : FrameLayout(context)
