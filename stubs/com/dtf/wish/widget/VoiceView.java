// Stands in for the face-verification SDK's voice wave view (outside code that no registry serves): a
// row of bars whose heights (V) turn by one each tick (RunnableTask kind 23 reposts itself on l0 every
// e0 ms).
package com.dtf.wish.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayDeque;
import java.util.Arrays;

public class VoiceView extends View {
    public final ArrayDeque<Integer> V = new ArrayDeque<>(Arrays.asList(20, 40, 70, 100, 70, 40, 20));
    public final Handler l0 = new Handler(Looper.getMainLooper());
    public int e0 = 100;
    private final Paint paint = new Paint();

    public VoiceView(Context context) {
        super(context);
        paint.setColor(Color.rgb(0x1e, 0x88, 0xe5));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = V.size();
        float width = getWidth() / (2f * count);
        int i = 0;
        for (int percent : V) {
            float height = getHeight() * percent / 100f;
            float left = (2 * i + 0.5f) * width;
            canvas.drawRect(left, (getHeight() - height) / 2, left + width, (getHeight() + height) / 2, paint);
            i++;
        }
    }
}
