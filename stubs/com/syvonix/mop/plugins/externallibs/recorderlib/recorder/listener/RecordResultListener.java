package com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener;

import java.io.File;

/** Stand-in for the audio-record library (see RecordHelper): hears the finished file and its length in ms. */
public interface RecordResultListener {
    void onResult(File file, long duration);
}
