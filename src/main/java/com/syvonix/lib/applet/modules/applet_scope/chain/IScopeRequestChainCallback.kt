/*
 * Called with the outcome of a scope request chain when it ends.
 */
package com.syvonix.lib.applet.modules.applet_scope.chain

interface IScopeRequestChainCallback {
    fun onRequestDone(result: ScopeRequestChainResult)
}
