/*
 * Asks a yes/no question in an alert dialog and reports the answer either to a target fragment or
 * to the hosting activity. The newInstance overloads without a fragment set no target, so onAttach
 * then requires the activity to implement YesNoListener. Each button calls response, which picks
 * the route from the target. A fragment gets an Intent with EXTRA_ANSWER and the optional data
 * echoed back under EXTRA_DATA, while an activity gets the matching listener method.
 */
package com.miletix.uadmin.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.miletix.uadmin.R;

/**
 * Dialog used to ask a question and collect the Yes {@code true} or No {@code false} response.
 *
 * @param <T> The data passed to the caller {@link Fragment} onActivityResult.
 */
public class YesNoDialog<T extends Parcelable> extends DialogFragment {
    public static final String EXTRA_ANSWER = "com.miletix.uadmin.dialog.YesNoDialog.EXTRA_ANSWER";
    public static final String EXTRA_DATA = "com.miletix.uadmin.dialog.YesNoDialog.EXTRA_DATA";
    private static final String ARG_TITLE = "com.miletix.uadmin.dialog.YesNoDialog.ARG_TITLE";
    private static final String ARG_MESSAGE = "com.miletix.uadmin.dialog.YesNoDialog.ARG_MESSAGE";

    /**
     * Used only when no target fragment is set; neither method receives the answer data.
     */
    public interface YesNoListener {
        void onYesClicked();
        void onNoClicked();
    }

    public static <T extends Parcelable> YesNoDialog<T> newInstance(String title, String message) {
        // Passes null data, which getCallingArguments stores as is.
        return newInstance(null, title, message);
    }

    /**
     * The data is kept in the arguments, but with no target the answer goes to the activity
     * listener, which is not given the data.
     */
    public static <T extends Parcelable> YesNoDialog<T> newInstance(T data, String title, String message) {
        YesNoDialog<T> yesNoDialog = new YesNoDialog<>();
        yesNoDialog.setArguments(getCallingArguments(data, title, message));
        return yesNoDialog;
    }

    public static <T extends Parcelable> YesNoDialog<T> newInstance(Fragment targetFragment, int requestCode, String title, String message) {
        return newInstance(targetFragment, requestCode, null, title, message);
    }

    public static <T extends Parcelable> YesNoDialog<T> newInstance(Fragment targetFragment, int requestCode, T data, String title, String message) {
        YesNoDialog<T> yesNoDialog = new YesNoDialog<>();
        yesNoDialog.setTargetFragment(targetFragment, requestCode);
        yesNoDialog.setArguments(getCallingArguments(data, title, message));
        return yesNoDialog;
    }

    private static <T extends Parcelable> Bundle getCallingArguments(T data, String title, String message) {
        Bundle bundle = new Bundle();
        // Storing the data in the arguments keeps it across recreation, so the fragment result
        // returns it unchanged.
        bundle.putParcelable(EXTRA_DATA, data);
        bundle.putString(ARG_TITLE, title);
        bundle.putString(ARG_MESSAGE, message);
        return bundle;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Checked at attach time, so a host that can receive no answer fails when the dialog
        // attaches rather than when a button is pressed.
        if (getTargetFragment() == null && !(activity instanceof YesNoListener)) {
            throw new ClassCastException(activity.toString()
                    + " must implement YesNoListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setTitle(arguments.getString(ARG_TITLE))
                .setMessage(arguments.getString(ARG_MESSAGE))
                .setPositiveButton(R.string.prompt_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        response(true);
                    }
                })
                .setNegativeButton(R.string.prompt_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        response(false);
                    }
                })
                .create();
    }

    private void response(boolean answer) {
        // The target is set only by the fragment overloads of newInstance, so the factory used
        // decides the route.
        if (getTargetFragment() != null) {
            responseFragment(answer);
        } else {
            responseActivity(answer);
        }
    }

    private void responseFragment(boolean answer) {
        Intent result = new Intent();
        result.putExtra(EXTRA_ANSWER, answer);
        // getParcelable is generic, so the cast selects the Parcelable overload of putExtra.
        result.putExtra(EXTRA_DATA, (Parcelable) getArguments().getParcelable(EXTRA_DATA));
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, result);
    }

    private void responseActivity(boolean answer) {
        YesNoListener yesNoListener = (YesNoListener) getActivity();

        // true calls onYesClicked and false calls onNoClicked.
        if (answer)
            yesNoListener.onYesClicked();
        else
            yesNoListener.onNoClicked();
    }
}
