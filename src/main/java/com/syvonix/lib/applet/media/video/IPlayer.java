/*
 * Defines the binder contract for one video player, usable from the same process or another one. A
 * caller turns an IBinder into an IPlayer with Stub.asInterface. In the same process that returns
 * the implementation itself; otherwise it returns a Proxy. Each Proxy method writes the interface
 * token and its arguments into a Parcel, sends them under its transaction code and reads back the
 * exception header and any result. Stub.onTransact reads the same values in the same order and
 * calls the implementation. Both sides must agree on every code and every read and write order.
 */
package com.syvonix.lib.applet.media.video;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * One media player of the player service, for one video element (page id and player id) of an applet.
 */
public interface IPlayer extends IInterface {

    /**
     * The page that holds the video element; together with getPlayerId it picks out one player
     * among those the service runs.
     */
    int getPageId() throws RemoteException;

    String getPlayerId() throws RemoteException;

    /**
     * The appId, pageId and playerId of the player, joined.
     */
    String getTag() throws RemoteException;

    /**
     * -1 error, 0 idle, 1 initialized, 2 preparing, 3 prepared, 4 started, 5 paused, 6 stopped, 7 playback completed, 8 released.
     */
    int getState() throws RemoteException;

    /**
     * src reaches the player as a string; the Proxy also carries null, which the Stub reads back
     * as null.
     */
    void setDataSource(String src) throws RemoteException;

    /**
     * The callback crosses as a binder, so the player calls it back in the caller's process once
     * preparation ends; null is sent as a null binder.
     */
    void prepareAsyncWithCallback(PrepareCallback callback) throws RemoteException;

    void start() throws RemoteException;

    void pause() throws RemoteException;

    void stop() throws RemoteException;

    void reset() throws RemoteException;

    void release() throws RemoteException;

    /**
     * Sent as a single int; the Stub passes it on to the player unchanged.
     */
    void seekTo(int msec) throws RemoteException;

    int getCurrentPosition() throws RemoteException;

    int getDuration() throws RemoteException;

    int getVideoWidth() throws RemoteException;

    int getVideoHeight() throws RemoteException;

    boolean isPlaying() throws RemoteException;

    boolean isPaused() throws RemoteException;

    boolean isMuted() throws RemoteException;

    boolean isInBackgroundPlayback() throws RemoteException;

    /**
     * Crosses the binder as an int, 1 for true and 0 for false, like every boolean in this
     * interface.
     */
    void setMuted(boolean muted) throws RemoteException;

    /**
     * Sent with writeFloat and read with readFloat, so the value keeps full float precision.
     */
    void setPlaybackSpeed(float speed) throws RemoteException;

    void setLooping(boolean looping) throws RemoteException;

    /**
     * Title, cover and duration that the media notification shows.
     */
    void setPlaybackInfo(String title, String cover, int duration) throws RemoteException;

    /**
     * A null surface is allowed: the Proxy writes a 0 flag instead of the surface, and the Stub
     * hands null to the implementation.
     */
    void setSurface(android.view.Surface surface) throws RemoteException;

    /**
     * Plays on without the page's surface, with the media notification.
     */
    void startBackgroundPlayback() throws RemoteException;

    /**
     * Back from background playback onto the given surface.
     */
    void stopBackgroundPlayback(android.view.Surface surface) throws RemoteException;

    /**
     * Takes no arguments and returns nothing; the call only tells the player that its view has
     * resumed.
     */
    void onVideoViewResume() throws RemoteException;

    void onVideoViewPause() throws RemoteException;

    /**
     * Each listener setter sends the listener's binder; the player later calls back through it
     * into the caller's process.
     */
    void setOnStateChangeCallback(OnStateChangeCallback callback) throws RemoteException;

    void setOnPositionChangeCallback(OnPositionChangeCallback callback) throws RemoteException;

    void setOnBackgroundPlaybackListener(OnBackgroundPlaybackListener listener) throws RemoteException;

    void setOnPreparedListener(OnPreparedListener listener) throws RemoteException;

    void setOnInfoListener(OnInfoListener listener) throws RemoteException;

    void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) throws RemoteException;

    void setOnSeekCompleteListener(OnSeekCompleteListener listener) throws RemoteException;

    void setOnCompletionListener(OnCompletionListener listener) throws RemoteException;

    /**
     * This is the last method, and its transaction code is the highest (FIRST_CALL_TRANSACTION +
     * 37).
     */
    void setOnErrorListener(OnErrorListener listener) throws RemoteException;

    /**
     * A PrepareCallback to extend where only onPrepared matters.
     */
    abstract class PlayerListenerAdapter extends PrepareCallback.Stub {
        /**
         * Left empty so that a subclass need only override what it needs; being a
         * PrepareCallback.Stub, an instance is a binder that prepareAsyncWithCallback can carry to
         * the player.
         */
        @Override
        public void onPrepared() {
        }
    }


    /**
     * Base class for the player side: an implementation extends it, supplies the IPlayer methods
     * and is itself the Binder that clients reach.
     */
    abstract class Stub extends Binder implements IPlayer {
        /**
         * Written first into every request by the Proxy and checked by enforceInterface in
         * onTransact; a caller that writes a different token has its call rejected.
         */
        private static final String DESCRIPTOR = "com.syvonix.lib.applet.media.video.IPlayer";

        /**
         * Codes run from FIRST_CALL_TRANSACTION + 0 to + 37 in method order; the Proxy sends these
         * same constants, so both ends must number them alike, or a call lands on the wrong
         * method.
         */
        static final int TRANSACTION_getPageId = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_getPlayerId = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getTag = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getState = IBinder.FIRST_CALL_TRANSACTION + 3;
        /**
         * The first code whose request carries an argument; from here on, each case reads its
         * arguments in the order the matching Proxy method wrote them.
         */
        static final int TRANSACTION_setDataSource = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_prepareAsyncWithCallback = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_start = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_pause = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_stop = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_reset = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_release = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_seekTo = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_getCurrentPosition = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_getDuration = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_getVideoWidth = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_getVideoHeight = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_isPlaying = IBinder.FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_isPaused = IBinder.FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_isMuted = IBinder.FIRST_CALL_TRANSACTION + 18;
        static final int TRANSACTION_isInBackgroundPlayback = IBinder.FIRST_CALL_TRANSACTION + 19;
        static final int TRANSACTION_setMuted = IBinder.FIRST_CALL_TRANSACTION + 20;
        static final int TRANSACTION_setPlaybackSpeed = IBinder.FIRST_CALL_TRANSACTION + 21;
        static final int TRANSACTION_setLooping = IBinder.FIRST_CALL_TRANSACTION + 22;
        static final int TRANSACTION_setPlaybackInfo = IBinder.FIRST_CALL_TRANSACTION + 23;
        static final int TRANSACTION_setSurface = IBinder.FIRST_CALL_TRANSACTION + 24;
        static final int TRANSACTION_startBackgroundPlayback = IBinder.FIRST_CALL_TRANSACTION + 25;
        static final int TRANSACTION_stopBackgroundPlayback = IBinder.FIRST_CALL_TRANSACTION + 26;
        static final int TRANSACTION_onVideoViewResume = IBinder.FIRST_CALL_TRANSACTION + 27;
        static final int TRANSACTION_onVideoViewPause = IBinder.FIRST_CALL_TRANSACTION + 28;
        /**
         * Codes from here up to + 37 register listeners; each request carries one binder and no
         * other data.
         */
        static final int TRANSACTION_setOnStateChangeCallback = IBinder.FIRST_CALL_TRANSACTION + 29;
        static final int TRANSACTION_setOnPositionChangeCallback = IBinder.FIRST_CALL_TRANSACTION + 30;
        static final int TRANSACTION_setOnBackgroundPlaybackListener = IBinder.FIRST_CALL_TRANSACTION + 31;
        static final int TRANSACTION_setOnPreparedListener = IBinder.FIRST_CALL_TRANSACTION + 32;
        static final int TRANSACTION_setOnInfoListener = IBinder.FIRST_CALL_TRANSACTION + 33;
        static final int TRANSACTION_setOnBufferingUpdateListener = IBinder.FIRST_CALL_TRANSACTION + 34;
        static final int TRANSACTION_setOnSeekCompleteListener = IBinder.FIRST_CALL_TRANSACTION + 35;
        static final int TRANSACTION_setOnCompletionListener = IBinder.FIRST_CALL_TRANSACTION + 36;
        static final int TRANSACTION_setOnErrorListener = IBinder.FIRST_CALL_TRANSACTION + 37;

        /**
         * attachInterface registers this object under DESCRIPTOR, so queryLocalInterface finds it
         * in its own process and asInterface can skip the Proxy.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder from this process gives the implementation itself, so
         * calls are plain Java calls with no Parcel. Any other binder is wrapped in a new Proxy.
         */
        public static IPlayer asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Returns non-null only when the binder was created in this process and attached under
            // the same descriptor.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IPlayer) {
                return (IPlayer) iin;
            }
            // Each call creates a new Proxy; two calls on the same binder give two proxies that
            // share one remote.
            return new Proxy(obj);
        }

        /**
         * A Stub is its own Binder, so passing it on sends this object.
         */
        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Runs for every incoming call; for calls from another process it runs on a binder thread,
         * not on the main thread. Each case returns true once it has written its reply.
         */
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The descriptor query every binder answers: the reply is the descriptor alone, with
            // no interface check first.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_getPageId: {
                    // Throws when the token the caller wrote is not DESCRIPTOR, so the
                    // implementation method never runs for a mismatched caller.
                    data.enforceInterface(DESCRIPTOR);
                    int result = getPageId();
                    // The header comes before the result because the Proxy first reads the header
                    // with readException and only then reads the value.
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getPlayerId: {
                    data.enforceInterface(DESCRIPTOR);
                    String result = getPlayerId();
                    reply.writeNoException();
                    // A null player id is written as a null string, and the Proxy's readString
                    // gives back null.
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_getTag: {
                    data.enforceInterface(DESCRIPTOR);
                    String result = getTag();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                // The state number is sent as a plain int; the Stub sends whatever the
                // implementation returns, without checking its range.
                case TRANSACTION_getState: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = getState();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_setDataSource: {
                    data.enforceInterface(DESCRIPTOR);
                    // A single string is the only argument; it is read exactly as the Proxy's
                    // writeString put it in.
                    String src = data.readString();
                    setDataSource(src);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_prepareAsyncWithCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // readStrongBinder gives the caller's callback binder, and asInterface wraps
                    // it so prepareAsyncWithCallback can call back across processes.
                    PrepareCallback callback = PrepareCallback.Stub.asInterface(data.readStrongBinder());
                    prepareAsyncWithCallback(callback);
                    reply.writeNoException();
                    return true;
                }
                // start, pause, stop, reset and release carry no arguments; each replies with only
                // the exception header.
                case TRANSACTION_start: {
                    data.enforceInterface(DESCRIPTOR);
                    start();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_pause: {
                    data.enforceInterface(DESCRIPTOR);
                    pause();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stop: {
                    data.enforceInterface(DESCRIPTOR);
                    stop();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_reset: {
                    data.enforceInterface(DESCRIPTOR);
                    reset();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_release: {
                    data.enforceInterface(DESCRIPTOR);
                    release();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_seekTo: {
                    data.enforceInterface(DESCRIPTOR);
                    // Read as the one int the Proxy wrote for msec.
                    int msec = data.readInt();
                    seekTo(msec);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getCurrentPosition: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = getCurrentPosition();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getDuration: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = getDuration();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getVideoWidth: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = getVideoWidth();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getVideoHeight: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = getVideoHeight();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_isPlaying: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = isPlaying();
                    reply.writeNoException();
                    // Booleans go back as 1 or 0, and the Proxy turns any nonzero value into true.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isPaused: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = isPaused();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isMuted: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = isMuted();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isInBackgroundPlayback: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = isInBackgroundPlayback();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setMuted: {
                    data.enforceInterface(DESCRIPTOR);
                    // Any nonzero int counts as true, so 1 from the Proxy gives muted = true and 0
                    // gives false.
                    boolean muted = data.readInt() != 0;
                    setMuted(muted);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setPlaybackSpeed: {
                    data.enforceInterface(DESCRIPTOR);
                    // Read as a float because the Proxy writes this argument with writeFloat;
                    // reading it any other way would shift the data.
                    float speed = data.readFloat();
                    setPlaybackSpeed(speed);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setLooping: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean looping = data.readInt() != 0;
                    setLooping(looping);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setPlaybackInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    // Read as title, then cover, then duration, the same order the Proxy writes
                    // them in; swapping any two would pass wrong values.
                    String title = data.readString();
                    String cover = data.readString();
                    int duration = data.readInt();
                    setPlaybackInfo(title, cover, duration);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setSurface: {
                    data.enforceInterface(DESCRIPTOR);
                    // A leading int says whether a surface follows: 0 means null, and anything
                    // else means the Surface is built from the next data through its CREATOR.
                    android.view.Surface surface = data.readInt() != 0 ? android.view.Surface.CREATOR.createFromParcel(data) : null;
                    setSurface(surface);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_startBackgroundPlayback: {
                    data.enforceInterface(DESCRIPTOR);
                    startBackgroundPlayback();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stopBackgroundPlayback: {
                    data.enforceInterface(DESCRIPTOR);
                    // Same null-flag layout as setSurface, so a null surface reaches
                    // stopBackgroundPlayback as null.
                    android.view.Surface surface = data.readInt() != 0 ? android.view.Surface.CREATOR.createFromParcel(data) : null;
                    stopBackgroundPlayback(surface);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onVideoViewResume: {
                    data.enforceInterface(DESCRIPTOR);
                    onVideoViewResume();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onVideoViewPause: {
                    data.enforceInterface(DESCRIPTOR);
                    onVideoViewPause();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setOnStateChangeCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // The listener arrives as the caller's binder; calls the implementation makes
                    // on it go back as transactions to the registering process.
                    OnStateChangeCallback callback = OnStateChangeCallback.Stub.asInterface(data.readStrongBinder());
                    setOnStateChangeCallback(callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setOnPositionChangeCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    OnPositionChangeCallback callback = OnPositionChangeCallback.Stub.asInterface(data.readStrongBinder());
                    setOnPositionChangeCallback(callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setOnBackgroundPlaybackListener: {
                    data.enforceInterface(DESCRIPTOR);
                    // Same pattern as the other listeners: one binder in, no result out beyond the
                    // exception header.
                    OnBackgroundPlaybackListener listener = OnBackgroundPlaybackListener.Stub.asInterface(data.readStrongBinder());
                    setOnBackgroundPlaybackListener(listener);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setOnPreparedListener: {
                    data.enforceInterface(DESCRIPTOR);
                    OnPreparedListener listener = OnPreparedListener.Stub.asInterface(data.readStrongBinder());
                    setOnPreparedListener(listener);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setOnInfoListener: {
                    data.enforceInterface(DESCRIPTOR);
                    OnInfoListener listener = OnInfoListener.Stub.asInterface(data.readStrongBinder());
                    setOnInfoListener(listener);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setOnBufferingUpdateListener: {
                    data.enforceInterface(DESCRIPTOR);
                    OnBufferingUpdateListener listener = OnBufferingUpdateListener.Stub.asInterface(data.readStrongBinder());
                    setOnBufferingUpdateListener(listener);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setOnSeekCompleteListener: {
                    data.enforceInterface(DESCRIPTOR);
                    OnSeekCompleteListener listener = OnSeekCompleteListener.Stub.asInterface(data.readStrongBinder());
                    setOnSeekCompleteListener(listener);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setOnCompletionListener: {
                    data.enforceInterface(DESCRIPTOR);
                    OnCompletionListener listener = OnCompletionListener.Stub.asInterface(data.readStrongBinder());
                    setOnCompletionListener(listener);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setOnErrorListener: {
                    data.enforceInterface(DESCRIPTOR);
                    OnErrorListener listener = OnErrorListener.Stub.asInterface(data.readStrongBinder());
                    setOnErrorListener(listener);
                    reply.writeNoException();
                    return true;
                }
                // Codes this interface does not define go to Binder's own handling, which returns
                // false for codes it does not know either.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client side used when the player lives in another process. Every method sends one
         * synchronous transaction and waits for the reply.
         */
        private static class Proxy implements IPlayer {
            /**
             * The player's binder; every call transacts on it and asBinder returns it.
             */
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, not the Proxy, so handing this player on to another
                // process passes the original player binder.
                return remote;
            }

            @Override
            public int getPageId() throws RemoteException {
                // Both Parcels come from the platform's pool and go back in the finally block,
                // even when the call throws, so neither may be kept after the method returns.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token must be written first, because onTransact checks it with
                    // enforceInterface before reading anything else.
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes the call two-way: the calling thread blocks until the player
                    // has run the method and replied, so a call on the main thread waits there.
                    remote.transact(TRANSACTION_getPageId, data, reply, 0);
                    // Rethrows in the caller any exception the reply reports; when the header says
                    // there was none, the result is read next.
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getPlayerId() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getPlayerId, data, reply, 0);
                    reply.readException();
                    // May return null, since the Stub writes the implementation's string
                    // unchanged.
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getTag() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getTag, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getState() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getState, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setDataSource(String src) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The only argument; null is written as a null string and arrives as null.
                    data.writeString(src);
                    remote.transact(TRANSACTION_setDataSource, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void prepareAsyncWithCallback(PrepareCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder rather than failing here.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(TRANSACTION_prepareAsyncWithCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void start() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_start, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void pause() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_pause, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void stop() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_stop, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void reset() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_reset, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void release() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_release, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void seekTo(int msec) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The same single int that the Stub reads for seekTo.
                    data.writeInt(msec);
                    remote.transact(TRANSACTION_seekTo, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getCurrentPosition() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getCurrentPosition, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getDuration() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getDuration, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getVideoWidth() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getVideoWidth, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getVideoHeight() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getVideoHeight, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isPlaying() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_isPlaying, data, reply, 0);
                    reply.readException();
                    // The Stub writes 1 or 0, and any nonzero value reads as true.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isPaused() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_isPaused, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isMuted() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_isMuted, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isInBackgroundPlayback() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_isInBackgroundPlayback, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setMuted(boolean muted) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Encoded as 1 or 0 to match the Stub, which reads it back with readInt() !=
                    // 0.
                    data.writeInt(muted ? 1 : 0);
                    remote.transact(TRANSACTION_setMuted, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setPlaybackSpeed(float speed) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Paired with readFloat in the Stub; writing it as an int or a double would
                    // change what is read.
                    data.writeFloat(speed);
                    remote.transact(TRANSACTION_setPlaybackSpeed, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setLooping(boolean looping) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Encoded as 1 or 0, like every other boolean argument here.
                    data.writeInt(looping ? 1 : 0);
                    remote.transact(TRANSACTION_setLooping, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setPlaybackInfo(String title, String cover, int duration) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(title);
                    data.writeString(cover);
                    // Written as title, cover, duration, the exact order in which the Stub reads
                    // them.
                    data.writeInt(duration);
                    remote.transact(TRANSACTION_setPlaybackInfo, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setSurface(android.view.Surface surface) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A 1 flag followed by the surface's own data, or just a 0 flag for null; the
                    // Stub reads the flag first to pick between the two.
                    if (surface != null) { data.writeInt(1); surface.writeToParcel(data, 0); } else { data.writeInt(0); }
                    remote.transact(TRANSACTION_setSurface, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void startBackgroundPlayback() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_startBackgroundPlayback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void stopBackgroundPlayback(android.view.Surface surface) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Same flag layout as setSurface, since the Stub decodes both with the same
                    // rule.
                    if (surface != null) { data.writeInt(1); surface.writeToParcel(data, 0); } else { data.writeInt(0); }
                    remote.transact(TRANSACTION_stopBackgroundPlayback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onVideoViewResume() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_onVideoViewResume, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onVideoViewPause() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only the token is sent; the reply carries no more than the exception header.
                    remote.transact(TRANSACTION_onVideoViewPause, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setOnStateChangeCallback(OnStateChangeCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The callback's own binder is what crosses, so the player's later calls reach
                    // the object the caller still holds.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(TRANSACTION_setOnStateChangeCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setOnPositionChangeCallback(OnPositionChangeCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(TRANSACTION_setOnPositionChangeCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setOnBackgroundPlaybackListener(OnBackgroundPlaybackListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The listener's binder crosses; null is sent as a null binder.
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(TRANSACTION_setOnBackgroundPlaybackListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setOnPreparedListener(OnPreparedListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(TRANSACTION_setOnPreparedListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setOnInfoListener(OnInfoListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(TRANSACTION_setOnInfoListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(TRANSACTION_setOnBufferingUpdateListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setOnSeekCompleteListener(OnSeekCompleteListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Each listener setter sends exactly one binder after the token, matching the
                    // single readStrongBinder in onTransact.
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(TRANSACTION_setOnSeekCompleteListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setOnCompletionListener(OnCompletionListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(TRANSACTION_setOnCompletionListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setOnErrorListener(OnErrorListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The last listener; its code, FIRST_CALL_TRANSACTION + 37, is the highest the
                    // Stub handles before falling back to Binder's default.
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(TRANSACTION_setOnErrorListener, data, reply, 0);
                    reply.readException();
                } finally {
                    // The reply is recycled before the request, and both are recycled whether the
                    // transaction returned or threw.
                    reply.recycle();
                    data.recycle();
                }
            }

        }
    }
}
