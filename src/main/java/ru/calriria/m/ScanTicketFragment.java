/*
 * Ticket-check screen hosted by TicketsActivity. The scan button opens ScanActivity; the result is
 * kept in qr by onActivityResult and consumed in onResume, which runs a CheckerTask for the
 * current event. onFinish refreshes the statistics and then shows a details dialog, a coloured
 * indicator, or nothing, depending on the check status. The info panel holds either statisticsView
 * or indicationView, and a delayed ResetPanelRunnable or a tap swaps them. The online and category
 * check boxes store their state in PrefUtils, and changes are pushed to any TicketsListFragment.
 */
package ru.calriria.m;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ru.calriria.m.checker.Checker;
import ru.calriria.m.checker.CheckerTask;
import ru.calriria.m.model.Statistics;
import ru.calriria.m.model.Ticket;
import ru.calriria.m.storage.LocalStorage;
import ru.calriria.m.storage.TicketStorage;
import ru.calriria.m.utils.NetUtils;
import ru.calriria.m.utils.PrefUtils;

public class ScanTicketFragment extends Fragment implements DataSetChangeNotifier, CheckerTask.Callback {

    private TextView eventTitle;
    private TextView capacityView;
    private TextView entryCountView;

    private View indicationView;
    private View indicationDetails;
    private TextView indicationName;
    private TextView indicationType;
    private TextView indicationSection;
    private TextView indicationRow;
    private TextView indicationPlace;
    private TextView indicationMessage;

    private Button scanButton;
    private View progressCheckOnline;
    private SilentCheckBox cbOnline;
    private SilentCheckBox cbCategory;
    private ViewGroup infoPanel;
    private CheckerTask checkerTask;

    private View statisticsView;

    /**
     * A single instance, so removeCallbacks in checkTicket can cancel a reset that is still
     * pending before a new check starts.
     */
    private final ResetPanelRunnable resetPanelRunnable = new ResetPanelRunnable();
    /**
     * Set by a tap on the panel and cleared by display. ResetPanelRunnable reads it so a scheduled
     * reset does not undo the user's tap.
     */
    private boolean isInfoPanelTouchEvent;
    private final Handler handler = new Handler();
    /**
     * Scan result waiting between onActivityResult and onResume. The check runs in onResume, when
     * the views and activity are ready.
     */
    private String qr;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The fragment instance, and with it qr and checkerTask, survives configuration changes
        // such as rotation.
        setRetainInstance(true);
        // Online mode starts off every time the fragment is created. Turning it on again runs the
        // server availability check below.
        PrefUtils.setOnlineMode(getContext(), false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Activity.RESULT_OK == resultCode && data != null) {
            qr = data.getStringExtra(ScanActivity.QR_CODE_ARG);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (qr != null) {
            String value = qr;
            // Cleared before checking, so a later resume does not check the same code again.
            qr = null;
            checkTicket(value);
        }
        notifyDataSetChange();
    }

    /**
     * Reloads the check boxes from preferences and the statistics from storage. The category box
     * is set silently so its listener does not open the dialog.
     */
    @Override
    public void notifyDataSetChange() {

        // cb Category
        cbCategory.setCheckedSilently(isCategoryButtonChecked(PrefUtils.getTicketCategories(getContext()).second));

        // cb Online
        cbOnline.setChecked(PrefUtils.isOnlineMode(getContext()));

        // refresh statistics
        new ShowStatisticsTask().execute(getEventId());
    }

    @Override
    public void notifyDataSetChange(Ticket ticket) {
        notifyTicketListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View scanTicketView = inflater.inflate(R.layout.scan_ticket_layout, container, false);

        // Start scanner
        scanButton = scanTicketView.findViewById(R.id.scan_button);
        // The host must be TicketsActivity. This fragment is passed so the scan result is
        // delivered back to it.
        scanButton.setOnClickListener(v -> ((TicketsActivity) getActivity()).startScanActivity(ScanTicketFragment.this));

        // choice entry, exit or info
        RadioGroup rg = scanTicketView.findViewById(R.id.scan_mode_choice);
        // Any stored mode other than EXIT or INFO falls back to the entry button.
        Checker.ScanMode scanMode = PrefUtils.getScanMode(getContext());
        int id = R.id.choice_entry;

        if (scanMode == Checker.ScanMode.EXIT) id = R.id.choice_exit;
        else if (scanMode == Checker.ScanMode.INFO) id = R.id.choice_info;

        rg.check(id);
        rg.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            if (checkedId == R.id.choice_entry) PrefUtils.setScanMode(getContext(), Checker.ScanMode.ENTRY);
            else if (checkedId == R.id.choice_exit) PrefUtils.setScanMode(getContext(), Checker.ScanMode.EXIT);
            else if (checkedId == R.id.choice_info) PrefUtils.setScanMode(getContext(), Checker.ScanMode.INFO);
        });

        progressCheckOnline = scanTicketView.findViewById(R.id.progress_check_online);

        // online checker
        cbOnline = scanTicketView.findViewById(R.id.cb_online);
        cbOnline.setChecked(PrefUtils.isOnlineMode(getContext()));
        // Turning the box on checks server availability on a background thread. If the server is
        // unavailable, the box is reverted silently and a dialog is shown; otherwise the mode is
        // saved and the list is refreshed.
        cbOnline.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                new AsyncTask<Void, Void, Boolean>() {

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        showProgress(true);
                    }

                    @Override
                    protected Boolean doInBackground(Void... voids) {
                        // When the box is unchecked, the && short-circuits, so no network call is
                        // made and the result is false. The preference is then simply set to
                        // false.
                        return isChecked && !NetUtils.isServerAvailable();
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);
                        showProgress(false);
                        if (result) {
                            cbOnline.setCheckedSilently(false);
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.online_unavailable_title)
                                    .setMessage(R.string.online_unavailable_msg)
                                    .setPositiveButton(R.string.OK, null)
                                    .show();
                        }
                        else {
                            PrefUtils.setOnlineMode(getContext(), isChecked);
                            notifyTicketListFragment();
                        }
                    }

                    private void showProgress(boolean show) {
                        // Unchecking makes no request, so no spinner is shown.
                        if (!isChecked) return; // no action
                        TicketsActivity parent = (TicketsActivity) getActivity();
                        parent.showProgress(show, cbOnline, progressCheckOnline);
                    }
                }.execute();
            }
        });

        // categories choice dialog
        cbCategory = scanTicketView.findViewById(R.id.cb_category);
        // A tap in either direction opens the dialog. After OK, the box state comes from the
        // selection, not from the tap.
        cbCategory.setOnCheckedChangeListener((buttonView, isChecked) -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.categories_dialog_title);

            Pair<String[], boolean[]> cats = PrefUtils.getTicketCategories(getContext());
            final String[] categories = cats.first;
            final boolean[] selects = cats.second;

            // selects is edited in place as items are toggled, and is saved only when OK is
            // pressed.
            builder.setMultiChoiceItems(categories, selects, (dialogInterface, i, b) -> selects[i] = b);
            builder.setPositiveButton(R.string.OK, (dialogInterface, i) -> {
                cbCategory.setCheckedSilently(isCategoryButtonChecked(selects));
                PrefUtils.putTicketCategories(getContext(), categories, selects);
            });
            // Cancel keeps the stored selection, so the box goes back to how it was before the tap.
            builder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> dialogInterface.cancel());
            builder.setOnCancelListener(dialogInterface -> cbCategory.setCheckedSilently(!isChecked));
            builder.show();
        });

        infoPanel = scanTicketView.findViewById(R.id.info_panel);

        // initial info panel state
        statisticsView = inflater.inflate(R.layout.statistics_layout, container, false);
        eventTitle = statisticsView.findViewById(R.id.eventTitle);
        capacityView = statisticsView.findViewById(R.id.capacityCount);
        entryCountView = statisticsView.findViewById(R.id.entryCount);
        // statisticsView is the first child of the panel. indicationView is attached only when
        // display swaps it in.
        infoPanel.addView(statisticsView);

        // check indication view
        indicationView = inflater.inflate(R.layout.check_indicator_layout, container, false);
        indicationDetails = indicationView.findViewById(R.id.checked_details);
        indicationName = indicationView.findViewById(R.id.checked_name);
        indicationType = indicationView.findViewById(R.id.checked_type);
        indicationSection = indicationView.findViewById(R.id.checked_section);
        indicationRow = indicationView.findViewById(R.id.checked_row);
        indicationPlace = indicationView.findViewById(R.id.checked_place);
        indicationMessage = indicationView.findViewById(R.id.checked_message);

        // Each tap toggles the panel between statistics and indicator, and marks the tap so a
        // pending reset leaves the panel alone.
        infoPanel.setOnClickListener(view -> {
            isInfoPanelTouchEvent = true;
            resetStatisticsView();
        });

        return scanTicketView;
    }

    /**
     * Returns true when at least one category is deselected, meaning a filter is active. For
     * example, {true,false} ANDs to false and returns true, while {true,true} returns false. A
     * null or empty array also returns false.
     */
    private boolean isCategoryButtonChecked(boolean[] selects) {
        boolean isChecked = true;
        if (selects != null)
            for (boolean selectedCat : selects)
                isChecked &= selectedCat;

        return !isChecked;
    }

    private void checkTicket(String qr) {

        if (qr == null) return;

        // Stops the timer left by the previous indication, so it cannot replace the new result
        // with statistics.
        handler.removeCallbacks(resetPanelRunnable);

        // load statistics and do next check
        checkerTask = new CheckerTask(getContext(), getEventId(), this);
        checkerTask.execute(qr);
    }

    @Override
    public void onPrepare() {
        showProgress(true);
    }

    @Override
    public void onFinish(Pair<Checker.Result, Statistics> result) {

        showProgress(false);
        // Statistics are refreshed for every status before the branch below.
        showStatistics(result.second);

        Checker.Status checkerStatus = result.first.getStatus();
        Ticket ticket = result.first.getTicket();

        // show ticket details
        if (checkerStatus == Checker.Status.INFO) {
            showTicketDetailsDialog(ticket);
            // INFO shows only the dialog, with no indicator, no reset timer and no list refresh.
            return;
        }
        else if (checkerStatus != Checker.Status.ENTRY) { // show "in" indicator not needed

            // hide details
            if (checkerStatus == Checker.Status.NOT_FOUND) {
                indicationDetails.setVisibility(View.GONE);
                // NOT_FOUND has no ticket record to show, so only the scanned id is displayed.
                showIndication(result.first.getTicketId(), checkerStatus);
            }
            // show all details
            else {
                indicationDetails.setVisibility(View.VISIBLE);
                showIndication(result.second.getLastCheckedTicket());
            }
            // The statistics come back by themselves, sooner after an exit than after a refusal.
            handler.postDelayed(resetPanelRunnable, checkerStatus == Checker.Status.EXIT ?
                    ResetPanelRunnable.DELAY_SHORT_MS : ResetPanelRunnable.DELAY_LONG_MS);
        }

        notifyTicketListFragment();
    }

    private void showTicketDetailsDialog(Ticket ticket) {

        TicketDetailsDialog dialog = new TicketDetailsDialog(getActivity(), ticket, this);
        dialog.show();
    }

    /**
     * Refreshes every TicketsListFragment in the host activity, and does nothing when there is
     * none.
     */
    private void notifyTicketListFragment() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        for (Fragment fragment : fm.getFragments())
            if (fragment instanceof TicketsListFragment)
                ((TicketsListFragment) fragment).notifyDataSetChange();
    }

    private void showStatistics(Statistics statistics) {

        eventTitle.setText(statistics.getEventTitle());
        // The number is turned into text, since setText given an int would treat it as a resource id.
        capacityView.setText(String.valueOf(statistics.getCapacity()));
        entryCountView.setText(String.valueOf(statistics.getEntryCount()));

        // The label depends on whether this device has checked any ticket yet.
        scanButton.setText(statistics.hasEverCheckOnThisDevice()?
                getResources().getString(R.string.check_ticket_btn_title):
                getResources().getString(R.string.start_scan_btn_title));
    }

    /**
     * Switches between the statistics view and the progress view inside the info panel.
     */
    private void showProgress(boolean show) {
        View progressView = infoPanel.findViewById(R.id.progress);
        TicketsActivity parent = (TicketsActivity) getActivity();
        parent.showProgress(show, statisticsView, progressView);
    }

    /**
     * Only the name is set. The detail fields are hidden by the NOT_FOUND branch in onFinish.
     */
    private void showIndication(String name, Checker.Status status) {

        display(name, null, null, null, null, getIndication(status));
    }

    private void showIndication(Ticket ticket) {

        String name = ticket.getName();
        String type = ticket.getType();
        Checker.Status status = ticket.getCheckStatus();

        display(name, type, ticket.getSection(), ticket.getRow(), ticket.getPlace(), getIndication(status));
    }

    /**
     * Maps a status to its background and message. The defaults, indication_ok and
     * success_entry_msg, are used for ENTRY and for any status the switch does not list. The error
     * sound plays for every status except ENTRY and EXIT, so REMOTE_EXIT plays it too.
     */
    private Pair<Drawable, String> getIndication(Checker.Status status) {

        int background = R.drawable.indication_ok;
        int label = R.string.success_entry_msg;

        // play sound
        if (status != Checker.Status.ENTRY && status != Checker.Status.EXIT) {
            MediaPlayer mp = MediaPlayer.create(requireContext(), R.raw.wrong_sound);
            mp.setOnCompletionListener(MediaPlayer::release);
            mp.start();
        }

        switch (status) {
            case EXIT:
                background = R.drawable.indication_exit;
                label = R.string.exit_msg;
                break;
            case DOUBLE_ENTRY:
                background = R.drawable.indication_fail;
                label = R.string.double_entry_msg;
                break;
            case NOT_FOUND:
                background = R.drawable.indication_fail;
                label = R.string.ticket_not_found_msg;
                break;
            case DOUBLE_EXIT:
                background = R.drawable.indication_fail;
                label = R.string.double_exit_msg;
                break;
            case REMOTE_ENTRY:
                background = R.drawable.indication_fail;
                label = R.string.remote_entry_msg;
                break;
            case REMOTE_EXIT:
                background = R.drawable.indication_exit;
                label = R.string.remote_exit_msg;
                break;
            case CATEGORY_NOT_ALLOWED:
                background = R.drawable.indication_fail;
                label = R.string.category_not_allowed;
                break;
        }

        Resources resources = getContext().getResources();

        String labelString = (String) resources.getText(label);

        return new Pair<>(resources.getDrawable(background), labelString);
    }

    /**
     * The swap happens only while a child tagged statistics_tag is in the panel. If the indicator
     * is already showing, it is reused and its texts are overwritten.
     */
    private void display(String name, String type, String section, String row, String place, Pair<Drawable, String> indication) {

        // replace statistics view by indication view
        View v = infoPanel.findViewWithTag("statistics_tag");
        if (v != null) {
            infoPanel.removeView(v);
            infoPanel.addView(indicationView);
        }


        indicationName.setText(name);
        if (type != null) indicationType.setText(type);
        if (section != null) indicationSection.setText(section);
        if (row != null) indicationRow.setText(row);
        if (place != null) indicationPlace.setText(place);

        indicationView.setBackground(indication.first);
        indicationMessage.setText(indication.second);

        // Clears any earlier tap, so the reset scheduled for this indication can run.
        isInfoPanelTouchEvent = false;
    }

    /**
     * Toggles the panel. If a child tagged statistics_tag is present, it is removed and
     * indicationView is added; otherwise indicationView is removed and statisticsView is added
     * back.
     */
    private void resetStatisticsView() {

        View v = infoPanel.findViewWithTag("statistics_tag");

        infoPanel.removeView(v != null? v : indicationView);
        infoPanel.addView(v != null? indicationView : statisticsView);
    }

    private long getEventId() {
        // The event id comes from the host TicketsActivity, so the fragment can only be used
        // there.
        return ((TicketsActivity) getActivity()).getEventId();
    }

    /**
     * Performs the same swap as resetStatisticsView, posted once an indicator is displayed. It does
     * nothing when the user has tapped the panel since, so the panel stays as the user left it.
     */
    private class ResetPanelRunnable implements Runnable {

        /**
         * Delays in milliseconds for the two reset timings chosen in onFinish.
         */
        static final long DELAY_LONG_MS = 2000;
        static final long DELAY_SHORT_MS = 1000;

        @Override
        public void run() {

            if (isInfoPanelTouchEvent) return;
            resetStatisticsView();
        }
    }


    /**
     * After showing the statistics, it also shows the indicator for the last checked ticket when
     * there is one.
     */
    private class ShowLastCheckedTask extends ShowStatisticsTask {

        @Override
        protected void onPostExecute(Statistics statistics) {
            super.onPostExecute(statistics);
            Ticket lastCheckedTicket = statistics.getLastCheckedTicket();
            if (lastCheckedTicket != null)
                showIndication(lastCheckedTicket);
        }
    }


    /**
     * Reads the statistics for the event id in params[0] from LocalStorage on a background thread,
     * then shows them on the UI thread in onPostExecute.
     */
    private class ShowStatisticsTask extends AsyncTask<Long, Void, Statistics> {

        @Override
        protected Statistics doInBackground(Long... params) {
            TicketStorage ticketStorage = new LocalStorage(getContext());
            return ticketStorage.getStatistics(params[0]);
        }

        @Override
        protected void onPostExecute(Statistics statistics) {
            super.onPostExecute(statistics);
            showStatistics(statistics);
        }
    }
}
