package com.syvonix.lib.applet.modules.applet_scope.chain

import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest

/**
 * What the scope chain's nodes work on: the request, the manager that stores the answers, the
 * outcome so far and the callback that takes the last node's result.
 */
class ScopeRequestChainParam(
    val scopeRequest: ScopeRequest,
    val scopeManager: AppletScopeManager,
    var allow: Boolean,
    val chainCallback: IScopeRequestChainCallback?
)
