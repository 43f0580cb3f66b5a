/*
 * Reports a login timeout to a GenLoginAuthActivity at most once per task. Only the first run
 * passes the synchronized flag. That run builds a JSON result with code 102507, calls a4.a.c,
 * sends empty message 1 through the activity's o0, turns the tracker's loginTime from a start
 * timestamp into an elapsed duration, and hands all of it to the activity's b method.
 */
package login.ui;

import app.params.LoginParams;

import com.cmic.gen.sdk.view.GenLoginAuthActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class TimeoutTask implements Runnable
{
    public boolean finished;
    public final GenLoginAuthActivity activity;
    public final LoginParams tracker;

    public TimeoutTask(final GenLoginAuthActivity activity, final LoginParams tracker) {
        this.activity = activity;
        this.tracker = tracker;
    }

    @Override
    public void run() {
        boolean finished;
        // The flag is read and set in one synchronized block, so a repeated run, or one made after
        // a caller already set finished to true, returns without reporting.
        synchronized (this) {
            finished = this.finished;
            this.finished = true;
        }
        if (finished) {
            return;
        }
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("resultCode", "102507");
            jsonObject.put("resultString", "\u8bf7\u6c42\u8d85\u65f6");
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }
        a4.a.c("authClickFailed");
        this.activity.o0.sendEmptyMessage(1);
        final LoginParams tracker = this.tracker;
        final long startTime = tracker.getLong("loginTime");

        // A loginTime of 0 means no start was recorded and it is left as is; for example, a start
        // of 1000 with a current time of 4500 stores 3500.
        if (startTime != 0L) {
            tracker.putLong("loginTime", System.currentTimeMillis() - startTime);
        }
        this.activity.b("102507", "\u8bf7\u6c42\u8d85\u65f6", tracker, jsonObject);
    }
}
