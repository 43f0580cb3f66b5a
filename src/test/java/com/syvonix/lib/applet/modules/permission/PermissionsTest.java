/*
 * Calls askForPermissions on a resumed FragmentActivity and records in heard which callback fires.
 * A permission already held fires onGranted at once. An undecided permission waits until answer
 * feeds the user's choice back through onRequestPermissionsResult. A permission the app does not
 * declare fires onDisallowByApplet without asking.
 */
package com.syvonix.lib.applet.modules.permission;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {

    private FragmentActivity activity;
    /**
     * Ordered record of callback names, so a test can check both which callback fired and that no
     * other one did.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    private void ask(String permission) {
        // The builder collects the three callbacks, and go starts the check. Each lambda returns
        // Unit to satisfy Kotlin's function type.
        PermissionsKt.askForPermissions(activity, permission)
                .onGranted(() -> { heard.add("granted"); return kotlin.Unit.INSTANCE; })
                .onDenied(p -> { heard.add("denied " + String.join(",", p)); return kotlin.Unit.INSTANCE; })
                .onDisallowByApplet(() -> { heard.add("disallowed"); return kotlin.Unit.INSTANCE; })
                .go();
    }

    /** The user's answer, as the system would deliver it to the activity. */
    private void answer(int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // One result per requested permission, all set to the same value, stands for a single user
        // answer to the whole request.
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, result);
        // The request code is taken from the recorded request, so the callback matches the request
        // the permission code made.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    @Test
    public void heldPermissionIsGrantedAtOnce() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        ask(Manifest.permission.INTERNET);
        assertEquals(List.of("granted"), heard);
    }

    @Test
    public void userAnswerDecidesGrantedOrDenied() {
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.INTERNET);
        ask(Manifest.permission.INTERNET);
        // Nothing is heard until the user answers.
        assertEquals(0, heard.size());
        answer(PackageManager.PERMISSION_DENIED);
        assertEquals(List.of("denied android.permission.INTERNET"), heard);

        // A new screen, as the system takes one request per activity until it answers.
        heard.clear();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ask(Manifest.permission.INTERNET);
        // The grant is applied before the answer, so the app's permission state agrees with the
        // granted result it then receives.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        answer(PackageManager.PERMISSION_GRANTED);
        assertEquals(List.of("granted"), heard);
    }

    @Test
    public void permissionTheAppDoesNotDeclareIsDisallowed() {
        // READ_CONTACTS is not declared by the app under test, unlike INTERNET above.
        ask(Manifest.permission.READ_CONTACTS);
        assertEquals(List.of("disallowed"), heard);
    }
}
