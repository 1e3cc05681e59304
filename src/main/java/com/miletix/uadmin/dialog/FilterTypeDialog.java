/*
 * Shows a titled multi-choice list of Parcelable items in an alert dialog and hands the checked
 * ones to a target fragment. newInstance copies the title and both lists into the fragment
 * arguments. onCreate reads every item from them, and it takes the preselection from the arguments
 * or, after recreation, from saved state. createView builds the ListView, checks the preselected
 * rows and, for DeviceType items, checks all sub types whenever a general type is checked. The OK
 * button collects the checked rows and passes them to the target fragment's onActivityResult with
 * RESULT_OK under EXTRA_SELECTED_TYPES.
 */
package com.miletix.uadmin.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.miletix.uadmin.R;
import com.miletix.uadmin.adapter.FilterTypeAdapter;
import com.miletix.uadmin.domain.DeviceType;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog used to retrieve a list selected items from user input.
 *
 * @param <T> The type to select
 */
public class FilterTypeDialog<T extends Parcelable> extends DialogFragment {
    private static final String ARG_TITLE = "com.miletix.uadmin.dialog.FilterTypeDialog.ARG_TITLE";
    private static final String ARG_ALL_TYPES = "com.miletix.uadmin.dialog.FilterTypeDialog.ARG_ALL_TYPES";
    /**
     * One key serves the arguments, the saved state and the result Intent, so a caller reads the
     * result with this same constant.
     */
    public static final String EXTRA_SELECTED_TYPES = "com.miletix.uadmin.dialog.FilterTypeDialog.ARG_SELECTED_TYPES";

    /**
     * Assigned only in createView, which runs from onCreateDialog; getSelectedTypes reads it, so
     * saving state or accepting depends on the dialog having been built first.
     */
    private ListView listView;
    private ArrayList<T> allTypes;
    private ArrayList<T> selectedTypes;

    public static <T extends Parcelable> FilterTypeDialog<T> newInstance(Fragment targetFragment, int requestCode,
                                                                         String title, List<T> allTypes, List<T> selectedTypes) {
        FilterTypeDialog<T> filterTypeDialog = new FilterTypeDialog<>();
        filterTypeDialog.setTargetFragment(targetFragment, requestCode);
        filterTypeDialog.setArguments(getCallingArguments(title, allTypes, selectedTypes));
        return filterTypeDialog;
    }

    private static <T extends Parcelable> Bundle getCallingArguments(String title, List<T> allTypes, List<T> selectedTypes) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_TITLE, title);
        // Bundle stores only ArrayList instances, so each incoming List is copied into one.
        bundle.putParcelableArrayList(ARG_ALL_TYPES, new ArrayList<>(allTypes));
        bundle.putParcelableArrayList(EXTRA_SELECTED_TYPES, new ArrayList<>(selectedTypes));
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        allTypes = arguments.getParcelableArrayList(ARG_ALL_TYPES);

        // After recreation the saved state holds the user's current ticks, which take precedence
        // over the original preselection.
        if (savedInstanceState == null) { // first time
            selectedTypes = arguments.getParcelableArrayList(EXTRA_SELECTED_TYPES);
        } else {
            selectedTypes = savedInstanceState.getParcelableArrayList(EXTRA_SELECTED_TYPES);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(EXTRA_SELECTED_TYPES, getSelectedTypes());
    }

    /**
     * Walks only the positions the ListView has recorded, skipping those whose value is false. For
     * example, rows 0 and 2 ticked and row 1 ticked then unticked gives the items at 0 and 2, in
     * ascending position order.
     */
    private ArrayList<T> getSelectedTypes() {
        ArrayList<T> selectedTypes = new ArrayList<>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0, size = checked.size(); i < size; i++) {
            if (checked.valueAt(i)) {
                // Unchecked cast; the adapter is assumed to return the same T instances that were
                // given in allTypes.
                selectedTypes.add((T) listView.getItemAtPosition(checked.keyAt(i)));
            }
        }
        return selectedTypes;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setTitle(arguments.getString(ARG_TITLE))
                .setView(createView())
                .setPositiveButton(R.string.prompt_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        accept();
                    }
                })
                .create();
    }

    private void accept() {
        Intent result = new Intent();
        result.putExtra(EXTRA_SELECTED_TYPES, getSelectedTypes());
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, result);
    }

    private View createView() {
        Context context = getActivity();
        listView = new ListView(context);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new FilterTypeAdapter(context, allTypes));

        // Positions are found with indexOf, so a preselected item must be equal by equals to an
        // entry of allTypes.
        for (T type : selectedTypes) {
            int position = allTypes.indexOf(type);
            listView.setItemChecked(position, true);
        }

        // If general types are selected, all the sub types are selected
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                T item = (T) parent.getItemAtPosition(position);
                // In multiple choice mode the click has already toggled the row, so this is the
                // new state; unticking a general type returns early and leaves its sub types
                // ticked.
                boolean checked = listView.isItemChecked(position);
                if (!checked || !(item instanceof DeviceType)) {
                    return;
                }
                DeviceType deviceType = (DeviceType) item;
                // A general type is one whose base type is the very same instance, compared by
                // reference.
                if (deviceType.getBaseDeviceType() != deviceType) {
                    return;
                }
                // Also re-ticks the clicked row itself, and casts every row to DeviceType, so this
                // path expects all items to be DeviceType once one of them is.
                for (int i = 0, size = listView.getCount(); i < size; ++i) {
                    if (deviceType == ((DeviceType) listView.getItemAtPosition(i)).getBaseDeviceType()) {
                        listView.setItemChecked(i, true);
                    }
                }
            }
        });
        return listView;
    }
}
