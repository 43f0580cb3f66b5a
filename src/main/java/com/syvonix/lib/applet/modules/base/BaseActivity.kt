package com.syvonix.lib.applet.modules.base

import androidx.appcompat.app.AppCompatActivity

/**
 * The base of the SDK's screens. ThemeModeUtil sets the dark mode of those it names.
 */
abstract class BaseActivity : AppCompatActivity()
