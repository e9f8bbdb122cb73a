/*
 * Shows the events for the user id in the launching intent and fetches them from the server on
 * every resume. loadData shows progress, builds a GET request with the user id and events-list
 * query parameters, and enqueues it. OkHttp calls back on a background thread, so showData and
 * showRetry post their UI work with runOnUiThread. A non-empty parsed list is saved to
 * EventStorageImpl with the update time; otherwise saved events are shown with a snackbar, or a
 * retry dialog appears when none are stored. Tapping an event reuses the launching intent to open
 * TicketsActivity, and onPause cancels the request and dismisses the snackbar.
 */
package ru.calriria.m;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import ru.calriria.m.checker.Checker;
import ru.calriria.m.model.Event;
import ru.calriria.m.storage.EventStorage;
import ru.calriria.m.storage.EventStorageImpl;
import ru.calriria.m.storage.EventsParser;
import ru.calriria.m.utils.NetUtils;
import ru.calriria.m.utils.NetUtils.QueryParams;
import ru.calriria.m.utils.NetUtils.ServerAnswer;
import ru.calriria.m.utils.PrefUtils;

public class EventsActivity extends BaseActivity {

    /**
     * Saved with setScreen once data is shown, so other screens can check it with isFromScreen.
     */
    public static final String SCREEN_ID = EventsActivity.class.getSimpleName();

    /**
     * The value under this key is sent as the user id query parameter and also selects and tags
     * events in local storage.
     */
    public static final String USER_ID_EXTRA = "user_id";
    private ListView eventsList;

    /**
     * Only the latest request is kept; each loadData call replaces it, so onPause cancels just
     * that one.
     */
    private Call httpCall;
    private View progressView;
    private TextView progressActionMsg;
    private TextView dataUpdateErr;
    /**
     * The callbacks create it and showData shows it, so it carries the outcome of a load to the UI
     * thread.
     */
    private Snackbar snackBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_events);
        eventsList = findViewById(R.id.list);
        progressView = findViewById(R.id.progress);
        progressActionMsg = findViewById(R.id.progress_action_msg);
        dataUpdateErr = findViewById(R.id.data_update_error_text);
        // Set once here; it becomes visible only when showRetry hides progress with this view as
        // the main view.
        dataUpdateErr.setText(R.string.events_update_failure);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Scan mode is reset to ENTRY every time this screen comes to the front.
        PrefUtils.setScanMode(getApplicationContext(), Checker.ScanMode.ENTRY);
        loadData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resetSnackBar();

        // cancel events request; onResume loads the list again
        if (httpCall != null) httpCall.cancel();
    }

    /**
     * Dismisses and forgets the snackbar so a message from an earlier load cannot be shown again.
     */
    private void resetSnackBar() {
        if (snackBar != null) {
            snackBar.dismiss();
            snackBar = null;
        }
    }

    private void loadData() {
        // Cleared first because a new request is about to produce its own snackbar or error.
        resetSnackBar();
        dataUpdateErr.setVisibility(View.GONE);
        progressActionMsg.setText(R.string.start_events_update);
        showProgress(true, eventsList, progressView);

        // A new client is built for every load.
        OkHttpClient client = new OkHttpClient();
        // The builder adds the parameters to the base endpoint URL, so user id EVENTS_LIST gives a
        // query holding both values.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(NetUtils.ENDPOINT_URL).newBuilder();
        urlBuilder.addQueryParameter(QueryParams.USER_ID, getUserIdExtra());
        urlBuilder.addQueryParameter(QueryParams.EVENTS, QueryParams.EVENTS_LIST);
        String url = urlBuilder.build().toString();
        Request request = new Request.Builder().url(url).build();

        httpCall = client.newCall(request);
        httpCall.enqueue(new Callback() {

            // The Try again button calls loadData, which starts the whole request again. Progress
            // is hidden with dataUpdateErr as the main view, so the error text replaces the list.
            private void showRetry(String errorMsg, String msgBody) {
                runOnUiThread(() -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(EventsActivity.this);
                    builder.setTitle(errorMsg);
                    builder.setMessage(msgBody);
                    builder.setPositiveButton(R.string.try_again, (dialog, which) -> loadData());
                    builder.setNegativeButton(R.string.OK, null);
                    builder.show();
                    showProgress(false, dataUpdateErr, progressView);
                });
            }

            private void showRetry(String msgBody) {
                showRetry(getResources().getString(R.string.events_update_failure), msgBody);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // A request cancelled by onPause shows nothing.
                if (call.isCanceled()) return;
                call.cancel();
                showLocalOrRetry(getResources().getString(R.string.download_fail_internet));
            }

            // Runs on the callback thread and reads storage there. With saved events, a stored
            // update-time string gives an indefinite warning snackbar with OK. Without that
            // string, a long info snackbar appears, prefixed with no_internet only when errorMsg
            // is the download_fail_internet text from onFailure. Example: no network and no saved
            // events leads to a retry dialog titled events_update_failure with the
            // download_fail_internet message.
            private void showLocalOrRetry(String errorMsg) {
                List<Event> data = loadLocal();
                if (data.size() > 0) {
                    String updateMsg = PrefUtils.getEventsUpdateTimeStr(getApplicationContext());
                    if (!TextUtils.isEmpty(updateMsg)) {
                        snackBar = Snackbar.make(eventsList, updateMsg, Snackbar.LENGTH_INDEFINITE);
                        snackBar.getView().setBackgroundColor(getResources().getColor(R.color.snackbar_warn));
                        snackBar.setAction(R.string.OK, v -> snackBar.dismiss()).setActionTextColor(Color.WHITE);
                    } else {
                        String msg = getResources().getString(R.string.using_saved_list);
                        if (getResources().getString(R.string.download_fail_internet).equals(errorMsg)) {
                            msg = getResources().getString(R.string.no_internet) + msg;
                        }
                        snackBar = Snackbar.make(eventsList, msg, Snackbar.LENGTH_LONG);
                        View view = snackBar.getView();
                        view.setBackgroundColor(getResources().getColor(R.color.snackbar_info));
                        TextView text = view.findViewById(R.id.snackbar_text);
                        text.setTextColor(getResources().getColor(R.color.snackbar_warn));
                    }
                    showData(data);
                } else {
                    showRetry(errorMsg);
                }
            }

            // A new storage instance is made for each call; it returns only the events of the
            // current user id.
            private List<Event> loadLocal() {
                EventStorage storage = new EventStorageImpl(EventsActivity.this);
                return storage.getEvents(getUserIdExtra());
            }

            // The body is read as a string. A missing body or the ERR_OUT answer falls through to
            // the incorrect-password message. A parsed list that is empty uses empty_events_data,
            // and the return skips the password fallback once a parse result is handled.
            @Override
            public void onResponse(Call call, Response response) {
                try {
                    ResponseBody body = response.body();
                    if (body != null) {
                        String responseString = body.string();
                        if (!ServerAnswer.ERR_OUT.equals(responseString)) {
                            List<Event> remote = new EventsParser(getUserIdExtra()).parse(responseString);
                            if (remote.size() > 0) {
                                new EventStorageImpl(EventsActivity.this).putEvents(remote);
                                // This timestamp is the source of the update-time text that
                                // showLocalOrRetry later shows with saved data.
                                PrefUtils.setEventsUpdateTime(EventsActivity.this, System.currentTimeMillis());
                                snackBar = Snackbar.make(eventsList, R.string.events_update_success, Snackbar.LENGTH_SHORT);
                                snackBar.getView().setBackgroundColor(getResources().getColor(R.color.snackbar_ok));
                                showData(remote);
                            } else {
                                showLocalOrRetry(getResources().getString(R.string.empty_events_data));
                            }
                            return;
                        }
                    }
                    showLocalOrRetry(getString(R.string.error_incorrect_password));
                } catch (IOException e) {
                    // An IOException after onPause cancelled the call is ignored, just as in
                    // onFailure.
                    if (!call.isCanceled()) showLocalOrRetry(getString(R.string.download_fail_data_parse));
                }
            }
        });

    }

    /**
     * Called from the network thread, so the list work runs on the UI thread while setScreen runs
     * on the calling thread. The adapter is rebuilt on every call, and any pending snackbar is
     * shown after progress is hidden.
     */
    void showData(List<Event> data) {
        runOnUiThread(() -> {
            EventsAdapter adapter = new EventsAdapter(EventsActivity.this, data);
            eventsList.setAdapter(adapter);
            eventsList.setOnItemClickListener((adapterView, view, i, l) -> {
                // The launching intent is reused, so the user id extra reaches TicketsActivity
                // along with the event id; setClass then points it at that activity.
                Intent intent = getIntent();
                Event event = adapter.getItem(i);
                if (event != null) {
                    intent.putExtra(TicketsActivity.EVENT_ID_EXTRA, event.getId());
                }
                intent.setClass(EventsActivity.this, TicketsActivity.class);
                startActivity(intent);
            });
            showProgress(false, eventsList, progressView);
            if (snackBar != null) {
                snackBar.show();
            }
        });
        setScreen(SCREEN_ID);
    }

    /**
     * Returns null when the activity was started without this extra.
     */
    private String getUserIdExtra() {
        return getIntent().getStringExtra(USER_ID_EXTRA);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_events, menu);
        return true;
    }

    /**
     * Refresh runs the same load as onResume; logout and about use the BaseActivity dialogs.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_refresh_events_list) {
            loadData();
            return true;
        } else if (id == R.id.action_logout) {
            logout();
            return true;
        } else if (id == R.id.action_about) {
            showAboutDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Passes resource id 0 because getView inflates event_layout itself rather than relying on
     * ArrayAdapter's default view.
     */
    static class EventsAdapter extends ArrayAdapter<Event> {

        EventsAdapter(Context context, List<Event> items) {
            super(context, 0, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as it is; only the title is rebound.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.event_layout, parent, false);
            }

            TextView eventTitle = convertView.findViewById(R.id.eventTitle);

            Event event = getItem(position);
            // getItem must not return null here, because getTitle is called on the result
            // directly.
            eventTitle.setText(event.getTitle());

            return convertView;
        }
    }
}
