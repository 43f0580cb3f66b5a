package app.camera;

import android.content.Context;

/** The location SDK's event reporter: its context and event buffer (RunnableTask kind 24 uploads it). */
public final class ReportClient {
    public final Context context;
    public final EventBuffer buffer;

    public ReportClient(Context context, EventBuffer buffer) {
        this.context = context;
        this.buffer = buffer;
    }
}
