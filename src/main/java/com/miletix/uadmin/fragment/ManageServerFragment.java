/*
 * Lists the stored servers and lets the user add, edit and delete them through ServerController.
 * Adding and editing both go through AddNewServerDialog, which returns the domain and path, plus
 * the list position when editing, to onActivityResult. Deletion uses the list's multi-choice
 * action mode: checked positions are collected and removed together. Every change calls refresh so
 * the ServerLoader reloads and the adapter is rebuilt.
 */
package com.miletix.uadmin.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.miletix.uadmin.R;
import com.miletix.uadmin.adapter.ServerAdapter;
import com.miletix.uadmin.controller.ServerController;
import com.miletix.uadmin.dialog.AddNewServerDialog;
import com.miletix.uadmin.domain.Server;
import com.miletix.uadmin.task.MyLoader;
import com.miletix.uadmin.task.ServerLoader;

import java.util.ArrayList;
import java.util.List;

public class ManageServerFragment extends MiletixFragment<List<Server>>
        implements AbsListView.MultiChoiceModeListener, AdapterView.OnItemClickListener {

    /**
     * The add and edit dialogs share one dialog class, so these codes tell the two results apart
     * in onActivityResult.
     */
    private static final int REQUEST_CODE_ADD_NEW_SERVER = 1;
    private static final int REQUEST_CODE_EDIT_SERVER = 2;

    private ServerController serverController;

    public static ManageServerFragment newInstance() {
        return new ManageServerFragment();
    }

    @Override
    protected int getEmptyText() {
        return R.string.prompt_no_servers;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLoaderManager().initLoader(0, createArgsLoader(false), this);
        ((AppCompatActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(true);
        serverController = new ServerController(getActivity());
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final ListView listView = getListView();
        // Modal multiple choice starts an action mode on long press and routes selection events to
        // this fragment's MultiChoiceModeListener methods.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(this);
        listView.setOnItemClickListener(this);
        // The add dialog opens on first creation only; after recreation the shown dialog is
        // restored by the fragment manager instead.
        if (savedInstanceState == null) {
            showDialogAddNewServer();
        }
    }

    @Override
    protected Bundle createArgsLoader(boolean forceRefresh) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARG_FORCE_REFRESH, forceRefresh);
        return bundle;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.manage_server_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            case R.id.action_add_new_server:
                showDialogAddNewServer();
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

    private void showDialogAddNewServer() {
        // Position -1 and null domain and path mean a new server with empty fields, in contrast
        // with the edit path in onItemClick.
        AddNewServerDialog.newInstance(this, REQUEST_CODE_ADD_NEW_SERVER,
                getString(R.string.title_add_new_server_dialog), -1, null, null).show(getFragmentManager(), null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_ADD_NEW_SERVER:
                if (resultCode == Activity.RESULT_OK) {
                    final String domain = data.getStringExtra(AddNewServerDialog.EXTRA_DOMAIN);
                    final String path = data.getStringExtra(AddNewServerDialog.EXTRA_PATH);
                    addNewServer(domain, path);
                }
                break;
            case REQUEST_CODE_EDIT_SERVER:
                if (resultCode == Activity.RESULT_OK) {
                    final String domain = data.getStringExtra(AddNewServerDialog.EXTRA_DOMAIN);
                    final String path = data.getStringExtra(AddNewServerDialog.EXTRA_PATH);
                    // The edited position travels through the dialog so modifyServer updates the
                    // same entry that was tapped.
                    final int position = data.getIntExtra(AddNewServerDialog.EXTRA_POSITION, 1);
                    modifyServer(position, domain, path);
                }
                break;
        }
    }

    private void modifyServer(int position, String newDomain, String newPath) {
        // Each change is written through the controller first and then refresh reloads the list so
        // the adapter reflects it.
        serverController.modifyServer(position, newDomain, newPath);
        refresh();
    }

    private void addNewServer(String domain, String path) {
        serverController.addServer(domain, path);
        refresh();
    }

    private void deleteServers(List<Integer> positions) {
        serverController.removeServer(positions);
        refresh();
    }

    @Override
    public Loader<MyLoader.LoaderData<List<Server>>> onCreateLoader(int id, Bundle args) {
        return new ServerLoader(getActivity());
    }

    @Override
    public void onLoadFinished2(Loader<MyLoader.LoaderData<List<Server>>> loader, List<Server> data) {
        // A new ServerAdapter replaces the old one on each load, so checked positions refer to the
        // freshly loaded order.
        setListAdapter(new ServerAdapter(getActivity(), data));
        ((AppCompatActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.search_menu_action_mode, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False tells the framework the action mode menu was not changed.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Clearing choices when the mode closes leaves no stale checks behind for the next
        // selection.
        getListView().clearChoices();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB) @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        int quantity = getListView().getCheckedItemCount();
        String title;
        // One checked item uses the singular string; any other count, including zero, uses the
        // plural one, each formatted with the count, e.g. 3 gives the plural text with 3.
        if (quantity == 1) {
            title = getString(R.string.prompt_selected_one, quantity);
        } else {
            title = getString(R.string.prompt_selected_other, quantity);
        }
        mode.setTitle(title);
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            case R.id.action_delete:
                // Positions are read before mode.finish, because finishing the mode clears the
                // checked items in onDestroyActionMode.
                deleteServers(getPositions(getListView().getCheckedItemPositions()));
                mode.finish();
                break;
            default:
                // Returning false lets items this code does not handle fall through to other
                // handlers.
                consumed = false;
                break;
        }
        return consumed;
    }

    /**
     * Turns the list's checked map into the positions still marked true, in ascending key order.
     */
    private List<Integer> getPositions(SparseBooleanArray checkedItems) {
        List<Integer> positions = new ArrayList<>();
        // A null map yields an empty list, so deleteServers still runs with no positions.
        if (checkedItems != null) {
            int size = checkedItems.size();
            for (int i = 0; i < size; i++) {
                // The map can keep entries for items that were unchecked again, stored as false,
                // so only true values count; e.g. {0:true, 2:false, 3:true} gives [0, 3].
                if (checkedItems.valueAt(i)) {
                    positions.add(checkedItems.keyAt(i));
                }
            }
        }
        return positions;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped server's domain, path and position prefill the edit dialog, and the position
        // comes back in EXTRA_POSITION.
        final Server server = (Server) parent.getItemAtPosition(position);
        AddNewServerDialog.newInstance(this, REQUEST_CODE_EDIT_SERVER,
                getString(R.string.title_edit_server_dialog), position, server.getDomain(), server.getPath()).show(getChildFragmentManager(), null);
    }

}
