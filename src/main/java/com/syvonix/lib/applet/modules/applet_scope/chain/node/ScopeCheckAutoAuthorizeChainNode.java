/*
 * Chain node that grants every requested scope at once when the app config enables
 * auto-authorization. Otherwise it steps aside and lets the next node handle the request.
 */
package com.syvonix.lib.applet.modules.applet_scope.chain.node;

import com.syvonix.lib.applet.main.FinAppEnv;
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean;
import com.syvonix.lib.applet.modules.applet_scope.chain.IScopeRequestChainCallback;
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainParam;
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainResult;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

public final class ScopeCheckAutoAuthorizeChainNode extends AbsScopeChainNode {

    @Override
    public void process(@NotNull ScopeRequestChainParam scopeRequestChainParam) {
        Intrinsics.checkNotNullParameter(scopeRequestChainParam, "param");
        // When auto-authorize is off, the request is passed straight to the next node rather than
        // through callbackOrNext, so if this is the last node the chain callback is never called.
        if (!FinAppEnv.INSTANCE.getFinAppConfig().isAppletAutoAuthorize()) {
            AbsScopeChainNode next = getNextNode();
            if (next != null) {
                next.process(scopeRequestChainParam);
            }
        } else {
            // Each requested scope is marked ALLOW and saved through the scope manager one at a
            // time, so an exception partway through leaves the earlier scopes already stored.
            Iterator iterator = scopeRequestChainParam.getScopeRequest().getRequestScopeList().iterator();

            while(iterator.hasNext()) {
                AppletScopeBean bean = (AppletScopeBean)iterator.next();
                bean.setStatus(AppletScopeBean.Status.ALLOW);
                scopeRequestChainParam.getScopeManager().updateAppletScope(bean);
            }

            // Reports at once and skips any later nodes, so this node ends the chain whenever
            // auto-authorize is on.
            ScopeRequestChainResult result = new ScopeRequestChainResult();
            // The reported allow flag is copied from param as is; it is not derived from the
            // scopes just granted.
            result.setAllow(scopeRequestChainParam.getAllow());
            IScopeRequestChainCallback chainCallback = scopeRequestChainParam.getChainCallback();
            if (chainCallback != null) chainCallback.onRequestDone(result);
        }

    }

}
