/*
 * Routes a CompoundButton's checked change, chosen by kind, either to one of three preference
 * types or to a GenLoginAuthActivity. For kinds 0 to 2, the new state is applied only if the
 * preference's change listener accepts it. The default kind updates the activity: it sets X's
 * enabled state, sets j0's background to a drawable named by t0 or to a fixed fallback name, and
 * rewrites j0's content description.
 */
package app.login;

import android.widget.CompoundButton;

import androidx.preference.CheckBoxPreference;
import androidx.preference.SwitchPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.cmic.gen.sdk.view.GenLoginAuthActivity;

import util.FileUtils;

public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final Object target;
    public final int kind;

    public CheckedChangeListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (this.kind) {
            case 0:
                // The preference takes the change only if its change listener accepts it.
                if (((CheckBoxPreference) this.target).callChangeListener(isChecked)) ((CheckBoxPreference) this.target).setChecked(isChecked);
                return;
            case 1:
                if (((SwitchPreference) this.target).callChangeListener(isChecked)) ((SwitchPreference) this.target).setChecked(isChecked);
                return;
            case 2:
                if (((SwitchPreferenceCompat) this.target).callChangeListener(isChecked)) ((SwitchPreferenceCompat) this.target).setChecked(isChecked);
                return;
            default:
                ((GenLoginAuthActivity) this.target).t0.getClass();
                String checkedDescription = "复选框 已勾选 ";
                if (isChecked) {
                    ((GenLoginAuthActivity) this.target).X.setEnabled(true);
                    // If the lookup of the drawable named by t0.J throws, the fixed name
                    // umcsdk_check_image is used instead.
                    try {
                        ((GenLoginAuthActivity) this.target).j0.setBackgroundResource(FileUtils.getResourceId((GenLoginAuthActivity) this.target, ((GenLoginAuthActivity) this.target).t0.J));
                    } catch (Exception e) {
                        ((GenLoginAuthActivity) this.target).j0.setBackgroundResource(FileUtils.getResourceId((GenLoginAuthActivity) this.target, "umcsdk_check_image"));
                    }
                    ((GenLoginAuthActivity) this.target).j0.setContentDescription(checkedDescription + ((GenLoginAuthActivity) this.target).s0);
                } else {
                    ((GenLoginAuthActivity) this.target).X.setEnabled(((GenLoginAuthActivity) this.target).m());
                    // The same fallback applies to t0.K, with umcsdk_uncheck_image as the fixed
                    // name.
                    try {
                        ((GenLoginAuthActivity) this.target).j0.setBackgroundResource(FileUtils.getResourceId((GenLoginAuthActivity) this.target, ((GenLoginAuthActivity) this.target).t0.K));
                    } catch (Exception e) {
                        ((GenLoginAuthActivity) this.target).j0.setBackgroundResource(FileUtils.getResourceId((GenLoginAuthActivity) this.target, "umcsdk_uncheck_image"));
                    }
                    ((GenLoginAuthActivity) this.target).j0.setContentDescription("复选框 请双击勾选 " + ((GenLoginAuthActivity) this.target).s0);
                }
                return;
        }
    }
}
