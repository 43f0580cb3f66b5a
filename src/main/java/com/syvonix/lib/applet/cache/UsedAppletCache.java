/*
 * Records which applets a user has used. It copies a FinApplet's id, last-use time and use count,
 * plus a user id, into a UsedApplet and upserts it into the inherited ListCachingStore under
 * "/usedapplet".
 */
package com.syvonix.lib.applet.cache;

import android.content.Context;

import com.syvonix.lib.applet.db.entity.FinApplet;
import com.syvonix.lib.applet.db.entity.UsedApplet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class UsedAppletCache extends ListCachingStore<UsedApplet> {

    public UsedAppletCache(@NotNull Context context, boolean flushImmediately) {
        super(context, flushImmediately);
    }

    public final void recordUsage(@NotNull FinApplet applet, @NotNull String userId) {
        String id = applet.getId();
        long timeLastUsed = applet.getTimeLastUsed();
        int numberUsed = applet.getNumberUsed();
        UsedApplet usedApplet = new UsedApplet(id, timeLastUsed, numberUsed, userId);
        // Values are copied at call time, so later changes to the applet show up only after
        // another recordUsage call.
        upsertEntity(usedApplet);
    }

    @NotNull
    @Override
    public String getItemKey(@NotNull UsedApplet entity) {
        // Id and user id are joined with no separator, so id "a1" and user "u2" give "a1u2"; a
        // null user id leaves just the id.
        return entity.getId() + (entity.getUserId() == null ? "" : entity.getUserId());
    }

    @Nullable
    @Override
    public UsedApplet deserializeItem(@NotNull String content) {
        return getGson().fromJson(content, UsedApplet.class);
    }

    @NotNull
    @Override
    public String getSubDirectory() {
        return "/usedapplet";
    }

}
