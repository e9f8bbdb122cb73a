/*
 * Checks that whatever activity the manifest marks as launcher opens on the sign-in form, with a
 * key field and a sign-in button.
 */
package ru.calriria.m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherActivityShowsSignInForm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher class is read from the package's launch intent rather than named, so the
        // test follows the manifest; a null intent means none is declared.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launch);
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);

        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_form).getVisibility());
        assertNotNull(activity.findViewById(R.id.password));
        assertNotNull(activity.findViewById(R.id.sign_in));
    }
}
