package com.syvonix.lib.applet.lifecycle

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps the current state and passes each event on to the observers, in the order they were added.
 * An observer may remove itself while an event is passed on.
 */
class LifecycleRegistry : Lifecycle {

    private val observers = CopyOnWriteArrayList<LifecycleObserver>()

    var currentState: Lifecycle.State = Lifecycle.State.INITIALIZED
        private set

    fun addObserver(observer: LifecycleObserver) {
        observers.addIfAbsent(observer)
    }

    fun removeObserver(observer: LifecycleObserver) {
        observers.remove(observer)
    }

    fun handleLifecycleEvent(event: Lifecycle.Event) {
        currentState = event.state
        for (observer in observers) {
            when (event) {
                Lifecycle.Event.ON_CREATE -> observer.onCreate()
                Lifecycle.Event.ON_RESUME -> observer.onResume()
                Lifecycle.Event.ON_PAUSE -> observer.onPause()
                Lifecycle.Event.ON_DESTROY -> observer.onDestroy()
                else -> Unit
            }
        }
    }
}
