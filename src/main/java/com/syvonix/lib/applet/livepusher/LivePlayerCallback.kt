package com.syvonix.lib.applet.livepusher

import com.syvonix.lib.applet.interfaces.ILivePlayer
import com.syvonix.lib.applet.interfaces.INativeView

/**
 * Maps each ILivePlayer callback to a lowercase "live_player_" channel event, passing params
 * through unchanged. Picture-in-picture enter and leave carry no data and send an empty map instead.
 */
class LivePlayerCallback(private val channel: INativeView.EventChannel) : ILivePlayer.Callback {

    override fun onAudioVolumeNotify(params: Map<String, Any>) {
        channel.send("live_player_audiovolumenotify", params)
    }

    override fun onEnterPictureInPicture() {
        channel.send("live_player_enterpictureinpicture", emptyMap())
    }

    override fun onFullScreenChange(params: Map<String, Any>) {
        channel.send("live_player_fullscreenchange", params)
    }

    override fun onLeavePictureInPicture() {
        channel.send("live_player_leavepictureinpicture", emptyMap())
    }

    override fun onNetStatus(params: Map<String, Any>) {
        channel.send("live_player_netstatus", params)
    }

    override fun onObjectFit(params: Map<String, Any>) {
        channel.send("live_player_objectfit", params)
    }

    override fun onStateChange(params: Map<String, Any>) {
        channel.send("live_player_statechange", params)
    }
}
