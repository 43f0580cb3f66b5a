/*
 * Gives access to the registry that holds an object's lifecycle state.
 */
package com.syvonix.lib.applet.lifecycle

interface LifecycleRegistryOwner {

    val lifecycleRegistry: LifecycleRegistry
}
