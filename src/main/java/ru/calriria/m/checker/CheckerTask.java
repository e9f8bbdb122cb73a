/*
 * Runs one ticket check off the main thread and returns its result together with the event's
 * statistics, which are read after the check and so already include it. The callback's onPrepare
 * runs on the main thread before the background work, and onFinish runs there after it. The
 * checker is an InfoChecker wrapping CheckerImpl, so the scan mode stored in preferences when
 * doInBackground runs decides between an info lookup and a recorded entry or exit.
 */
package ru.calriria.m.checker;

import android.content.Context;
import android.os.AsyncTask;

import androidx.core.util.Pair;

import java.lang.ref.WeakReference;

import ru.calriria.m.model.Statistics;
import ru.calriria.m.storage.LocalStorage;

public class CheckerTask extends AsyncTask<String, Void, Pair<Checker.Result, Statistics>> {
    private final WeakReference<Context> contextRef;
    private final long eventId;
    private final Callback callback;

    public CheckerTask(Context context, long eventId, Callback callback) {
        this.contextRef = new WeakReference<>(context);
        this.eventId = eventId;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        callback.onPrepare();
    }

    @Override
    protected Pair<Checker.Result, Statistics> doInBackground(String... params) {
        // Only the first id passed to execute is checked.
        String ticketId = params[0];
        Checker checker = new InfoChecker(contextRef.get(), eventId,
                new CheckerImpl(contextRef.get(), eventId));
        Checker.Result result = checker.check(ticketId);
        Statistics stats = new LocalStorage(contextRef.get()).getStatistics(eventId);
        return new Pair<>(result, stats);
    }

    @Override
    protected void onPostExecute(Pair<Checker.Result, Statistics> result) {
        super.onPostExecute(result);
        callback.onFinish(result);
    }

    public interface Callback {
        void onPrepare();
        void onFinish(Pair<Checker.Result, Statistics> result);
    }
}
