/*
 * Helpers that build AlertDialogs and Snackbars and tint compound drawables for the app's screens.
 * The two-button dialog and the warning snackbars post their work with runOnUiThread, so they can
 * be called from worker threads such as network callbacks. showUpdateTicketsDialog, showOkSnack
 * and addBrushedDrawableToLeft touch views directly and need the UI thread. Both dialog helpers
 * start from getDialog, which sets the title, message and two buttons.
 */
package ru.calriria.m.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;

import com.google.android.material.snackbar.Snackbar;

import ru.calriria.m.R;

public final class UiUtils {

    private UiUtils() {
    }

    /**
     * Asks whether to keep or replace local pass records when tickets are refreshed: OK runs the
     * positive listener, Cancel just closes, and picking a row calls the choice listener with its
     * index, 0 to keep or 1 to replace.
     */
    public static void showUpdateTicketsDialog(AppCompatActivity activity,
                                               DialogInterface.OnClickListener dialogPositiveListener,
                                               DialogInterface.OnClickListener choiceClickListener)
    {
        Resources res = activity.getResources();
        AlertDialog.Builder waitDialogBuilder = UiUtils.getDialog(
                activity,
                res.getString(R.string.dialog_refresh_tickets_title),
                res.getString(R.string.dialog_refresh_tickets_msg),
                R.string.OK,
                dialogPositiveListener,
                R.string.cancel,
                null);
        // An AlertDialog shows either a message or a list, so the message set by getDialog is
        // cleared to let the single-choice rows appear; row 0 starts checked.
        waitDialogBuilder.setMessage(null)
                .setSingleChoiceItems(new String[]{
                                "\nОставить локальные данные о проходах без изменений\n",
                                "Заменить локальные данные о проходах данными с сервера\n",},
                        0,
                        choiceClickListener);
        waitDialogBuilder.show();
    }

    public static void showDialog(AppCompatActivity activity,
                                  CharSequence title,
                                  CharSequence message,
                                  int positiveBtnTitleId,
                                  DialogInterface.OnClickListener dialogPositiveListener,
                                  int negativeBtnTitleId,
                                  DialogInterface.OnClickListener dialogNegativeListener)
    {
        // Shown as non-cancelable so the back key or an outside tap cannot dismiss it; the user
        // must press one of the two buttons.
        activity.runOnUiThread(() -> {
            UiUtils.getDialog(
                    activity,
                    title,
                    message,
                    positiveBtnTitleId,
                    dialogPositiveListener,
                    negativeBtnTitleId,
                    dialogNegativeListener)
                    .setCancelable(false)
                    .show();
        });
    }

    /**
     * A null listener still adds the button, which simply closes the dialog when pressed.
     */
    @NonNull
    private static AlertDialog.Builder getDialog(AppCompatActivity activity,
                                                 CharSequence title,
                                                 CharSequence message,
                                                 int positiveBtnTitle,
                                                 DialogInterface.OnClickListener positiveClickListener,
                                                 int negativeBtnTitle,
                                                 DialogInterface.OnClickListener negativeClickListener)
    {
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveBtnTitle, positiveClickListener)
                .setNegativeButton(negativeBtnTitle, negativeClickListener);
    }

    /**
     * Short snackbar with the snackbar_ok background and default text color; unlike the other
     * snack helpers it is not posted to the UI thread.
     */
    public static void showOkSnack(Context context, ViewGroup rootViewGroup, int textResourceId) {
        Snackbar snackbar = Snackbar.make(rootViewGroup, textResourceId, Snackbar.LENGTH_SHORT);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(context.getResources().getColor(R.color.snackbar_ok));
        snackbar.show();
    }

    public static void showWarnSnack(Activity activity, ViewGroup rootViewGroup, CharSequence text) {
        activity.runOnUiThread(() -> {
            Snackbar snackbar = Snackbar.make(rootViewGroup, text, Snackbar.LENGTH_SHORT);
            View snackbarView = snackbar.getView();
            snackbarView.setBackgroundColor(activity.getResources().getColor(R.color.snackbar_info));
            // snackbar_text is the Material library's id for the Snackbar message view, which lets
            // the message color be changed.
            TextView textView = snackbarView.findViewById(R.id.snackbar_text);
            textView.setTextColor(activity.getResources().getColor(R.color.snackbar_warn));
            snackbar.show();
        });
    }

    public static void showOutdatedDataWarnSnack(Activity activity, ViewGroup rootViewGroup, CharSequence text) {
        activity.runOnUiThread(() -> {
            // LENGTH_INDEFINITE keeps the bar on screen until the OK action dismisses it or
            // another snackbar replaces it.
            Snackbar snackbar = Snackbar.make(rootViewGroup, text, Snackbar.LENGTH_INDEFINITE);
            View snackbarView = snackbar.getView();
            snackbarView.setBackgroundColor(activity.getResources().getColor(R.color.snackbar_warn));
            TextView textView = snackbarView.findViewById(R.id.snackbar_text);
            textView.setTextColor(activity.getResources().getColor(R.color.white));
            snackbar.setAction(R.string.OK, v -> snackbar.dismiss())
                    .setActionTextColor(Color.WHITE);
            snackbar.show();
        });
    }

    /**
     * Replaces all four compound drawables: the tinted icon goes on the left and the top, right
     * and bottom slots are cleared.
     */
    public static void addBrushedDrawableToLeft(Context context,
                                                TextView view,
                                                int drawableResId,
                                                int resColorId)
    {
        Drawable d = setupDrawable(context, drawableResId, resColorId);
        view.setCompoundDrawables(d, null, null, null);
    }


    private static Drawable setupDrawable(Context context, int drawableResId, int resColorId) {
        Drawable drawable = brushDrawable(context, drawableResId, resColorId);
        // setCompoundDrawables draws nothing for a drawable without bounds, so they are set to the
        // intrinsic size here.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        return drawable;
    }

    private static Drawable brushDrawable(Context context, int drawableResId, int resColorId) {
        Resources resources = context.getResources();
        Drawable drawable = AppCompatResources.getDrawable(context, drawableResId);
        // mutate gives this drawable its own state, so the color filter does not tint other uses
        // of the same resource.
        drawable = drawable.mutate();
        // MULTIPLY scales each pixel by the color, so a white icon takes the color fully and
        // transparent areas stay transparent.
        drawable.setColorFilter(resources.getColor(resColorId), PorterDuff.Mode.MULTIPLY);
        return drawable;
    }
}
