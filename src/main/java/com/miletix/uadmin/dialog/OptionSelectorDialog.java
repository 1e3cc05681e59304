/*
 * Shows a titled list of Parcelable options and returns the tapped one, together with a
 * caller-supplied data value, to the target fragment's onActivityResult. newInstance stores the
 * title, data and options in the arguments bundle; onCreate reads data and options back into
 * fields, and onCreateDialog builds an AlertDialog whose list adapter displays the options.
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
import android.widget.ArrayAdapter;

/**
 * Dialog used to retrieve a selected value from a given array of options.
 *
 * @param <T> The data passed to the caller {@link Fragment} onActivityResult.
 * @param <U> The type of the option values.
 */
public class OptionSelectorDialog<T extends Parcelable, U extends Parcelable> extends DialogFragment {
    /**
     * Both keys serve as argument keys and as result keys, so the data value goes out and comes
     * back under one name.
     */
    public static final String EXTRA_OPTION = "com.miletix.uadmin.dialog.EXTRA_OPTION";
    public static final String EXTRA_DATA = "com.miletix.uadmin.dialog.EXTRA_DATA";
    private static final String ARG_TITLE = "com.miletix.uadmin.dialog.ARG_TITLE";

    /**
     * Never inspected here; it is only carried through and returned with the chosen option.
     */
    private T data;
    private U[] options;

    public static <T extends Parcelable, U extends Parcelable> OptionSelectorDialog<T, U> newInstance(Fragment targetFragment,
                                                                                                      int requestCode, String dialogTitle, T data, U[] options) {
        OptionSelectorDialog<T, U> optionSelectorDialog = new OptionSelectorDialog<>();
        optionSelectorDialog.setTargetFragment(targetFragment, requestCode);
        optionSelectorDialog.setArguments(getCallingArguments(dialogTitle, data, options));
        return optionSelectorDialog;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Parcelable, U extends Parcelable> Bundle getCallingArguments(String dialogTitle, T data, U[] options) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_TITLE, dialogTitle);
        bundle.putParcelable(EXTRA_DATA, data);
        bundle.putParcelableArray(EXTRA_OPTION, options);
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        data = arguments.getParcelable(EXTRA_DATA);
        options = (U[]) arguments.getParcelableArray(EXTRA_OPTION);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setTitle(arguments.getString(ARG_TITLE))
                .setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, options), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent result = new Intent();
                        result.putExtra(EXTRA_OPTION, options[which]);
                        result.putExtra(EXTRA_DATA, data);
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, result);
                    }
                })
                .create();
    }
}
