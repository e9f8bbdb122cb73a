/*
 * Shows the tickets of one event, whose id comes from an intent extra, in a two-tab pager and
 * keeps a local ticket store in step with the server. On resume, arriving from the events screen
 * forces a download with rewrite; otherwise the stored list is redrawn. Downloads report to
 * `listener`. On success it passes the list to `successListener`, which compares it with the
 * stored tickets and saves the changes through DataUpdateTask. On failure it falls back to
 * ShowLocalOrLoadTask. While resumed, a background thread starts a QuietUploadTask every five
 * seconds, and each upload that finds a connection also starts a quiet download whose changes are
 * saved without progress UI.
 */
package ru.calriria.m;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

import ru.calriria.m.checker.Checker;
import ru.calriria.m.downloader.DifferenceFinder;
import ru.calriria.m.downloader.DifferenceFinderImpl;
import ru.calriria.m.downloader.Downloader;
import ru.calriria.m.downloader.DownloaderImpl;
import ru.calriria.m.downloader.ListenerStub;
import ru.calriria.m.model.Ticket;
import ru.calriria.m.storage.LocalStorage;
import ru.calriria.m.storage.TicketStorage;
import ru.calriria.m.storage.TicketsParserImpl;
import ru.calriria.m.uploader.Uploader;
import ru.calriria.m.uploader.UploaderImpl;
import ru.calriria.m.utils.NetUtils.QueryParams;
import ru.calriria.m.utils.OnTabSelectedListenerStub;
import ru.calriria.m.utils.PrefUtils;
import ru.calriria.m.utils.UiUtils;

public class TicketsActivity extends BaseActivity {

    /**
     * Class simple name, recorded as the current screen through setScreen each time showData runs.
     */
    public static final String SCREEN_ID = TicketsActivity.class.getSimpleName();
    /**
     * Intent extra key read by getEventId; when the extra is missing the event id is 0.
     */
    public static final String EVENT_ID_EXTRA = "event_id";
    /**
     * Handed to DifferenceFinderImpl by successListener and then cleared, so it affects one
     * download only. It is set by onResume from the events screen, by the retry button, and by the
     * refresh dialog.
     */
    private boolean shouldRewrite;
    /**
     * True after a failed download that found no stored tickets. onCreateOptionsMenu then drops
     * the upload and total exit items, and the next successful download clears it.
     */
    private boolean noTicketListFound;
    private ViewGroup rootView;
    private View mainView;
    private View progressView;
    private TextView progressActionMsg;
    private TextView dataUpdateErr;
    /**
     * Last snackbar made by the total exit or upload tasks. showData shows it again and onPause
     * dismisses and forgets it.
     */
    private Snackbar snackBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tickets);

        rootView = findViewById(R.id.activity_tickets);
        mainView = findViewById(R.id.main_panel);
        progressView = findViewById(R.id.progress);
        progressActionMsg = findViewById(R.id.progress_action_msg);
        dataUpdateErr = findViewById(R.id.data_update_error_text);
        // The error text is set once here; only ShowLocalOrLoadTask makes it visible, when the
        // download failed and nothing is stored.
        dataUpdateErr.setText(R.string.tickets_update_failure);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null, so the up arrow is enabled only when a bar exists.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Arriving from the events screen fetches the list with rewrite on. Returning from
        // anywhere else only redraws the stored data.
        if (isFromScreen(EventsActivity.SCREEN_ID)) {
            shouldRewrite = true;
            loadRemote();
        } else {
            showData();
        }

        // The flag must be reset before the new thread starts, because onPause left it false and
        // the loop tests it first, so the thread would exit at once. Each resume starts a fresh
        // thread.
        isUpload = true;
        uploadThread = new Thread(quietUpload);
        uploadThread.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // isUpload is cleared before the interrupt, so the loop sees false whether it wakes from
        // the interrupt or from a finished sleep.
        resetSnackBar();
        isUpload = false;
        // Wakes the loop from its sleep, so it ends now and not after a quick resume.
        uploadThread.interrupt();
    }

    private void resetSnackBar() {
        if (snackBar != null) {
            snackBar.dismiss();
            snackBar = null;
        }
    }

    /**
     * Hides the error text, shows progress and asks the server for this event's tickets with the
     * stored user id. The response is parsed with the event id, and the outcome goes to
     * `listener`.
     */
    private void loadRemote() {
        dataUpdateErr.setVisibility(View.GONE);
        progressActionMsg.setText(R.string.start_tickets_update);
        showProgress(true, mainView, progressView);

        Downloader<Ticket> downloader = new DownloaderImpl<>();
        downloader.download(listener, response -> new TicketsParserImpl(getEventId()).parse(response),
                Pair.create(QueryParams.USER_ID, PrefUtils.getUserId(getApplicationContext())),
                Pair.create(QueryParams.EVENT, String.valueOf(getEventId())),
                Pair.create(QueryParams.INFO, QueryParams.INFO_SHOW_TICKETS)
        );
    }

    /**
     * Same query as loadRemote but with no progress UI. The outcome goes to quietSuccessListener,
     * which ignores failures.
     */
    private void quietLoadRemote() {
        Downloader<Ticket> downloader = new DownloaderImpl<>();
        downloader.download(quietSuccessListener, response -> new TicketsParserImpl(getEventId()).parse(response),
                Pair.create(QueryParams.USER_ID, PrefUtils.getUserId(getApplicationContext())),
                Pair.create(QueryParams.EVENT, String.valueOf(getEventId())),
                Pair.create(QueryParams.INFO, QueryParams.INFO_SHOW_TICKETS)
        );
    }

    /**
     * Reads on the calling thread. It is used from task backgrounds and from download callbacks,
     * so not only from the UI thread.
     */
    List<Ticket> loadLocal() {
        TicketStorage db = new LocalStorage(this);
        return db.getTickets(getEventId());
    }

    void showData() {
        // Posted to the UI thread because it is called from download callbacks and task callbacks
        // as well as from the UI.
        runOnUiThread(() -> {
            notifyDataSetChange();
            dataUpdateErr.setVisibility(View.GONE);
            showProgress(false, mainView, progressView);
            if (snackBar != null) {
                snackBar.show();
            }
            final TabLayout tabLayout = findViewById(R.id.tabLayout);

            // Tabs are rebuilt on every call; clearing them first keeps repeated calls from piling
            // up duplicate tabs.
            tabLayout.removeAllTabs();

            tabLayout.addTab(tabLayout.newTab().setText(R.string.scanTicketTitle));
            tabLayout.addTab(tabLayout.newTab().setText(R.string.listAllTitle));
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

            final ViewPager viewPager = findViewById(R.id.pager);

            FragmentManager fm = getSupportFragmentManager();
            setScreen(SCREEN_ID);

            // The adapter and both listeners are attached only on the first call. Later calls stop
            // here after refreshing the fragments, so listeners are never added twice.
            if (viewPager.getAdapter() != null) {
                return;
            }

            // The two tabs just added make tab count 2, which becomes the pager's page count.
            PagerAdapter adapter = new TicketsPagerAdapter
                    (fm, tabLayout.getTabCount());
            viewPager.setAdapter(adapter);

            // The page listener moves the tab indicator when the user swipes, and the tab listener
            // below moves the page when a tab is tapped.
            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
            tabLayout.addOnTabSelectedListener(new OnTabSelectedListenerStub() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    viewPager.setCurrentItem(tab.getPosition());
                }
            });
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_tickets, menu);

        // Without a ticket list there is nothing to upload or to exit, so those two items are
        // removed from the freshly inflated menu.
        if (noTicketListFound) {
            menu.removeItem(R.id.action_upload_entry_info);
            menu.removeItem(R.id.action_total_exit);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_total_exit) {

            new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_total_exit_title)
                    .setMessage(R.string.dialog_total_exit_msg)
                    .setPositiveButton(R.string.OK, (dialog, which) -> new TotalExitTask().execute())
                    .setNegativeButton(R.string.cancel, null).show();
            return true;
        } else if (id == R.id.action_upload_entry_info) {

            new AlertDialog.Builder(this)
                    .setTitle(R.string.upload_entry_info)
                    .setMessage(R.string.dialog_upload_entry_info_msg)
                    .setPositiveButton(R.string.OK, (dialog, which) -> new UploadTask().execute())
                    .setNegativeButton(R.string.cancel, null).show();
            return true;
        } else if (id == R.id.action_refresh_tickets_list) {
            // The first callback starts a download. The second records in shouldRewrite whether
            // the choice at index 1 was picked, and a later download reads that value.
            UiUtils.showUpdateTicketsDialog(this, (dialog, which) -> loadRemote(), (dialog, which) -> shouldRewrite = which == 1);

            return true;
        } else if (id == R.id.action_logout) {
            logout();
            return true;
        } else if (id == R.id.action_about) {
            showAboutDialog();
            return true;
        } else if (id == android.R.id.home) {
            // The home arrow closes this screen instead of navigating up.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void notifyDataSetChange() {
        // Each attached fragment of either tab type is told to reload; fragments of any other type
        // are skipped.
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof ScanTicketFragment) {
                ((ScanTicketFragment) f).notifyDataSetChange();
            } else if (f instanceof TicketsListFragment) {
                ((TicketsListFragment) f).notifyDataSetChange();
            }
        }
    }

    /**
     * Quiet download result. Failures are dropped; on success the difference is computed with
     * rewrite off and saved with neither progress nor a category reset, so only the fragments
     * refresh.
     */
    private final Downloader.Listener<Ticket> quietSuccessListener = (aResult, data) -> {
        if (aResult == Downloader.Result.SUCCESS) {
            Pair<DifferenceFinder.Result, List<Ticket>> result = new DifferenceFinderImpl(false).find(data, loadLocal());
            new DataUpdateTask(false, false).execute(result.second);
        }
    };

    private final Downloader.Listener<Ticket> successListener = new Downloader.Listener<Ticket>() {
        @Override
        public void onFinish(Downloader.Result aResult, List<Ticket> data) {
            // Runs on the download callback thread and reads the stored tickets there.
            DifferenceFinderImpl differenceFinder = new DifferenceFinderImpl(shouldRewrite);
            Pair<DifferenceFinder.Result, List<Ticket>> result = differenceFinder.find(data, loadLocal());
            // shouldRewrite is cleared right after use, so a later quiet or manual download does
            // not rewrite unless asked again.
            if (shouldRewrite) {
                shouldRewrite = false;
            }
            // A null kind is treated as impossible; switching on a null enum would throw anyway.
            if (result.first == null) {
                throw new AssertionError();
            }
            switch (result.first) {
                // The first filling of an empty list is saved at once and also initialises the
                // allowed categories. Additions or removals on an existing list wait for the
                // user's OK, and cancel only hides progress. NOT_FOUND shows a warning and keeps
                // the stored data.
                case FIRST_ADDITION:
                    new DataUpdateTask(true).execute(result.second);
                    break;
                case ADDITION:
                case REMOVAL:
                case ADDITION_REMOVAL:
                    UiUtils.showDialog(TicketsActivity.this,
                            result.first.getTitle(getApplicationContext()), result.first.getSubtitle(getApplicationContext()),
                            R.string.OK, (dialog, which) -> new DataUpdateTask(false).execute(result.second), R.string.cancel, (dialog, which) -> removeProgress());
                    break;
                case NOT_FOUND:
                    UiUtils.showWarnSnack(TicketsActivity.this, rootView, result.first.getSubtitle(TicketsActivity.this));
                    removeProgress();
                    break;
                default:
            }
        }

        // Posted to the UI thread because it is reached from dialog callbacks and from the
        // download thread.
        private void removeProgress() {
            runOnUiThread(() -> showProgress(false, mainView, progressView));
        }
    };

    /**
     * Front listener for loadRemote; on success it hands the same result and data on to
     * successListener through delegate.
     */
    private final ListenerStub<Ticket> listener = new ListenerStub<Ticket>(successListener) {
        @Override
        public void onFinish(Downloader.Result result, List<Ticket> data) {
            if (result == Downloader.Result.SUCCESS) {
                // A successful download means a list exists again, so the flag that trimmed the
                // menu is cleared.
                noTicketListFound = false;
                // Rebuilds the menu, which a failure before may have left without upload and total exit.
                runOnUiThread(TicketsActivity.this::supportInvalidateOptionsMenu);
                delegate.onFinish(result, data);
            } else {
                // Called on OkHttp's thread; the task starts on the UI thread, as its
                // onPreExecute touches views.
                runOnUiThread(() -> new ShowLocalOrLoadTask(result).execute());
            }
        }
    };

    /**
     * Volatile because the UI thread writes it in onResume and onPause while the upload thread
     * reads it.
     */
    private volatile boolean isUpload = true;
    /**
     * Replaced with a new thread on each onResume and interrupted on each onPause.
     */
    private Thread uploadThread;
    // Uploads entry info in the background every 5 seconds while the screen is resumed
    private final Runnable quietUpload = () -> {
        try {
            while (isUpload) {
                // The sleep comes first, so the first quiet upload starts five seconds after
                // resume. An interrupt during the sleep throws and ends the loop.
                Thread.sleep(5000);
                // Checked again after waking, so a pause that came during the sleep starts no
                // upload.
                if (isUpload) {
                    // The task is started from the UI thread, since its onPostExecute touches
                    // views and its completion must run there.
                    runOnUiThread(() -> new QuietUploadTask().execute());
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    };

    /**
     * Falls back to 0L when the intent carries no event id.
     */
    public long getEventId() {
        return getIntent().getLongExtra(EVENT_ID_EXTRA, 0L);
    }

    private static class TicketsPagerAdapter extends FragmentPagerAdapter {
        final int numTabs;

        TicketsPagerAdapter(FragmentManager fm, int numTabs) {
            // With this behavior only the visible page is moved to the resumed state; the other
            // page stays merely started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            this.numTabs = numTabs;
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is the scan tab and 1 the full list. Any other position also gets a scan
            // fragment.
            switch (position) {
                case 0:
                    return new ScanTicketFragment();
                case 1:
                    return new TicketsListFragment();
                default:
                    return new ScanTicketFragment();
            }
        }

        @Override
        public int getCount() {
            return numTabs;
        }
    }

    /**
     * Saves a ticket list and stamps the event's update time. With refreshAllowedCategories it
     * also resets the allowed categories from that list.
     */
    private class DataUpdateTask extends AsyncTask<List<Ticket>, Void, Void> {
        private final boolean refreshAllowedCategories;
        private final boolean showProgress;

        /**
         * The one-argument form always shows progress. The quiet path uses the two-argument form
         * with progress off.
         */
        DataUpdateTask(boolean refreshAllowedCategories) {
            this.refreshAllowedCategories = refreshAllowedCategories;
            this.showProgress = true;
        }

        DataUpdateTask(boolean refreshAllowedCategories, boolean showProgress) {
            this.refreshAllowedCategories = refreshAllowedCategories;
            this.showProgress = showProgress;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (showProgress) {
                // Posted because execute may be called from the download callback thread, for
                // example in the FIRST_ADDITION case of successListener.
                runOnUiThread(() -> {
                    progressActionMsg.setText(R.string.do_save_tickets);
                    showProgress(true, mainView, progressView);
                });
            }
        }

        @Override
        protected Void doInBackground(List<Ticket>... lists) {
            TicketStorage db = new LocalStorage(TicketsActivity.this);
            // Only the first list passed to execute is used.
            db.putTickets(lists[0]);
            PrefUtils.setTicketsUpdateTime(TicketsActivity.this, getEventId(), System.currentTimeMillis());
            if (refreshAllowedCategories)
                PrefUtils.initTicketsCategories(TicketsActivity.this, lists[0]);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // With progress on, a success snackbar and a full redraw follow. The quiet path only
            // asks the fragments to reload.
            if (showProgress) {
                UiUtils.showOkSnack(TicketsActivity.this, rootView, R.string.tickets_update_success);
                showData();
            } else {
                notifyDataSetChange();
            }
        }
    }

    /**
     * Runs after a failed download. It checks whether stored tickets exist and either shows them
     * with a warning or offers a retry.
     */
    private class ShowLocalOrLoadTask extends AsyncTask<Void, Void, Boolean> {
        private final Downloader.Result result;

        ShowLocalOrLoadTask(Downloader.Result result) {
            this.result = result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dataUpdateErr.setVisibility(View.GONE);
            progressActionMsg.setText(R.string.do_check_saved_tickets);
            showProgress(true, mainView, progressView);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            final List<Ticket> local = loadLocal();
            // An empty store gives false. A non-empty one also initialises the allowed categories
            // from the stored tickets.
            boolean result = local.size() > 0;
            if (result)
                PrefUtils.initTicketsCategories(TicketsActivity.this, local);

            return result;
        }

        @Override
        protected void onPostExecute(Boolean hasLocal) {
            super.onPostExecute(hasLocal);
            if (hasLocal) {

                // When an update time string is stored, the warning shows how old the data is;
                // otherwise a generic "using saved list" warning appears.
                String updateMsg = PrefUtils.getTicketsUpdateTimeStr(TicketsActivity.this, getEventId());
                if (!TextUtils.isEmpty(updateMsg)) {
                    UiUtils.showOutdatedDataWarnSnack(TicketsActivity.this, rootView, updateMsg);
                } else {
                    UiUtils.showWarnSnack(TicketsActivity.this, rootView, getResources().getText(R.string.using_saved_list));
                }
                showData();
            } else {
                // The dialog body is the failed download's own message. Retry downloads again with
                // rewrite on, and cancel clears rewrite and hides progress.
                String msg = getResources().getString(result.msgResId);
                UiUtils.showDialog(TicketsActivity.this,
                        getResources().getString(R.string.tickets_update_failure),
                        msg,
                        R.string.try_again,
                        (dialog, which) -> {
                            shouldRewrite = true;
                            loadRemote();
                        },
                        R.string.cancel,
                        (dialog, which) -> {
                            shouldRewrite = false;
                            showProgress(false, mainView, progressView);
                        });
                noTicketListFound = true;
                // Shows the error text in place of the main panel, then rebuilds the menu so the
                // removal in onCreateOptionsMenu takes effect.
                showProgress(false, dataUpdateErr, progressView);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Marks an exit for every ticket currently entered. It saves only when at least one ticket
     * changed and returns whether any did, so an empty list gives false.
     */
    private class TotalExitTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressActionMsg.setText(R.string.making_total_exit);
            showProgress(true, mainView, progressView);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            final TicketStorage db = new LocalStorage(TicketsActivity.this);

            final List<Ticket> tickets = db.getTickets(getEventId());
            boolean success = false;
            for (Ticket t : tickets) {
                if (t.isEntry()) {
                    t.doExit();
                    success = true;
                }
            }

            if (success) {
                db.putTickets(tickets);
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            showProgress(false, mainView, progressView);

            if (success) {
                // The snackbar is kept in the field, so showData can show it again and onPause can
                // dismiss it.
                snackBar = Snackbar.make(rootView, R.string.total_exit_success, Snackbar.LENGTH_SHORT);
                snackBar.getView().setBackgroundColor(getResources().getColor(R.color.snackbar_ok));
                notifyDataSetChange();
            } else {
                snackBar = Snackbar.make(rootView, R.string.no_entry_found_for_total_exit, Snackbar.LENGTH_SHORT);
                View view = snackBar.getView();
                view.setBackgroundColor(getResources().getColor(R.color.snackbar_info));
                // Reaches the text view inside the snackbar through the material library's
                // snackbar_text id to recolour the message.
                TextView text = view.findViewById(R.id.snackbar_text);
                text.setTextColor(getResources().getColor(R.color.snackbar_warn));
            }

            snackBar.show();
        }
    }

    private class UploadTask extends AsyncTask<Void, Void, Uploader.Result> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressActionMsg.setText(R.string.uploading_entry_info);
            showProgress(true, mainView, progressView);
        }

        @Override
        protected Uploader.Result doInBackground(Void... params) {
            // Uploads every stored ticket of the event. On success the error state held by
            // Checker.Status is reset.
            final TicketStorage db = new LocalStorage(getApplicationContext());
            List<Ticket> tickets = db.getTickets(getEventId());
            Uploader uploader = new UploaderImpl(getApplicationContext());
            Uploader.Result result = uploader.upload(tickets);
            if (result.getStatus() == Uploader.Status.SUCCESS) {
                Checker.Status.resetError();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Uploader.Result result) {
            super.onPostExecute(result);

            showProgress(false, mainView, progressView);

            // The success message and colour are the defaults. Three statuses override them, and
            // every other status, SUCCESS included, falls to default, which refreshes the
            // fragments.
            String msg = "Данные успешно отправлены!";
            int backgroundColor = R.color.snackbar_ok;

            switch (result.getStatus()) {
                case NO_CONNECTION:
                    msg = "Нет подключения к интернету. Не удалось синхронизировать данные.";
                    backgroundColor = R.color.snackbar_warn;
                    break;
                case NO_DATA_TO_UPLOAD:
                    msg = "Не обнаружено новых данных о проходах для отправки.";
                    backgroundColor = R.color.snackbar_info;
                    break;
                case UNEXPECTED_ANSWER:
                    msg = "Неожиданный ответ сервера. Данные не отправлены полностью или частично.";
                    backgroundColor = R.color.snackbar_warn;
                    break;
                default:
                    notifyDataSetChange();

            }

            snackBar = Snackbar.make(rootView, msg, Snackbar.LENGTH_LONG);
            View view = snackBar.getView();
            view.setBackgroundColor(getResources().getColor(backgroundColor));
            // Only the no-data case pairs the info background with warning-coloured text.
            if (Uploader.Status.NO_DATA_TO_UPLOAD == result.getStatus()) {
                final TextView text = view.findViewById(R.id.snackbar_text);
                text.setTextColor(getResources().getColor(R.color.snackbar_warn));
            }
            snackBar.show();
        }
    }

    /**
     * Same upload as UploadTask but with no progress or dialog, started by the five-second loop.
     */
    private class QuietUploadTask extends AsyncTask<Void, Void, Uploader.Result> {
        private static final String TAG = "QuietUploadTask";

        @Override
        protected Uploader.Result doInBackground(Void... params) {
            Log.d(TAG, "doInBackground: ");
            final TicketStorage db = new LocalStorage(getApplicationContext());
            List<Ticket> tickets = db.getTickets(getEventId());
            Uploader uploader = new UploaderImpl(getApplicationContext());
            Uploader.Result result = uploader.upload(tickets);
            if (result.getStatus() == Uploader.Status.SUCCESS) {
                Checker.Status.resetError();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Uploader.Result result) {
            super.onPostExecute(result);
            Log.d(TAG, "onPostExecute: ");
            try {
                // Only NO_CONNECTION is shown to the user. Every other status, failures included,
                // refreshes the fragments and starts a quiet download, so each tick also pulls the
                // latest list.
                if (result.getStatus() == Uploader.Status.NO_CONNECTION) {
                    String msg = "Нет подключения к интернету. Не удалось синхронизировать данные.";
                    int backgroundColor = R.color.snackbar_warn;

                    snackBar = Snackbar.make(rootView, msg, Snackbar.LENGTH_LONG);
                    View view = snackBar.getView();
                    view.setBackgroundColor(getResources().getColor(backgroundColor));
                    snackBar.show();
                } else {
                    notifyDataSetChange();
                    quietLoadRemote();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
