/*
 * Shows one ticket's details in a full-width dialog and lets the operator switch its entry state.
 * The constructor binds the layout views and fills them through updateDetailsInfo. The action
 * button asks for confirmation, locks the UI and starts a checker task with this dialog as its
 * notifier. The task's result arrives in notifyDataSetChange(Ticket), which refills the views,
 * unlocks the UI and forwards both notifications to the notifier given at construction.
 */
package ru.calriria.m;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.StringRes;
import androidx.fragment.app.FragmentActivity;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Set;

import ru.calriria.m.checker.Checker;
import ru.calriria.m.model.Ticket;
import ru.calriria.m.utils.PrefUtils;
import ru.calriria.m.utils.UiUtils;

public class TicketDetailsDialog extends Dialog implements DataSetChangeNotifier {

	private static final String CHECK_TIME_NONE = "-";

	/**
	 * Formats check times as day, abbreviated month and 24-hour time with seconds, using Russian
	 * month names.
	 */
	private final SimpleDateFormat FORMAT = new SimpleDateFormat("d MMM HH:mm:ss", new Locale("ru"));

	private final FragmentActivity context;
	private final TextView fullName;
	private final TextView category;
	private final TextView categoryAllowStatus;
	private final TextView section;
	private final TextView row;
	private final TextView place;
	private final TextView entry;
	private final ProgressBar checkProgress;
	private final Button action;
	private final TextView checkInTime;
	private final TextView checkResult;
	private final TextView syncStatus;
	/**
	 * Receives every check result, but only after this dialog has refreshed its own views.
	 */
	private final DataSetChangeNotifier notifier;

	TicketDetailsDialog(FragmentActivity context, Ticket ticket, DataSetChangeNotifier notifier) {
		super(context);
		this.context = context;
		this.notifier = notifier;
		// dialog setup
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature must come before this call, and the findViewById lookups below
		// return views only once the layout is set.
		setContentView(R.layout.layout_ticket_details);
		setCancelable(true);
		// components
		fullName = findViewById(R.id.ticket_fullname);
		category = findViewById(R.id.ticket_category);
		categoryAllowStatus = findViewById(R.id.category_allow_status);
		section = findViewById(R.id.ticket_section);
		row = findViewById(R.id.ticket_row);
		place = findViewById(R.id.ticket_seat);
		entry = findViewById(R.id.ticket_entry);
		checkProgress = findViewById(R.id.check_progress);
		action = findViewById(R.id.entry_action);
		checkInTime = findViewById(R.id.ticket_check_in_time);
		checkResult = findViewById(R.id.ticket_check_result);
		syncStatus = findViewById(R.id.ticket_sync_result);
		findViewById(R.id.entry_ok).setOnClickListener(v -> dismiss());
		findViewById(R.id.bt_close).setOnClickListener(v -> dismiss());
		updateDetailsInfo(ticket);
	}

	private void updateDetailsInfo(Ticket ticket) {
		Resources res = context.getResources();
		fullName.setText(ticket.getName());
		String type = ticket.getType();
		category.setText(type);
		Set<String> allowed = PrefUtils.getAllowedTicketCats(context);
		// The ticket's type is looked up in the allowed categories from preferences: a match shows
		// the unblocked text in green, anything else the blocked text in the sync_fail color.
		@StringRes int blockStatusTextId = allowed.contains(type) ? R.string.category_unblocked : R.string.category_blocked;
		@ColorRes int blockStatusColorId = allowed.contains(type) ? R.color.light_green_600 : R.color.sync_fail;
		String blockStatus = res.getString(blockStatusTextId);
		categoryAllowStatus.setText(blockStatus);
		categoryAllowStatus.setTextColor(res.getColor(blockStatusColorId));
		section.setText(ticket.getSection());
		row.setText(ticket.getRow());
		place.setText(ticket.getPlace());
		entry.setText(ticket.isEntry() ? R.string.entry_yes : R.string.entry_no);
		if (ticket.isEntry()) {
			entry.setTextColor(getContext().getResources().getColor(R.color.light_green_600));
			entry.setTypeface(null, Typeface.BOLD);
		} else {
			// The same views are refilled after each check, so a ticket that left must drop the
			// bold green style, here by copying the row view's default color.
			entry.setTextColor(row.getTextColors().getDefaultColor());
			entry.setTypeface(null, Typeface.NORMAL);
		}
		// The listener is set again on every refresh, so it always acts on the latest ticket. The
		// title and the task argument are the opposite of the current state: an entered ticket
		// offers exit and passes false.
		action.setOnClickListener(v -> {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(ticket.isEntry() ? R.string.exit_trial : R.string.entry_trial);
			builder.setMessage(R.string.are_you_sure_msg);
			builder.setPositiveButton(R.string.option_yes, (dialog, which) -> {
				onStartCheck();
				new TicketsListFragment.CheckerTaskInt(context, ticket, this).execute(!ticket.isEntry());
			});
			builder.setNegativeButton(R.string.option_no, null);
			builder.setCancelable(false);
			builder.show();
		});
		long time = ticket.getCheckTime();
		// A zero check time shows "-".
		String checkTime = (time != 0) ? getFormattedCheckInTime(time) : CHECK_TIME_NONE;
		Checker.Status status = ticket.getCheckStatus();
		// Remote entries and exits also show "-", even when a time is stored.
		if (status == Checker.Status.REMOTE_ENTRY || status == Checker.Status.REMOTE_EXIT) checkTime = CHECK_TIME_NONE;
		checkInTime.setText(checkTime);
		checkResult.setText(res.getString(status.getTitleResId()));
		UiUtils.addBrushedDrawableToLeft(context, checkResult, R.drawable.ic_brightness_white_24dp, status.getColorResId());
		Checker.SyncStatus syncSt = ticket.getSyncStatus();
		syncStatus.setText(res.getString(syncSt.getTitleResId()));
		UiUtils.addBrushedDrawableToLeft(context, syncStatus, syncSt.getDrawableResId(), syncSt.getColorResId());
	}

	private String getFormattedCheckInTime(long checkInTime) {
		return FORMAT.format(checkInTime);
	}

	/**
	 * Blocks a second check and swaps the entry text for a spinner until onFinishCheck runs.
	 */
	private void onStartCheck() {
		action.setEnabled(false);
		entry.setVisibility(View.GONE);
		checkProgress.setVisibility(View.VISIBLE);
	}

	private void onFinishCheck() {
		action.setEnabled(true);
		entry.setVisibility(View.VISIBLE);
		checkProgress.setVisibility(View.GONE);
	}

	@Override
	public void show() {
		// The current window attributes are copied so that only width, set to fill the screen, and
		// height, set to wrap the content, change. They are applied after super.show().
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		super.show();
		getWindow().setAttributes(lp);
	}

	@Override
	public void notifyDataSetChange() { // stub
	}

	@Override
	public void notifyDataSetChange(Ticket ticket) {
		// The views are refilled before the button is re-enabled, so the next tap uses the updated
		// ticket. Both notifier variants are then called.
		updateDetailsInfo(ticket);
		onFinishCheck();
		notifier.notifyDataSetChange();
		notifier.notifyDataSetChange(ticket);
	}
}
