/*
 * Walks the server list screen, opened from the login screen, through adding, editing and deleting
 * servers. Each server is entered through a dialog with domain and path fields. Afterwards the
 * test checks that the list rows, the stored servers and the login spinner all agree. Dialogs are
 * found through ShadowDialog, so the latest one is cleared after each answer; the next lookup then
 * waits for a new dialog.
 */
package com.miletix.uadmin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ActionMode;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.miletix.uadmin.activity.LoginActivity;
import com.miletix.uadmin.activity.ManageServersActivity;
import com.miletix.uadmin.controller.ServerController;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class ManageServersTest extends MiletixTestCase {

    /**
     * Clearing ShadowDialog after confirming makes the next dialog() call wait for a fresh dialog.
     * Otherwise it would return this one, which is already answered.
     */
    private static void fillServerDialog(String domain, String path) throws Exception {
        Dialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.editText_domain)).setText(domain);
        ((EditText) dialog.findViewById(R.id.editText_path)).setText(path);
        answer(true);
        ShadowDialog.reset();
    }

    @Test
    public void serversAreAddedEditedAndDeleted() throws Exception {
        LoginActivity login = start(LoginActivity.class, launcherIntent());
        login.findViewById(R.id.button_addNewServer).performClick();
        // Peeking leaves the intent queued, so next() can still find it. The intent is kept to
        // deliver a result back to the login screen at the end.
        Intent manageIntent = shadowOf(login).peekNextStartedActivity();
        ManageServersActivity manage = next(login, ManageServersActivity.class);

        // the add dialog opens with the screen
        fillServerDialog(server.getBaseUrl(), "");
        shadowOf(manage).clickMenuItem(R.id.action_add_new_server);
        fillServerDialog("http://127.0.0.1:9", "/a");
        shadowOf(manage).clickMenuItem(R.id.action_add_new_server);
        fillServerDialog("http://127.0.0.1:9", "/b");
        // Three servers exist now: the test server with an empty path, then the same domain with
        // "/a" and "/b".
        ListView list = list(manage, 3);

        // edit: the dialog comes filled with the server
        tapRow(list, "/a");
        Dialog edit = dialog();
        assertEquals("http://127.0.0.1:9", ((EditText) edit.findViewById(R.id.editText_domain)).getText().toString());
        assertEquals("/a", ((EditText) edit.findViewById(R.id.editText_path)).getText().toString());
        fillServerDialog("http://127.0.0.1:9", "/c");
        // A row's text is the domain followed by the path, so the edited row 1 becomes the domain
        // plus "/c". The test waits because saving and reloading are asynchronous.
        waitFor(() -> list.getAdapter().getItem(1).toString().equals("http://127.0.0.1:9/c"));

        // delete: two chosen in the action mode
        list.setItemChecked(1, true);
        list.setItemChecked(2, true);
        // Checking two rows in multi-choice mode starts an action mode held in a private ListView
        // field, read here by reflection. Its title counts the chosen rows.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        assertEquals("2 selected", mode.getTitle().toString());
        // The fragment holding the list acts as its multi-choice listener, so delete is fired by
        // calling it with a fake menu item.
        AbsListView.MultiChoiceModeListener listener = (AbsListView.MultiChoiceModeListener) manage
                .getSupportFragmentManager().findFragmentById(R.id.f_for_fragment);
        listener.onActionItemClicked(mode, new RoboMenuItem(R.id.action_delete));
        list(manage, 1);
        // Rows 1 and 2 are deleted, leaving only the test server both in the list and in storage.
        assertEquals(1, new ServerController(RuntimeEnvironment.getApplication()).getServers().size());

        // back on the login screen, the spinner shows the kept list
        manage.finish();
        // Even a cancelled result makes the login screen reload its spinner from the stored list.
        shadowOf(login).receiveResult(manageIntent, Activity.RESULT_CANCELED, null);
        Spinner spinner = (Spinner) login.findViewById(R.id.spinner_server);
        waitFor(() -> spinner.getAdapter() != null && spinner.getCount() == 1);
        assertEquals(server.getBaseUrl(), spinner.getItemAtPosition(0).toString());
    }
}
