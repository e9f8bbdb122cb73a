/*
 * Base activity that starts the scan screen once camera permission is held, asks to confirm
 * logout, shows an about dialog, stores the current screen id in preferences and swaps a content
 * view with a progress view. startScanActivity(Fragment) stores a weak reference to the fragment
 * and then follows the same path as the no-argument form. On API 23 and above, a missing
 * permission leads to a dialog, then a permission request, and onRequestPermissionsResult
 * continues into startScanActivityImpl. onCreate saves the requested orientation, and
 * showProgress(false, ...) restores that value, so subclasses must call super.onCreate.
 */
package ru.calriria.m;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

import ru.calriria.m.utils.PrefUtils;

public class BaseActivity extends AppCompatActivity {

    private static final String TAG = "tickets.example";
    private static final String CAMERA_PERMISSION = "android.permission.CAMERA";
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 2;
    /**
     * Held weakly, so this field does not keep a fragment in memory after it is destroyed; the
     * reference is never cleared.
     */
    private WeakReference<Fragment> callerFragmentRef;
    /**
     * Orientation requested when the activity was created, restored when progress is hidden.
     */
    private int screenOrientation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenOrientation = getRequestedOrientation();
    }

    /**
     * Because the reference stays set, a later call to the no-argument form still routes the
     * result to this fragment while it remains added.
     */
    protected void startScanActivity(Fragment callerFragment) {
        this.callerFragmentRef = new WeakReference<>(callerFragment);
        startScanActivity();
    }

    protected void startScanActivity() {
        // Runtime permission checks exist only from API 23; on older versions the scan starts
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(CAMERA_PERMISSION) == PackageManager.PERMISSION_GRANTED) {
                startScanActivityImpl();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Not cancelable, so the user can leave the dialog only with OK, which always
                // sends the permission request.
                builder.setCancelable(false);
                builder.setTitle(R.string.camera_permission_request_title);
                builder.setMessage(R.string.camera_permission_request_msg);
                builder.setPositiveButton(getString(R.string.OK),
                        (dialog, which) -> requestPermissions(new String[]{CAMERA_PERMISSION}, CAMERA_PERMISSION_REQUEST_CODE));
                builder.show();
            }
        } else {
            startScanActivityImpl();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            // Only one permission is requested, so exactly one granted result is expected; a
            // denial or an empty result array does nothing and no scan starts.
            if ((grantResults.length == 1) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                startScanActivityImpl();
            }
        }
        // Always forwarded, including for the camera request code, so the superclass's own result
        // handling still runs.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void startScanActivityImpl() {
        Intent i = new Intent(this, ScanActivity.class);
        // The same request code is used whether the activity or the fragment starts the scan.
        // A caller fragment that is gone or no longer added leaves the scan to the activity.
        Fragment callerFragment = callerFragmentRef == null ? null : callerFragmentRef.get();
        if (callerFragment == null || !callerFragment.isAdded()) {
            startActivityForResult(i, ScanActivity.REQUEST_CODE);
        } else {
            callerFragment.startActivityForResult(i, ScanActivity.REQUEST_CODE);
        }
    }

    /**
     * Nothing changes until OK is pressed; Cancel just closes the dialog.
     */
    protected void logout() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_logout_title)
                .setMessage(R.string.dialog_logout_msg)
                .setPositiveButton(R.string.OK, (dialog, which) -> {
                    PrefUtils.removeUserId(getApplicationContext());
                    Intent i = new Intent(BaseActivity.this, LoginActivity.class);
                    startActivity(i);
                    finish();
                    // Overwrites the stored screen id, so isFromScreen no longer matches the
                    // screen that was just left.
                    setScreen("");
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    protected void showAboutDialog() {
        String appName = getString(R.string.app_name);
        WebView wv = new WebView(this);
        // The icon comes from the app's own resources through an android_res file URL; the version
        // text is the version_fmt string filled with getVersionName().
        String aboutHtml = "<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" /><img src=\"file:///android_res/mipmap/ic_launcher.png\" alt=\"" + appName + "\"/><h1>" + appName + "</h1><p>" + String.format(getString(R.string.version_fmt), getVersionName()) + "</p>";
        wv.loadDataWithBaseURL("file:///android_res/drawable/", aboutHtml, "text/html", "utf-8", null);
        new AlertDialog.Builder(this)
            .setView(wv)
            .setCancelable(true)
            .setPositiveButton(R.string.OK, (dialog, which) -> dialog.dismiss())
            .show();
    }

    /**
     * Returns "?" when there is no PackageManager or the own package cannot be found; both cases
     * only log a warning.
     */
    private String getVersionName() {
        String versionName = "?";
        try {
            PackageManager manager = getPackageManager();
            if (manager != null) {
                PackageInfo pi = manager.getPackageInfo(getPackageName(), 0);
                versionName = pi.versionName;
            } else {
                Log.w(TAG, "Package name not found, PackageManager unavailable");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Package name not found", e);
        }
        return versionName;
    }

    protected void setScreen(String screenId) {
        PrefUtils.setScreenId(getApplicationContext(), screenId);
    }

    /**
     * The argument must not be null because equals is called on it; a stored id that is missing or
     * different gives false.
     */
    protected boolean isFromScreen(String screenId) {
        return screenId.equals(PrefUtils.getScreenId(getApplicationContext()));
    }

    /**
     * Each view gets its final visibility at once and again when its fade ends. Setting a listener
     * on a view's animator replaces the one from any earlier call. EventsActivity also passes its
     * error text as mainView, so hiding progress can reveal that text instead of the list.
     */
    protected void showProgress(final boolean show, final View mainView, final View progressView) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        mainView.setVisibility(show ? View.GONE : View.VISIBLE);
        mainView.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mainView.setVisibility(show ? View.GONE : View.VISIBLE);
                    }
                });
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        progressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
        // While loading, the orientation is locked, so the screen is not recreated mid-request;
        // afterwards the orientation saved in onCreate is restored.
        if (show) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } else {
            setRequestedOrientation(screenOrientation);
        }
    }
}
