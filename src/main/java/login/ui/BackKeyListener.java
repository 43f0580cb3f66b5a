/*
 * Handles key events for a dialog tied to a GenLoginAuthActivity, and the type given at
 * construction picks the behaviour. Type 0 only consumes the Back key. Types 1 to 4 and any other
 * value call a() on a different field of the activity for a single Back release: Y, Z, a0 and b0
 * for types 1 to 4, and c0 for the rest. Every branch returns true for Back, so the dialog's own
 * Back handling never runs while this listener is set.
 */
package login.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.cmic.gen.sdk.view.GenLoginAuthActivity;

public final class BackKeyListener implements DialogInterface.OnKeyListener
{
    public final int type;
    public final GenLoginAuthActivity activity;

    public BackKeyListener(final GenLoginAuthActivity activity, final int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public boolean onKey(final DialogInterface dialogInterface, final int keyCode, final KeyEvent keyEvent) {
        switch (this.type) {
            case 0:
                // Type 0 swallows only Back, with no action, and returns false for other keys so
                // they pass through.
                return keyCode == KeyEvent.KEYCODE_BACK;
            case 1:
                // With repeat count 0, the handler fires once per release, not while Back is held.
                if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP && keyEvent.getRepeatCount() == 0) {
                    this.activity.Y.a();
                }
                // Unlike type 0, this returns true for every key, not only Back, so all other keys
                // are consumed too; the same holds for types 2 to 4 and the default branch.
                return true;
            case 2:
                if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP && keyEvent.getRepeatCount() == 0) {
                    this.activity.Z.a();
                }
                return true;
            case 3:
                if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP && keyEvent.getRepeatCount() == 0) {
                    this.activity.a0.a();
                }
                return true;
            case 4:
                if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP && keyEvent.getRepeatCount() == 0) {
                    this.activity.b0.a();
                }
                return true;
            // Reached by any type other than 0 to 4, including negative values.
            default:
                if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP && keyEvent.getRepeatCount() == 0) {
                    this.activity.c0.a();
                }
                return true;
        }
    }
}
