/*
 * Checks what starting the program sets up: the application object is App, it has configured the
 * client with a local API server, and the launcher activity then shows its status line and action
 * bar title.
 */
package com.yhkj.ixy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.syvonix.lib.applet.client.FinAppClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsApplicationThenLauncherScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        assertEquals("http://127.0.0.1:18080",
                FinAppClient.getFinAppConfig().getFinStoreConfigs().get(0).getApiServer());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = activity.findViewById(R.id.main_status);
        // The expected status is the main_status resource formatted with the argument 43, so both
        // the resource text and the value the activity fills in must match.
        assertEquals(activity.getString(R.string.main_status, 43), status.getText().toString());
        assertEquals("IXY", activity.getSupportActionBar().getTitle().toString());
    }
}
