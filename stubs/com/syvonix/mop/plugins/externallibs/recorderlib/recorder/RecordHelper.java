package com.syvonix.mop.plugins.externallibs.recorderlib.recorder;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;

import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.OnFrameListener;
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.RecordResultListener;
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener.RecordStateListener;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Stand-in for the audio-record library that the plug-ins call (no registry serves it): one
 * recorder for the process on Android's AudioRecord. It reads 16-bit PCM on its own thread, hands
 * each buffer read to the frame listener and writes the file: PCM as read, WAV with its RIFF
 * header. MP3 and AAC need an encoder that no served package has (an MP3 encoder, or a codec
 * driven frame by frame, would outgrow the callers): those files hold the same PCM in a WAV
 * container. States: IDLE, RECORDING (PAUSE between), FINISH from stop (or the maximum duration)
 * until the file is written and handed to the result listener, then IDLE again. Listeners are
 * called on the main thread.
 */
public final class RecordHelper {

    public enum RecordState {
        IDLE, RECORDING, PAUSE, FINISH
    }

    private static final RecordHelper INSTANCE = new RecordHelper();

    public static RecordHelper getInstance() {
        return INSTANCE;
    }

    private volatile RecordState state = RecordState.IDLE;
    private volatile OnFrameListener frameListener;
    private volatile RecordStateListener stateListener;
    private volatile RecordResultListener resultListener;
    private int bufferSize;

    private RecordHelper() {
    }

    public RecordState getState() {
        return state;
    }

    public void setRecordDataListener(OnFrameListener listener) {
        frameListener = listener;
    }

    public void setRecordStateListener(RecordStateListener listener) {
        stateListener = listener;
    }

    public void setRecordResultListener(RecordResultListener listener) {
        resultListener = listener;
    }

    /** The size of the buffers that recording with this configuration reads (and hands on), in bytes. */
    public int prepare(RecordConfig config) {
        int size = AudioRecord.getMinBufferSize(config.getSampleRate(), config.getChannelConfig(),
                AudioFormat.ENCODING_PCM_16BIT);
        // A device that names no size gets 100 ms of sound.
        bufferSize = size > 0 ? size : config.getSampleRate() * config.getChannelCount() * 2 / 10;
        return bufferSize;
    }

    /** Records to the path; only from IDLE, and a null path is an error. */
    public void start(String path, RecordConfig config) {
        if (state != RecordState.IDLE) {
            post(() -> notifyError("recorder is busy: " + state));
            return;
        }
        if (path == null) {
            post(() -> notifyError("record file path is null"));
            return;
        }
        prepare(config);
        setState(RecordState.RECORDING);
        new Thread(() -> record(new File(path), config), "RecordHelper").start();
    }

    public void pause() {
        if (state == RecordState.RECORDING) {
            setState(RecordState.PAUSE);
        }
    }

    public void resume() {
        if (state == RecordState.PAUSE) {
            setState(RecordState.RECORDING);
        }
    }

    public void stop() {
        if (state == RecordState.RECORDING || state == RecordState.PAUSE) {
            setState(RecordState.FINISH);
        }
    }

    @SuppressLint("MissingPermission")
    private void record(File file, RecordConfig config) {
        int channels = config.getChannelCount();
        long bytesPerSecond = (long) config.getSampleRate() * channels * 2;
        long maxBytes = config.getMaxDuration() > 0 ? config.getMaxDuration() * bytesPerSecond / 1000 : Long.MAX_VALUE;
        boolean riff = config.getFormat() != RecordConfig.RecordFormat.PCM;
        long written = 0;
        String error = null;
        AudioRecord audioRecord = null;
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(0);
            if (riff) {
                out.write(new byte[44]);
            }
            audioRecord = new AudioRecord(config.getAudioSource(), config.getSampleRate(),
                    config.getChannelConfig(), AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IOException("AudioRecord not initialized");
            }
            byte[] buffer = new byte[bufferSize];
            boolean capturing = false;
            while (state != RecordState.FINISH && written < maxBytes) {
                if (state == RecordState.PAUSE) {
                    if (capturing) {
                        audioRecord.stop();
                        capturing = false;
                    }
                    Thread.sleep(20);
                    continue;
                }
                if (!capturing) {
                    audioRecord.startRecording();
                    capturing = true;
                }
                int read = audioRecord.read(buffer, 0, (int) Math.min(buffer.length, maxBytes - written));
                if (read < 0) {
                    throw new IOException("AudioRecord read error " + read);
                }
                if (read > 0) {
                    out.write(buffer, 0, read);
                    written += read;
                    byte[] frame = Arrays.copyOf(buffer, read);
                    post(() -> {
                        OnFrameListener listener = frameListener;
                        if (listener != null) {
                            listener.onFrame(frame);
                        }
                    });
                }
            }
            if (riff) {
                out.seek(0);
                out.write(wavHeader(written, config.getSampleRate(), channels));
            }
        } catch (Exception e) {
            error = e.getMessage() == null ? e.toString() : e.getMessage();
        } finally {
            if (audioRecord != null) {
                audioRecord.release();
            }
        }
        // Reaching the maximum duration finishes as stop does.
        if (error == null && state != RecordState.FINISH) {
            setState(RecordState.FINISH);
        }
        long duration = written * 1000 / bytesPerSecond;
        String failure = error;
        state = RecordState.IDLE;
        post(() -> {
            if (failure != null) {
                notifyError(failure);
            } else if (resultListener != null) {
                resultListener.onResult(file, duration);
            }
            RecordStateListener listener = stateListener;
            if (listener != null) {
                listener.onStateChange(RecordState.IDLE);
            }
        });
    }

    private static byte[] wavHeader(long dataSize, int sampleRate, int channels) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt((int) (36 + dataSize)).put("WAVE".getBytes());
        header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels);
        header.putInt(sampleRate).putInt(sampleRate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
        header.put("data".getBytes()).putInt((int) dataSize);
        return header.array();
    }

    private void setState(RecordState newState) {
        state = newState;
        post(() -> {
            RecordStateListener listener = stateListener;
            if (listener != null) {
                listener.onStateChange(newState);
            }
        });
    }

    private void notifyError(String error) {
        RecordStateListener listener = stateListener;
        if (listener != null) {
            listener.onError(error);
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
