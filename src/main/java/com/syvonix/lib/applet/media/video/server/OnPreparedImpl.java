/*
 * Moves the player's prepared notification onto the main thread: onPrepared posts a task to the
 * main-thread handler, and that task calls the subclass's onPreparedAtMainThread.
 */
package com.syvonix.lib.applet.media.video.server;

import com.syvonix.lib.applet.media.video.IPlayer;
import com.syvonix.lib.applet.utils.MainThreadHandler;

public abstract class OnPreparedImpl extends IPlayer.PlayerListenerAdapter {

    @Override
    public void onPrepared() {
        MainThreadHandler.get().post(new Runnable() {
            @Override
            public final void run() {
                onPreparedAtMainThread();
            }
        });
    }

    public abstract void onPreparedAtMainThread();

}
