/*
 * Checks CheckedChangeListener, which passes a button's checked state on to a preference, and the
 * click behaviour of a page built with Robolectric. In the first test the preference's own change
 * listener decides whether the new value is applied. The second drives the activity and reads
 * enabled states and background resource ids after each click.
 */
package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.CheckBox;

import androidx.preference.CheckBoxPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.cmic.gen.sdk.view.GenLoginAuthActivity;
import com.yhkj.ixy.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CheckedChangeListenerTest {
    @Test
    public void preferenceTakesTheChangeOnlyWhenItsListenerAccepts() {
        Context context = RuntimeEnvironment.getApplication();
        List<Object> offered = new ArrayList<>();
        CheckBoxPreference terms = new CheckBoxPreference(context);
        // add returns true, so "&& false" always refuses the change while still recording the
        // value offered.
        terms.setOnPreferenceChangeListener((preference, value) -> offered.add(value) && false);
        CheckBox box = new CheckBox(context);
        box.setOnCheckedChangeListener(new CheckedChangeListener(0, terms));
        box.setChecked(true);
        // The listener was offered true but refused it, so the box is checked and the preference
        // is not.
        assertFalse(terms.isChecked());

        SwitchPreferenceCompat sync = new SwitchPreferenceCompat(context);
        sync.setOnPreferenceChangeListener((preference, value) -> offered.add(value));
        // Calls onCheckedChanged directly because the box is already checked and setChecked(true)
        // would not fire again.
        new CheckedChangeListener(2, sync).onCheckedChanged(box, true);
        assertTrue(sync.isChecked());
        // Each preference was offered true exactly once.
        assertEquals(List.of(true, true), offered);
    }

    @Test
    public void termsBoxSwapsItsImageAndTheLoginButtonsState() {
        // setup() takes the activity through create, start and resume, so the focus and enabled
        // states read next are those of the shown page.
        GenLoginAuthActivity page = Robolectric.buildActivity(GenLoginAuthActivity.class).setup().get();
        assertTrue(page.l0.isFocused());
        assertFalse(page.X.isEnabled());
        page.j0.performClick();
        assertTrue(page.X.isEnabled());
        // getCreatedFromResId gives the drawable resource the background came from, so each click
        // is checked against one specific image.
        assertEquals(R.drawable.umcsdk_check_image, shadowOf(page.j0.getBackground()).getCreatedFromResId());
        page.j0.performClick();
        assertFalse(page.X.isEnabled());
        assertEquals(R.drawable.umcsdk_uncheck_image, shadowOf(page.j0.getBackground()).getCreatedFromResId());
    }
}
