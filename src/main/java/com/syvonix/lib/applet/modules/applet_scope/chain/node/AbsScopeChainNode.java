/*
 * Base for one step in a scope-request chain: each node holds a link to the next, and subclasses
 * implement process. A node ends the chain by calling callbackOrNext, which either passes the
 * request on or reports the result.
 */
package com.syvonix.lib.applet.modules.applet_scope.chain.node;

import com.syvonix.lib.applet.modules.applet_scope.chain.IScopeRequestChainCallback;
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainParam;
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;

public abstract class AbsScopeChainNode {

    @Nullable
    private AbsScopeChainNode nextNode;

    /**
     * Only the last node reports: it hands result to the chain callback if one is set. Any other
     * node passes param to the next node, and this result is not carried forward.
     */
    public final void callbackOrNext(@NotNull ScopeRequestChainParam param,
        @NotNull ScopeRequestChainResult result) {
        Intrinsics.checkNotNullParameter(param, "param");
        Intrinsics.checkNotNullParameter(result, "result");
        if (this.nextNode == null) {
            IScopeRequestChainCallback chainCallback = param.getChainCallback();
            if (chainCallback != null) {
                chainCallback.onRequestDone(result);
            }
        } else {
            AbsScopeChainNode next = this.nextNode;
            if (next != null) {
                next.process(param);
            }
        }

    }

    @Nullable
    public final AbsScopeChainNode getNextNode() {
        return this.nextNode;
    }

    public abstract void process(@NotNull ScopeRequestChainParam param);

    // Appends the node at the end of the chain
    public final void setNextNode$finapplet_release(@Nullable AbsScopeChainNode nextNode) {
        // Recurses down the links until it finds a node with no successor, so each append costs
        // one step per node already in the chain.
        if (this.nextNode == null) {
            this.nextNode = nextNode;
        } else {
            AbsScopeChainNode next = this.nextNode;
            if (next != null) {
                next.setNextNode$finapplet_release(nextNode);
            }
        }

    }
}
