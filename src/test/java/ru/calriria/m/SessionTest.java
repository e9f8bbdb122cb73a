/*
 * Robolectric tests of keeping a signed-in session. One signs in with a key scanned from a QR code
 * once the camera is allowed. Another skips the form when a key is already saved, then logs out,
 * which clears the key and returns to the form.
 */
package ru.calriria.m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.calriria.m.Screens.await;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import ru.calriria.m.utils.PrefUtils;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Before
    public void setUp() {
        Screens.site();
    }

    @Test
    public void scannedKeySignsInAfterCameraPermission() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.scan_and_sign_in).performClick();
        // Confirms the dialog that appears before the camera permission is asked for.
        Screens.press(DialogInterface.BUTTON_POSITIVE);

        ShadowActivity.PermissionsRequest request = shadowOf(login).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // Robolectric answers no permission request itself, so the test grants the permission and
        // then delivers the result to the screen by hand.
        shadowOf(login.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        login.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        Intent scanIntent = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(ScanActivity.class.getName(), scanIntent.getComponent().getClassName());
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, scanIntent).setup().get();
        // Hands the scanner a decoded QR code carrying the seeded key, which finishes it with
        // RESULT_OK.
        scan.handleResult(new Result("demo-key", null, null, BarcodeFormat.QR_CODE));
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());

        // Feeds the scanner's result back as Android would; the screen then signs in with the key
        // and finishes.
        shadowOf(login).receiveResult(scanIntent, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
        await(login::isFinishing);
        assertEquals("demo-key", PrefUtils.getUserId(login));
        Screens.next(login, EventsActivity.class);
    }

    @Test
    public void storedKeySkipsFormAndLogoutClearsIt() {
        // Saving the key before the screen is created makes it forward to the events screen during
        // setup.
        PrefUtils.setUserId(Screens.context(), "demo-key");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(login.isFinishing());
        EventsActivity events = Screens.next(login, EventsActivity.class);
        assertEquals("demo-key", events.getIntent().getStringExtra(EventsActivity.USER_ID_EXTRA));

        shadowOf(events).clickMenuItem(R.id.action_logout);
        Screens.press(DialogInterface.BUTTON_POSITIVE);

        // Logout leaves the key empty, so the new sign-in screen stays open on its form.
        assertEquals("", PrefUtils.getUserId(events));
        assertTrue(events.isFinishing());
        LoginActivity again = Screens.next(events, LoginActivity.class);
        assertFalse(again.isFinishing());
    }
}
