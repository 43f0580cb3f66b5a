/*
 * Builds the launcher activity, lays its window out at a fixed 1080 by 1920 size, then walks the
 * view tree to print its visible texts and draws the same tree into a PNG. collect recurses
 * depth-first, so the texts print in view-tree order.
 */
package com.yhkj.ixy;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: starts the program as Android would (the Application, then the launcher
 * activity), prints the texts the screen shows and writes a picture of it to target/screen.png.
 * Run on demand only: mvn -B test -Dtest=RunScreen -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunScreen {
    @Test
    public void start() throws Exception {
        // setup() takes the activity through create, start and resume. visible() then attaches its
        // window so the decor view can be measured and drawn.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        View root = activity.getWindow().getDecorView();
        // Measuring and laying out by hand gives every view a size before the texts are read and
        // the tree is drawn. The bitmap below uses the same 1080 by 1920, so the layout fills it
        // exactly.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        StringBuilder shown = new StringBuilder();
        collect(root, shown);
        System.out.println("Screen of " + activity.getClass().getName() + ":\n" + shown);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        // With the NATIVE graphics mode on the class, this draw writes real pixels into the
        // bitmap.
        root.draw(new Canvas(bitmap));
        File file = new File("target/screen.png");
        // FileOutputStream throws if the target directory does not exist; try-with-resources
        // closes the stream even when compress fails.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }

    private static void collect(View view, StringBuilder shown) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so texts inside
        // hidden containers are not printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields extend TextView, so their texts are listed too; views with empty
        // text are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            shown.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), shown);
            }
        }
    }
}
