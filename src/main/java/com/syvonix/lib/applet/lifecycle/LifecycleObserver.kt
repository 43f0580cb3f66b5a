package com.syvonix.lib.applet.lifecycle

/**
 * Told of the create, resume, pause and destroy events of the lifecycle it is added to.
 */
interface LifecycleObserver {

    fun onCreate()

    fun onResume()

    fun onPause()

    fun onDestroy()
}
