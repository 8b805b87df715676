/*
 * Checks that MainActivity asks for missing permissions at launch and closes when any of them is
 * refused. launchWithout grants the usual set, denies the given ones, starts the launcher screen
 * and checks the request it made. Each test then passes a result to onRequestPermissionsResult
 * itself, since nothing here answers the request.
 */
package com.cisco.jabber.guest.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;

import com.cisco.jabber.guest.MainActivity;
import com.cisco.jabber.guest.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    /**
     * The request order is fixed by the activity: tests deny these permissions in the other order,
     * yet the request must list CAMERA first.
     */
    private static final String[] MISSING = {Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE};

    private static MainActivity launchWithout(String... permissions) {
        Phone.prepare();
        Application app = RuntimeEnvironment.getApplication();
        // Denying after Phone.prepare overrides its grant for just these permissions.
        shadowOf(app).denyPermissions(permissions);
        MainActivity main = Phone.start(MainActivity.class, Phone.intent(null));
        PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // The request must use code 2; the tests reply with the same code.
        assertEquals(2, request.requestCode);
        assertArrayEquals(MISSING, request.requestedPermissions);
        return main;
    }

    @Test
    public void refusedPermissionClosesScreen() {
        MainActivity main = launchWithout(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA);
        // Only the camera is granted in the environment, to match the result passed below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A single denial in the result, here the phone state, is enough to close the screen.
        main.onRequestPermissionsResult(2, MISSING, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(main.isFinishing());
        Phone.settle();
    }

    @Test
    public void grantedPermissionsKeepScreen() {
        MainActivity main = launchWithout(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA);
        // The environment grants both permissions, so it agrees with the all-granted result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MISSING);
        main.onRequestPermissionsResult(2, MISSING, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertFalse(main.isFinishing());
        Phone.settle();
    }
}
