/*
 * Collects device filter criteria (chosen device types, chosen device states and a keyword) and
 * hands them to the target fragment through its onActivityResult. Device types arrive
 * asynchronously from a loader started in onCreate, while the status list is fixed by the Action
 * given to newInstance. Each toggle button opens a FilterTypeDialog picker aimed back at this
 * dialog; its answer returns through onActivityResult, replaces the stored selection and refreshes
 * the toggle and the filter button label. Selections survive recreation through
 * onSaveInstanceState, and the caller's parcelable and action are echoed back unchanged with the
 * result.
 */
package com.miletix.uadmin.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.miletix.uadmin.Action;
import com.miletix.uadmin.R;
import com.miletix.uadmin.domain.DeviceStatus;
import com.miletix.uadmin.domain.DeviceType;
import com.miletix.uadmin.task.DeviceTypeBaseLoader;
import com.miletix.uadmin.task.MyLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Dialog used to retrieve filter options from user input.
 * <p/>
 * When dialog has been completed, it will return the input values to the caller fragment.
 * If attached fragment result code is {@link android.app.Activity#RESULT_OK}, the intent data {@link Intent}
 * will contain an {@link Intent#getParcelableArrayListExtra(String)} with extra name {@link FilterDialog#EXTRA_SELECTED_TYPES}, an
 * {@link Intent#getParcelableArrayListExtra(String)} with extra name {@link FilterDialog#EXTRA_SELECTED_STATES} and a
 * {@link Intent#getStringExtra(String)} with extra name {@link FilterDialog#EXTRA_KEYWORD}.
 * <p/>
 * It will also contain extras with keys {@link FilterDialog#EXTRA_ACTION} and {@link FilterDialog#EXTRA_PARCELABLE} with
 * the {@link android.os.Parcelable} extras which were send using {@link FilterDialog#newInstance(android.support.v4.app.Fragment, int, android.os.Parcelable, com.miletix.uadmin.Action)}
 * method.
 *
 * @see com.miletix.uadmin.Action
 */
public class FilterDialog extends DialogFragment implements LoaderManager.LoaderCallbacks<MyLoader.LoaderData<List<DeviceType>>> {
    /**
     * These two keys serve both as argument keys and as result keys, so the caller's values go out
     * and come back under the same names.
     */
    public static final String EXTRA_PARCELABLE = "com.miletix.uadmin.dialog.FilterDialog.EXTRA_PARCELABLE";
    public static final String EXTRA_ACTION = "com.miletix.uadmin.dialog.FilterDialog.EXTRA_ACTION";

    public static final String EXTRA_SELECTED_TYPES = "com.miletix.uadmin.dialog.FilterDialog.EXTRA_SELECTED_TYPES";
    public static final String EXTRA_SELECTED_STATES = "com.miletix.uadmin.dialog.FilterDialog.EXTRA_SELECTED_STATES";
    public static final String EXTRA_KEYWORD = "com.miletix.uadmin.dialog.FilterDialog.EXTRA_KEYWORD";

    /**
     * Request codes handed to the child pickers; onActivityResult switches on them to tell which
     * selection came back.
     */
    private static final int REQUEST_CODE_FILTER_LOCATION_TYPE = 1;
    private static final int REQUEST_CODE_FILTER_LOCATION_STATUS = 2;

    /**
     * Starts empty and is replaced when the loader finishes, so a type picker opened before then
     * is offered no types.
     */
    private ArrayList<DeviceType> allDeviceTypes;
    private ArrayList<DeviceStatus> allDeviceStatus;
    /**
     * onCreate sets both selections either to new empty lists or to the lists that
     * onSaveInstanceState stored.
     */
    private ArrayList<DeviceType> selectedTypes;
    private ArrayList<DeviceStatus> selectedStates;

    /**
     * Only installation and maintenance are accepted; any other value, null included, throws
     * IllegalArgumentException before the dialog is built. The request code comes back unchanged
     * when doFilter delivers the result.
     */
    public static FilterDialog newInstance(Fragment targetFragment, int requestCode, Parcelable parcelable, Action action) {
        if (action != Action.installation && action != Action.maintenance) {
            throw new IllegalArgumentException("Action must be installation or maintenance");
        }
        FilterDialog filterDialog = new FilterDialog();
        filterDialog.setArguments(getCallingArguments(parcelable, action));
        filterDialog.setTargetFragment(targetFragment, requestCode);
        return filterDialog;
    }

    /**
     * Both values are stored as Parcelables in the arguments bundle, where onCreate and doFilter
     * read them later.
     */
    private static Bundle getCallingArguments(Parcelable parcelable, Action action) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_PARCELABLE, parcelable);
        bundle.putParcelable(EXTRA_ACTION, action);
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null state means a fresh dialog; otherwise the selections saved in onSaveInstanceState
        // are restored so a recreated dialog keeps the user's choices.
        if (savedInstanceState == null) { // First time
            selectedTypes = new ArrayList<>();
            selectedStates = new ArrayList<>();
        } else {
            selectedTypes = savedInstanceState.getParcelableArrayList(EXTRA_SELECTED_TYPES);
            selectedStates = savedInstanceState.getParcelableArrayList(EXTRA_SELECTED_STATES);
        }
        // Reads the arguments that newInstance stored, so the dialog depends on being created
        // through that factory.
        Action action = getArguments().getParcelable(EXTRA_ACTION);

        // Installation offers every status from DeviceStatus.getAll(); any other action, which
        // after newInstance can only be maintenance, offers just green, red, yellow and grey.
        if (action == Action.installation) {
            allDeviceStatus = new ArrayList<>(DeviceStatus.getAll());
        } else {
            allDeviceStatus = new ArrayList<>(Arrays.asList(
                    DeviceStatus.green, DeviceStatus.red, DeviceStatus.yellow, DeviceStatus.grey));
        }
        allDeviceTypes = new ArrayList<>();
        // Loader id 0 is the only one started; if a loader with that id already exists, initLoader
        // reuses it rather than creating a new one.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(EXTRA_SELECTED_TYPES, selectedTypes);
        outState.putParcelableArrayList(EXTRA_SELECTED_STATES, selectedStates);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.action_filter);
        final View view = inflater.inflate(R.layout.dialog_filter, container, false);

        // A ToggleButton flips its own checked state when clicked; the second statement flips it
        // back, so the toggle changes only when filterLocationType reports a selection.
        view.findViewById(R.id.button_filterLocationType).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openFilterLocationType();
                        ((ToggleButton) v).setChecked(!((ToggleButton) v).isChecked());
                    }
                });

        view.findViewById(R.id.button_filterLocationState).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openFilterLocationState();
                        ((ToggleButton) v).setChecked(!((ToggleButton) v).isChecked());
                    }
                });

        ((EditText)view.findViewById(R.id.editText_filterLocationId)).addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit of the keyword re-evaluates whether the button reads get-all or
                // filter.
                changeButton(view);
            }
        });

        // The result is sent before dismissing, while getView still returns the view that doFilter
        // reads the keyword from.
        view.findViewById(R.id.filter_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doFilter();
                dismiss();
            }
        });
        // Cancel dismisses without calling the target, so the caller receives no result at all.
        view.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        ((EditText)getView().findViewById(R.id.editText_filterLocationId)).addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A selection is replaced only on RESULT_OK; any other result code leaves the previous
        // selection and toggle untouched.
        switch (requestCode) {
            case REQUEST_CODE_FILTER_LOCATION_TYPE:
                if (resultCode == Activity.RESULT_OK) {
                    ArrayList<DeviceType> selectedTypes = data.getParcelableArrayListExtra(FilterTypeDialog.EXTRA_SELECTED_TYPES);
                    filterLocationType(selectedTypes);
                }
                break;
            case REQUEST_CODE_FILTER_LOCATION_STATUS:
                if (resultCode == Activity.RESULT_OK) {
                    // States are read under FilterTypeDialog.EXTRA_SELECTED_TYPES, the same key as
                    // the type result.
                    ArrayList<DeviceStatus> selectedStates = data.getParcelableArrayListExtra(FilterTypeDialog.EXTRA_SELECTED_TYPES);
                    filterLocationState(selectedStates);
                }
                break;
        }
    }

    /**
     * Delivers the result by calling the target fragment's onActivityResult directly with
     * RESULT_OK and the request code given to newInstance. The keyword is the raw text of the
     * field, so it is an empty string when nothing was typed.
     */
    private void doFilter() {
        Intent result = new Intent();
        Bundle arguments = getArguments();

        result.putExtra(EXTRA_ACTION, (Parcelable) arguments.getParcelable(EXTRA_ACTION));
        result.putExtra(EXTRA_PARCELABLE, (Parcelable) arguments.getParcelable(EXTRA_PARCELABLE));
        result.putExtra(EXTRA_SELECTED_TYPES, selectedTypes);
        result.putExtra(EXTRA_SELECTED_STATES, selectedStates);
        result.putExtra(EXTRA_KEYWORD, ((EditText) getView().findViewById(R.id.editText_filterLocationId)).getText().toString());

        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, result);
    }

    /**
     * Replaces the stored selection, checks the toggle only when the list is non-empty, and
     * refreshes the button label; for example, picking two types checks the toggle and switches
     * the label to filter.
     */
    private void filterLocationType(ArrayList<DeviceType> selectedTypes) {
        this.selectedTypes = selectedTypes;
        ((ToggleButton) getView().findViewById(R.id.button_filterLocationType)).setChecked(!selectedTypes.isEmpty());
        changeButton(getView());
    }

    private void filterLocationState(ArrayList<DeviceStatus> selectedStates) {
        this.selectedStates = selectedStates;
        ((ToggleButton) getView().findViewById(R.id.button_filterLocationState)).setChecked(!selectedStates.isEmpty());
        changeButton(getView());
    }

    /**
     * The get-all label is chosen only when no types, no states and an empty keyword are all true;
     * a keyword such as "A1" alone is enough to switch the label to action_filter.
     */
    private void changeButton(View view) {
        int resString;
        boolean noFilter = selectedTypes.isEmpty() && selectedStates.isEmpty() &&  ((EditText)getView().findViewById(R.id.editText_filterLocationId)).getText().toString().equals("");
        if (noFilter) {
            resString = R.string.action_get_all;
        } else {
            resString = R.string.action_filter;
        }
        ((Button) view.findViewById(R.id.filter_button)).setText(resString);
    }

    /**
     * Passes the full type list and the current selection, targeting this dialog with its request
     * code so the choice returns to onActivityResult.
     */
    private void openFilterLocationType() {
        FilterTypeDialog<DeviceType> dialog = FilterTypeDialog.newInstance(this, REQUEST_CODE_FILTER_LOCATION_TYPE,
                getString(R.string.title_filter_location_type_dialog), allDeviceTypes, selectedTypes);
        dialog.show(getFragmentManager(), null);
    }

    /**
     * Same flow as the type picker, but with the status list that onCreate chose from the action.
     */
    private void openFilterLocationState() {
        FilterTypeDialog<DeviceStatus> dialog = FilterTypeDialog.newInstance(this, REQUEST_CODE_FILTER_LOCATION_STATUS,
                getString(R.string.title_filter_location_status_dialog), allDeviceStatus, selectedStates);
        dialog.show(getFragmentManager(), null);
    }

    @Override
    public Loader<MyLoader.LoaderData<List<DeviceType>>> onCreateLoader(int id, Bundle args) {
        // Only loader id 0 is ever started, so id and args are not consulted.
        return new DeviceTypeBaseLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<MyLoader.LoaderData<List<DeviceType>>> loader, MyLoader.LoaderData<List<DeviceType>> data) {
        // Swaps the empty placeholder for a copy of the loaded list, so a type picker opened after
        // this point offers the loaded types.
        allDeviceTypes = new ArrayList<>(data.data);
    }

    @Override
    public void onLoaderReset(Loader<MyLoader.LoaderData<List<DeviceType>>> loader) {
    }
}
