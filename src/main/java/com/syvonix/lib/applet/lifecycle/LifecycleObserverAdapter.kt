package com.syvonix.lib.applet.lifecycle

/**
 * An observer that ignores every event; subclasses override the ones they need.
 */
abstract class LifecycleObserverAdapter : LifecycleObserver {

    override fun onCreate() {
    }

    override fun onResume() {
    }

    override fun onPause() {
    }

    override fun onDestroy() {
    }
}
