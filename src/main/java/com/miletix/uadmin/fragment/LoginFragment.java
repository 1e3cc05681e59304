/*
 * Shows a login form with a server spinner, prefilling the email and password from values stored
 * through ServerController and filling the spinner from a ServerLoader. On login it saves the
 * entered data, then runs a LoginTask with the selected server's URI, email and password. A
 * non-null token is stored through UserController, MainActivity is started and this activity
 * finishes; a null token shows an error toast. Adding a server opens ManageServersActivity, and
 * returning from it reloads the spinner.
 */
package com.miletix.uadmin.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.miletix.uadmin.R;
import com.miletix.uadmin.activity.MainActivity;
import com.miletix.uadmin.activity.ManageServersActivity;
import com.miletix.uadmin.controller.ServerController;
import com.miletix.uadmin.controller.UserController;
import com.miletix.uadmin.domain.Server;
import com.miletix.uadmin.task.LoginTask;
import com.miletix.uadmin.task.MyLoader;
import com.miletix.uadmin.task.ServerLoader;

import java.util.List;

public class LoginFragment extends MiletixFragmentNoList<List<Server>> {

    /**
     * Request code for ManageServersActivity; onActivityResult only reacts to this value.
     */
    private static final int REQUEST_CODE_ADD_NEW_SERVER = 1;

    private ServerController serverController;

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts the server list load with forceRefresh false; results arrive in onLoadFinished2,
        // which fills the spinner.
        getLoaderManager().initLoader(0, createArgsLoader(false), this);
        ((AppCompatActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(true);
        // Created in onCreate because onCreateView reads the saved email and password from it, and
        // onCreate runs first.
        serverController = new ServerController(getActivity());
    }

    @Override
    protected Bundle createArgsLoader(boolean forceRefresh) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARG_FORCE_REFRESH, forceRefresh);
        return bundle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        // Stored values are only applied on a fresh start; after recreation the views restore
        // their own text and check state, so they are not overwritten here.
        if (savedInstanceState == null) {
            String emailPrevious = serverController.getLastEmail();
            // With an email already known, focus moves straight to the password field.
            if (emailPrevious != null) {
                ((EditText) view.findViewById(R.id.editText_email)).setText(emailPrevious);
                ((EditText) view.findViewById(R.id.editText_password)).requestFocus();
            }
            String passwordPrevious = serverController.getLastPassword();
            // A stored password implies it was saved with the box checked, so the box is checked
            // again.
            if (passwordPrevious != null) {
                ((EditText) view.findViewById(R.id.editText_password)).setText(passwordPrevious);
                ((Checkable) view.findViewById(R.id.checkBox_savePassword)).setChecked(true);
            }
        }
        view.findViewById(R.id.button_login)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        login();
                    }
                });
        view.findViewById(R.id.button_addNewServer)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addNewServer();
                    }
                });
        ((EditText) view.findViewById(R.id.editText_password))
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_GO) {
                            login();
                        }
                        // Returning false leaves the event unconsumed, so the keyboard's default
                        // handling still runs after login starts.
                        return false;
                    }
                });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // The result code is ignored: the server list is reloaded whether or not the user
            // confirmed anything there.
            case REQUEST_CODE_ADD_NEW_SERVER:
                refresh();
                break;
        }
    }

    private void addNewServer() {
        startActivityForResult(ManageServersActivity.getCallingIntent(getActivity()), REQUEST_CODE_ADD_NEW_SERVER);
    }

    private void login() {
        final View view = getView();
        final String email = ((EditText) view.findViewById(R.id.editText_email)).getText().toString();
        final String password = ((EditText) view.findViewById(R.id.editText_password)).getText().toString();
        // Null when the spinner has no items, e.g. before the loader finishes or when no server is
        // configured.
        Server server = (Server) ((Spinner) view.findViewById(R.id.spinner_server)).getSelectedItem();
        if (server == null) {
            Toast.makeText(getActivity(), R.string.prompt_no_servers, Toast.LENGTH_LONG).show();
            return;
        }
        boolean savePassword = ((Checkable) view.findViewById(R.id.checkBox_savePassword)).isChecked();
        final String baseUrl = server.getUri();
        // When the save box is unchecked, null is stored in place of the password.
        saveLastLoginData(email, savePassword ? password : null, server);
        // baseUrl is captured here so the token is stored against the same server that was used
        // for the request.
        new LoginTask(getActivity()) {

            @Override
            protected void onPreExecute() {
                ((AppCompatActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(true);
            }

            @Override
            protected void onPostExecute(String userToken) {
                if (userToken != null) {
                    new UserController(getActivity()).setUserToken(userToken, baseUrl);
                    startActivity(MainActivity.getCallingIntent(getActivity()));
                    // Finishing after the start keeps the login screen out of the back stack.
                    getActivity().finish();
                } else {
                    Toast.makeText(getActivity(), R.string.error_login, Toast.LENGTH_LONG).show();
                }
                ((AppCompatActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);
            }

        }.execute(baseUrl, email, password);
    }

    private void saveLastLoginData(String email, String password, Server server) {
        serverController.setLastEmail(email);
        serverController.setLastPassword(password);
        serverController.setLastServer(server);
    }

    @Override
    public Loader<MyLoader.LoaderData<List<Server>>> onCreateLoader(int id, Bundle args) {
        return new ServerLoader(getActivity());
    }

    @Override
    public void onLoadFinished2(Loader<MyLoader.LoaderData<List<Server>>> loader, List<Server> data) {
        ArrayAdapter<Server> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, data);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinner = (Spinner) getView().findViewById(R.id.spinner_server);
        spinner.setAdapter(adapter);
        // indexOf matches the stored server by equals against the loaded list, so the spinner
        // reopens on the last used server.
        spinner.setSelection(data.indexOf(serverController.getLastServer()));
        ((AppCompatActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);
    }

}
