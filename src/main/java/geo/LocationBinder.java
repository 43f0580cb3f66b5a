package geo;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** The location client's message line: sendMessage(obj, delay, what) posts a command to it. */
public final class LocationBinder extends Handler {
    public LocationBinder(Looper looper, Handler.Callback callback) {
        super(looper, callback);
    }

    public void sendMessage(Object obj, long delayMillis, int what) {
        sendMessageDelayed(obtainMessage(what, obj), delayMillis);
    }
}
