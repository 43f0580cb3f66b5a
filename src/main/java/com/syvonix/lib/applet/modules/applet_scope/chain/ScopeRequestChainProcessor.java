/*
 * Builds a singly linked chain of scope-request nodes and starts it at the head. Nodes run in the
 * order they were added, and each node decides whether to pass the request on or to finish it.
 */
package com.syvonix.lib.applet.modules.applet_scope.chain;

import com.syvonix.lib.applet.modules.applet_scope.chain.node.AbsScopeChainNode;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

public final class ScopeRequestChainProcessor {

    private AbsScopeChainNode firstNode;

    public final void addNode(@NotNull AbsScopeChainNode absScopeChainNode) {
        Intrinsics.checkNotNullParameter(absScopeChainNode, "node");
        // The first node added becomes the head; each later node is handed to the head, which
        // walks to the tail and attaches it there.
        if (firstNode == null) {
            firstNode = absScopeChainNode;
        } else {
            firstNode.setNextNode$finapplet_release(absScopeChainNode);
        }
    }

    public final void start(@NotNull ScopeRequestChainParam scopeRequestChainParam) {
        Intrinsics.checkNotNullParameter(scopeRequestChainParam, "param");
        // With no nodes added, start does nothing and no chain callback is ever called.
        if (firstNode != null) {
            AbsScopeChainNode node = firstNode;
            if (node != null) {
                node.process(scopeRequestChainParam);
            }
        }

    }
}
