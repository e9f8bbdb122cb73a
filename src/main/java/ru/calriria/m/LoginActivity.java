/*
 * Logs the user in with a key that is either typed or read from a QR code by ScanActivity.
 * attemptLogin sends the key to NetUtils.ENDPOINT_URL on an OkHttp background thread, and the
 * callbacks move back to the UI thread through runOnUiThread before touching views. Any answer
 * other than ServerAnswer.ERR_OUT saves the key as the user id and opens EventsActivity. onResume
 * skips the form when a user id is already stored. The httpCall field is shared with onPause so
 * that a pending request is cancelled when the screen is left.
 */
package ru.calriria.m;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import ru.calriria.m.utils.NetUtils;
import ru.calriria.m.utils.NetUtils.QueryParams;
import ru.calriria.m.utils.NetUtils.ServerAnswer;
import ru.calriria.m.utils.PrefUtils;

public class LoginActivity extends BaseActivity {

    public final static String SCREEN_ID = LoginActivity.class.getSimpleName();

    private EditText keyView;
    private View loginFormView;
    private View progressView;
    private TextView progressActionMsg;
    private Call httpCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        setScreen(SCREEN_ID);

        keyView = findViewById(R.id.password);
        keyView.setOnEditorActionListener((textView, id, keyEvent) -> {
            // IME_NULL covers the Enter key of a hardware keyboard, while IME_ACTION_DONE covers
            // the soft keyboard's Done key. Returning true consumes the action so the editor does
            // nothing more with it.
            if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                hideKeyBoard();
                String password = keyView.getText().toString();

                attemptLogin(password);
                return true;
            }
            return false;
        });

        Button signInButton = findViewById(R.id.sign_in);
        signInButton.setOnClickListener(view -> {
            hideKeyBoard();
            String password = keyView.getText().toString();
            attemptLogin(password);
        });

        Button scanAndLogin = findViewById(R.id.scan_and_sign_in);
        scanAndLogin.setOnClickListener(v -> startScanActivity());

        loginFormView = findViewById(R.id.login_form);
        progressView = findViewById(R.id.progress);
        progressActionMsg = findViewById(R.id.progress_action_msg);
    }

    private void hideKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(keyView.getWindowToken(), 0);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // cancel login request
        if (httpCall != null) httpCall.cancel();
    }

    @Override
    protected void onResume() {

        super.onResume();
        // A non-empty id means an earlier login succeeded. startEventsActivity then finishes this
        // activity, so the form is never shown.
        String userId = PrefUtils.getUserId(this);

        // auto login
        if (!userId.isEmpty()) startEventsActivity(userId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // login after qr code scan
        if (Activity.RESULT_OK == resultCode && data != null) {
            String password = data.getStringExtra(ScanActivity.QR_CODE_ARG);

            if (!password.isEmpty()) {
                keyView.setText(password);
                attemptLogin(password);
            }
        }
    }

    /**
     * Hides the form behind the progress view and sends the key as the USER_ID query parameter,
     * together with an EVENTS list request. The result is handled asynchronously in the Callback
     * below.
     */
    private void attemptLogin(final String password) {

        // reset errors
        keyView.setError(null);
        progressActionMsg.setText(R.string.do_login);

        showProgress(true, loginFormView, progressView);

        // build request URL
        OkHttpClient client = new OkHttpClient();

        HttpUrl.Builder urlBuilder = HttpUrl.parse(NetUtils.ENDPOINT_URL).newBuilder();
        urlBuilder.addQueryParameter(QueryParams.USER_ID, password);
        urlBuilder.addQueryParameter(QueryParams.EVENTS, QueryParams.EVENTS_LIST);
        String url = urlBuilder.build().toString();

        Request request = new Request.Builder().url(url).build();
        // Kept in a field so onPause can cancel it. OkHttp reports a cancelled call through
        // onFailure, which restores the form with the network error.
        httpCall = client.newCall(request);

        httpCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                call.cancel();
                runOnUiThread(() -> {
                    showProgress(false, loginFormView, progressView);
                    // Puts the key back in the field so the user can retry or correct it.
                    keyView.setText(password);
                    keyView.setError(getString(R.string.error_network_failure));
                    keyView.requestFocus();
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here, on OkHttp's thread: Android refuses network reads on the
                // UI thread.
                final String responseData;
                try {
                    ResponseBody body = response.body();
                    // A missing body leaves responseData null.
                    responseData = body != null? body.string() : null;
                } catch (IOException e) {
                    runOnUiThread(() -> {
                        showProgress(false, loginFormView, progressView);
                        showError(getString(R.string.download_fail_data_parse));
                    });
                    return;
                }

                runOnUiThread(() -> {
                    showProgress(false, loginFormView, progressView);

                    // equals is called on the constant, so a null responseData causes no
                    // exception. Only an exact ERR_OUT text counts as a rejection.
                    if (ServerAnswer.ERR_OUT.equals(responseData))
                        showError(getString(R.string.error_incorrect_password));
                    else {

                        // store credentials in preferences
                        PrefUtils.setUserId(getApplicationContext(), password);
                        // The key itself becomes the user id handed to EventsActivity.
                        startEventsActivity(password);
                    }
                });
            }

            // Touches views, so it is only called from inside runOnUiThread blocks.
            void showError(String errorMsg) {

                keyView.setError(errorMsg);
                keyView.requestFocus();
            }
        });
    }

    private void startEventsActivity(String userId) {
        Intent i = new Intent(this, EventsActivity.class);
        i.putExtra(EventsActivity.USER_ID_EXTRA, userId);
        startActivity(i);
        // Removes the login screen from the back stack, so Back from the events screen does not
        // return here.
        finish();
    }
}
