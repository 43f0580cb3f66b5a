/*
 * Callback interface that receives a domain together with its DomainCheckResult.
 */
package com.syvonix.lib.applet.cert;

import org.jetbrains.annotations.NotNull;

public interface CrtLoadListener {

    void onCrtLoaded(@NotNull String domain, @NotNull DomainCheckResult result);
}
