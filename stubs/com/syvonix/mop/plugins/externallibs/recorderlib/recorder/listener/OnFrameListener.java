package com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener;

/** Stand-in for the audio-record library (see RecordHelper): hears each buffer of 16-bit PCM read. */
public interface OnFrameListener {
    void onFrame(byte[] data);
}
