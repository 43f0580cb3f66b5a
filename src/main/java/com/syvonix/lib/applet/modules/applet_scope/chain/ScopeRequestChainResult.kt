/*
 * The outcome of a scope request chain; allow starts false.
 */
package com.syvonix.lib.applet.modules.applet_scope.chain

class ScopeRequestChainResult {
    var allow: Boolean = false
}
