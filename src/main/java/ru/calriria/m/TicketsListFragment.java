/*
 * Lists the current event's tickets, lets the user search them, and runs an info-only check when a
 * row is tapped, showing the result in a ticket dialog. Every search and every data-change notice
 * goes through SearchTask. SearchTask reads matching tickets from LocalStorage off the main thread
 * and passes them to setDataIntoAdapter, which also gives the query to the adapter for
 * highlighting. A tap starts a CheckerTask with this fragment as its callback: onPrepare saves the
 * scan-mode preference and switches it to INFO before the background check reads it, and onFinish
 * writes the saved mode back. The host must be a TicketsActivity, whose event id selects the
 * tickets.
 */
package ru.calriria.m;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.SearchView;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import ru.calriria.m.checker.Checker;
import ru.calriria.m.checker.CheckerImpl;
import ru.calriria.m.checker.CheckerTask;
import ru.calriria.m.model.Statistics;
import ru.calriria.m.model.Ticket;
import ru.calriria.m.storage.LocalStorage;
import ru.calriria.m.utils.PrefUtils;

public class TicketsListFragment extends Fragment implements DataSetChangeNotifier, CheckerTask.Callback {

    /**
     * Lowercased, trimmed text of the last submitted search, or null once the search is cleared;
     * onCreateOptionsMenu and notifyDataSetChange apply it again.
     */
    private String searchQuery;
    private TicketsListAdapter adapter;
    private ListView listView;
    private View listViewProgress;

    // ticket scan mode
    private Checker.ScanMode mode;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the search action never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_ticket_list, menu);
        // The search item's action view must be the appcompat SearchView, or this cast throws.
        final SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                hideKeyboard(searchView);
                // The adapter looks for the query inside the lowercased ticket name, so a
                // mixed-case query would never be highlighted.
                searchQuery = query.toLowerCase().trim();
                new SearchTask().execute(searchQuery);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone starts no search; only a submit, or clearing the field, runs one,
                // and clearing runs it with a null query.
                if (newText.isEmpty()) {
                    searchQuery = null;
                    new SearchTask().execute(searchQuery);
                    hideKeyboard(searchView);
                }
                return true;
            }
        });
        // Returning false lets the SearchView go on with its default close behaviour after the
        // query has been reset.
        searchView.setOnCloseListener(() -> {
            searchQuery = null;
            new SearchTask().execute(searchQuery);
            return false;
        });

        // Restores a search kept from before the menu was rebuilt; passing true submits it, so
        // onQueryTextSubmit runs the search again.
        if (searchQuery != null) {
            searchView.setIconified(false);
            searchView.setQuery(searchQuery, true);
        }
    }

    private void hideKeyboard(SearchView aSearchView) {
        // Focus is cleared on a later pass of the main looper, after the listener callback now
        // running has returned.
        new Handler().post(aSearchView::clearFocus);
    }

    @Override
    public void notifyDataSetChange() {
        // Reloads with the current query so that a data change keeps the active filter.
        new SearchTask().execute(searchQuery);
    }

    @Override
    public void notifyDataSetChange(Ticket ticket) {
        // do nothing
    }

    /**
     * Does nothing until an adapter exists. The tickets are copied, added, sorted by check time,
     * and then the list is told to redraw.
     */
    private void setDataIntoAdapter(List<Ticket> tickets) {
        if (adapter != null) {
            adapter.setSearchQuery(searchQuery);
            adapter.clear();
            adapter.addAll(new ArrayList<>(tickets));
            adapter.sort(Ticket.BY_CHECK_TIME);
            adapter.notifyDataSetChanged();
        }
    }

    private List<Ticket> prepareData() {
        // The cast throws ClassCastException when the host is not a TicketsActivity.
        long eventId = ((TicketsActivity) getActivity()).getEventId();

        return new LocalStorage(getContext()).getTickets(eventId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ticket_list_layout, container, false);
        listView = view.findViewById(R.id.list);
        listViewProgress = view.findViewById(R.id.progress);

        List<Ticket> data = prepareData();
        // An adapter kept from an earlier view is reused with its current items, and the freshly
        // loaded data is not applied to it.
        if (adapter == null) {
            adapter = new TicketsListAdapter(getActivity(), data, searchQuery, this);
        }
        adapter.sort(Ticket.BY_CHECK_TIME);
        listView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onPrepare() {
        // set ui start state
        listViewProgress.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);

        // set mode as info
        mode = PrefUtils.getScanMode(getContext());
        // This has to happen here, in CheckerTask's onPreExecute, before doInBackground reads the
        // mode; InfoChecker then only looks the ticket up.
        PrefUtils.setScanMode(getContext(), Checker.ScanMode.INFO);
    }

    /**
     * Runs on the main thread once the check is done; the list appears again 300 ms after the
     * dialog opens.
     */
    @Override
    public void onFinish(Pair<Checker.Result, Statistics> result) {
        // restore saved mode
        PrefUtils.setScanMode(getContext(), mode);

        // change ui to finish state
        listViewProgress.setVisibility(View.GONE);

        // show ticket dialog after scan
        new TicketDetailsDialog(getActivity(), result.first.getTicket(), this).show();

        // pause
        new Handler().postDelayed(() -> listView.setVisibility(View.VISIBLE), 300);
    }

    /**
     * Checks one ticket as an entry or an exit in the background, then reports the stored ticket
     * to the notifier and refreshes each ScanTicketFragment of the activity. The activity is held
     * weakly.
     */
    static class CheckerTaskInt extends AsyncTask<Boolean, Void, Ticket> {
        private WeakReference<FragmentActivity> activityRef;
        private final Ticket ticket;
        private final DataSetChangeNotifier notifier;

        CheckerTaskInt(FragmentActivity activity, Ticket ticket, DataSetChangeNotifier notifier) {
            this.activityRef = new WeakReference<>(activity);
            this.ticket = ticket;
            this.notifier = notifier;
        }

        @Override
        protected Ticket doInBackground(Boolean... params) {
            // check the ticket as entry (true) or exit (false), then restore the saved mode
            Checker.ScanMode mode = PrefUtils.getScanMode(activityRef.get());
            // params[0] true selects ENTRY and false selects EXIT; the preference is changed
            // because CheckerImpl reads the mode from it.
            Checker.ScanMode entryMode = params[0] ? Checker.ScanMode.ENTRY : Checker.ScanMode.EXIT;
            PrefUtils.setScanMode(activityRef.get(), entryMode);

            Checker checker = new CheckerImpl(activityRef.get(), ticket.getEventId());
            checker.check(ticket.getId());

            PrefUtils.setScanMode(activityRef.get(), mode);

            // The ticket is read again from storage so the notifier receives the state the check
            // saved, not the object that was passed in.
            return new LocalStorage(activityRef.get()).getTicketById(ticket.getEventId(), ticket.getId());
        }

        @Override
        protected void onPostExecute(Ticket ticket) {
            super.onPostExecute(ticket);
            // The notifier is called first, then the scan fragments; both run on the main thread.
            notifier.notifyDataSetChange(ticket);
            notifyDataSetChange();
        }

        // refresh scan screens of the activity
        private void notifyDataSetChange() {
            for (Fragment fragment : activityRef.get().getSupportFragmentManager().getFragments()) {
                if (fragment instanceof ScanTicketFragment) {
                    ((ScanTicketFragment) fragment).notifyDataSetChange();
                }
            }
        }
    }

    /**
     * Binds each ticket to a row showing the highlighted name, type, entry checkbox, sync icon and
     * status colour bar; a click starts an info check reported to callback.
     */
    static class TicketsListAdapter extends ArrayAdapter<Ticket> {
        private final FragmentActivity activity;
        private final CheckerTask.Callback callback;
        private String searchQuery;

        TicketsListAdapter(FragmentActivity activity, List<Ticket> items, String searchQuery,
                           CheckerTask.Callback callback) {
            // The list is copied, so later clear and addAll calls leave the caller's list
            // unchanged.
            super(activity, 0, new ArrayList<>(items));
            this.activity = activity;
            // callback to info dialog
            this.callback = callback;
            setSearchQuery(searchQuery);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Rows are recycled, so every piece of view state below is set or reset on each bind.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_layout, parent, false);
            }
            final Ticket ticket = getItem(position);
            // The listener is replaced on each bind so that a recycled row opens the ticket now at
            // this position.
            convertView.setOnClickListener(view -> {
                // check ticket info by async task, the callback shows the ticket dialog
                new CheckerTask(activity, ticket.getEventId(), callback).execute(ticket.getId());
            });

            TextView nameView = convertView.findViewById(R.id.name);
            String name = ticket.getName();
            SpannableString decoratedName = new SpannableString(name);

            // Only the first match is coloured. Example: for the name "Anna Ivanova" and the query
            // "iva", the lowercased name gives index 5 and end 8, so "Iva" turns blue.
            if (searchQuery != null && !searchQuery.isEmpty()) {
                String lowerCaseName = name.toLowerCase();
                int startIndex = lowerCaseName.indexOf(searchQuery);
                if (startIndex > -1) {
                    int endIndex = startIndex + searchQuery.length();
                    ForegroundColorSpan fcs = new ForegroundColorSpan(Color.BLUE);
                    decoratedName.setSpan(fcs, startIndex, endIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }
            }

            nameView.setText(decoratedName);

            TextView typeView = convertView.findViewById(R.id.ticket_type);
            typeView.setText(ticket.getType());
            
            AppCompatCheckBox check = convertView.findViewById(R.id.is_checked);
            check.setChecked(ticket.isEntry());

            // mark if checked online
            View checkConnectOk = convertView.findViewById(R.id.check_connect_ok);
            View checkConnectFail = convertView.findViewById(R.id.check_connect_fail);
            // Both icons are hidden first because a recycled row may still show the previous
            // ticket's icon.
            checkConnectOk.setVisibility(View.GONE);
            checkConnectFail.setVisibility(View.GONE);

            // if online mode show sync status for ticket, except unchecked
            if (PrefUtils.isOnlineMode(getContext())) {
                Checker.Status status = ticket.getCheckStatus();
                // Unchecked and not-found tickets get no icon, and neither do tickets whose sync
                // status is LOCAL or UNKNOWN.
                if (status != Checker.Status.NONE && status != Checker.Status.NOT_FOUND) {
                    Checker.SyncStatus syncStatus = ticket.getSyncStatus();
                    if (syncStatus != Checker.SyncStatus.LOCAL) {
                        if (syncStatus == Checker.SyncStatus.ONLINE_OK) {
                            checkConnectOk.setVisibility(View.VISIBLE);
                        } else if (syncStatus == Checker.SyncStatus.ONLINE_FAIL) {
                            checkConnectFail.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            // set check status indicator color
            View checkIndicator = convertView.findViewById(R.id.check_indicator);
            Checker.Status status = ticket.getCheckStatus();
            int colorResId = status.getColorResId();
            // NONE has its own colour in Checker.Status, but the list shows unchecked rows with a
            // transparent bar instead.
            if (status == Checker.Status.NONE) {
                colorResId = R.color.transparent;
            }
            checkIndicator.setBackgroundColor(getContext().getResources().getColor(colorResId));

            return convertView;
        }

        void setSearchQuery(String searchQuery) {
            this.searchQuery = searchQuery;
        }
    }

    /**
     * An inner class so that it can use the fragment's activity and context in the background and
     * call setDataIntoAdapter on the main thread.
     */
    private class SearchTask extends AsyncTask<String, Void, List<Ticket>> {
        @Override
        protected List<Ticket> doInBackground(String... params) {
            // A null query still arrives as params[0], because the varargs array itself is not
            // null; the "" fallback applies only when the array is null.
            String searchQuery = params != null ? params[0] : "";

            long eventId = ((TicketsActivity)getActivity()).getEventId();
            return new LocalStorage(getContext())
                    .searchTickets(eventId, searchQuery);
        }

        @Override
        protected void onPostExecute(List<Ticket> tickets) {
            super.onPostExecute(tickets);
            setDataIntoAdapter(tickets);
        }
    }
}
