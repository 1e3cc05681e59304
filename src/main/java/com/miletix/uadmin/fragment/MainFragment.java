/*
 * Lists the user's projects loaded by MainLoader and offers refresh, search and logout from the
 * options menu. Tapping a project opens an OptionSelectorDialog limited to the actions its
 * permissions allow; the chosen option and project come back through onActivityResult and open
 * ProjectActivity in the matching mode. A second loader, id 1, supplies an optional string that,
 * when present, reveals an upload button opening that string as a URI. Search text entered in an
 * EditTextDialog is passed on to SearchActivity.
 */
package com.miletix.uadmin.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.miletix.uadmin.Action;
import com.miletix.uadmin.R;
import com.miletix.uadmin.activity.ProjectActivity;
import com.miletix.uadmin.activity.SearchActivity;
import com.miletix.uadmin.adapter.ProjectAdapter;
import com.miletix.uadmin.dialog.EditTextDialog;
import com.miletix.uadmin.dialog.OptionSelectorDialog;
import com.miletix.uadmin.domain.Project;
import com.miletix.uadmin.helper.LogoutHelper;
import com.miletix.uadmin.task.MainLoader;
import com.miletix.uadmin.task.MyLoader;

import java.util.ArrayList;
import java.util.List;

public class MainFragment extends MiletixListFragment<Project> {

    /**
     * Both dialogs report back through onActivityResult, so the two request codes must stay
     * distinct.
     */
    private static final int REQUEST_CODE_ACTION_SELECTOR = 1;
    private static final int REQUEST_CODE_SEARCH = 2;

    public static MainFragment newInstance() {
        return new MainFragment();
    }

    @Override
    protected int getEmptyText() {
        return R.string.prompt_no_projects;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final LoaderManager loaderManager = getLoaderManager();
        // Loader 0 uses this fragment's callbacks and produces the project list; the flag from
        // createArgsLoader reaches MainLoader through onCreateLoader.
        loaderManager.initLoader(0, createArgsLoader(false), this);
        // Loader 1 has its own callbacks so its string result is kept separate from the project
        // list handled by this fragment.
        loaderManager.initLoader(1, null, new LoaderManager.LoaderCallbacks<MyLoader.LoaderData<String>>() {
            @Override
            public Loader<MyLoader.LoaderData<String>> onCreateLoader(int id, Bundle args) {
                return null;
            }

            @Override
            public void onLoadFinished(Loader<MyLoader.LoaderData<String>> loader, final MyLoader.LoaderData<String> data) {
                // The upload button stays hidden unless the load finished without an exception and
                // returned a non-null value; data is final so the click listener can read it
                // later.
                if (data.exception == null && data.data != null) {
                    View button = getView().findViewById(R.id.button_upload);
                    button.setVisibility(View.VISIBLE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            uploadApp(data.data);
                        }
                    });
                }
            }

            @Override
            public void onLoaderReset(Loader<MyLoader.LoaderData<String>> loader) {
            }
        });
        ((AppCompatActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(true);
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked.
        setHasOptionsMenu(true);
    }

    @Override
    protected Bundle createArgsLoader(boolean forceRefresh) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARG_FORCE_REFRESH, forceRefresh);
        return bundle;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            case R.id.action_refresh:
                refresh();
                break;
            case R.id.action_search:
                search();
                break;
            case R.id.action_logout:
                logout();
                break;
            default:
                // Unknown items are handed to the superclass, and its answer becomes the return
                // value.
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_main, container, false);
        // The list view built by the superclass is inflated against the main layout and then added
        // to it, so the layout wraps the list.
        View listView = super.onCreateView(inflater, view, savedInstanceState);
        view.addView(listView);
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_ACTION_SELECTOR:
                if (resultCode == Activity.RESULT_OK) {
                    // The project given to the dialog as its data item comes back under
                    // EXTRA_DATA, paired with the chosen Action under EXTRA_OPTION.
                    Project project = data.getParcelableExtra(OptionSelectorDialog.EXTRA_DATA);
                    Action action = data.getParcelableExtra(OptionSelectorDialog.EXTRA_OPTION);
                    switch (action) {
                        case maintenance:
                            openMaintenance(project);
                            break;
                        case installation:
                            openInstallation(project);
                            break;
                        default:
                            // Any Action other than the two the dialog was offered ends in a
                            // RuntimeException.
                            throw new RuntimeException("wtf?");
                    }
                }
                break;
            case REQUEST_CODE_SEARCH:
                if (resultCode == Activity.RESULT_OK) {
                    // The text typed in the search dialog is forwarded to SearchActivity by the
                    // overloaded search(String).
                    String search = data.getStringExtra(EditTextDialog.EXTRA_STRING);
                    search(search);
                }
                break;
        }
    }

    private void uploadApp(String url) {
        // The loaded string is parsed as a URI and opened with ACTION_VIEW, leaving the choice of
        // app to the system.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private void search() {
        EditTextDialog.newInstance(this, REQUEST_CODE_SEARCH, getString(R.string.title_search_dialog))
                .show(getFragmentManager(), null);
    }

    private void logout() {
        LogoutHelper.logout(getActivity());
    }

    private void openMaintenance(Project project) {
        startActivity(ProjectActivity.getCallingIntentMaintenance(getActivity(), project));
    }

    private void openInstallation(Project project) {
        startActivity(ProjectActivity.getCallingIntentInstallation(getActivity(), project));
    }

    private void search(String search) {
        startActivity(SearchActivity.getCallingIntent(getActivity(), search));
    }

    @Override
    protected void onItemClicked(Project item) {
        List<Action> actions = new ArrayList<>();
        // Actions are added in a fixed order, installation before maintenance; a project with
        // neither permission yields an empty array for the dialog.
        if (item.hasPermission("Installation")) {
            actions.add(Action.installation);
        }
        if (item.hasPermission("Maintenance")) {
            actions.add(Action.maintenance);
        }
        OptionSelectorDialog.newInstance(this, REQUEST_CODE_ACTION_SELECTOR,
                getString(R.string.title_select_action_dialog), item, actions.toArray(new Action[actions.size()]))
                .show(getFragmentManager(), null);
    }

    @Override
    public Loader<MyLoader.LoaderData<List<Project>>> onCreateLoader(int id, Bundle args) {
        // The boolean in args comes from createArgsLoader; args is read without a null check, so
        // this loader is always started with a bundle.
        return new MainLoader(getActivity(), args.getBoolean(ARG_FORCE_REFRESH));
    }

    @Override
    public void onLoadFinished2(Loader<MyLoader.LoaderData<List<Project>>> loader, List<Project> data) {
        // A new adapter is built on every load, replacing the previous list contents.
        setListAdapter(new ProjectAdapter(getActivity(), data));
        ((AppCompatActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);
    }

}
