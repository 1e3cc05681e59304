/*
 * Checks the projects screen reached after login. It covers listing, per-project action choices,
 * refresh, logout through back with confirmation, and an expired session. Each test logs in with
 * the base class helper, then waits on row counts, option dialogs, toasts and the next started
 * activity. One helper calls the server directly with the session token to tell whether the server
 * still accepts that session.
 */
package com.miletix.uadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.miletix.uadmin.activity.LoginActivity;
import com.miletix.uadmin.activity.MainActivity;
import com.miletix.uadmin.activity.ProjectActivity;
import com.miletix.uadmin.controller.UserController;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;

public class MainTest extends MiletixTestCase {

    /**
     * Calls the projects endpoint outside the app, with the token in the IDENTITY_KEY header, and
     * returns only the HTTP status. It shows the server-side effect of logout: 200 while logged
     * in, 401 after.
     */
    private int projectsAnswer(String token) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(server.getBaseUrl() + "/projects").openConnection();
        conn.setRequestProperty("IDENTITY_KEY", token);
        return conn.getResponseCode();
    }

    @Test
    public void projectsAreListedAndOpenedByPermission() throws Exception {
        MainActivity main = login();
        ListView list = list(main, 2);

        // Each project offers only the actions its permissions allow, in a fixed order. One
        // project offers Maintenance alone, the other offers Installation then Maintenance.
        tapRow(list, "Madrid Lighting");
        assertEquals("Maintenance", options());
        tapRow(list, "Barcelona Parking");
        assertEquals("Installation, Maintenance", options());
        choose("Installation");
        ProjectActivity project = next(main, ProjectActivity.class);
        assertEquals("Installation", project.getSupportActionBar().getTitle().toString());
        assertEquals("Barcelona Parking", project.getSupportActionBar().getSubtitle().toString());

        // refresh reads the projects again
        ((ObjectNode) server.getUser()).putArray("projects");
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        assertEquals("No projects", ((TextView) list(main, 0).getEmptyView()).getText().toString());
    }

    @Test
    public void backAndYesLogsOutEverywhere() throws Exception {
        MainActivity main = login();
        list(main, 2);
        tapRow((ListView) main.findViewById(android.R.id.list), "Madrid Lighting");
        choose("Maintenance");
        ProjectActivity project = next(main, ProjectActivity.class);
        String token = new UserController(RuntimeEnvironment.getApplication()).getUserToken();
        assertEquals(200, projectsAnswer(token));

        // The first back press is answered No, which starts nothing and keeps the token. The
        // second is answered Yes and logs out.
        main.onBackPressed();
        answer(false);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNotNull(new UserController(RuntimeEnvironment.getApplication()).getUserToken());

        main.onBackPressed();
        answer(true);
        next(main, LoginActivity.class);
        assertNull(new UserController(RuntimeEnvironment.getApplication()).getUserToken());
        // Logout finishes the project screen opened above as well as the main screen.
        assertTrue(main.isFinishing() && project.isFinishing());
        // The server may revoke the session after the local logout has finished, so this polls
        // until the old token gets 401.
        waitFor(() -> projectsAnswer(token) == 401);
    }

    @Test
    public void expiredSessionLogsOut() throws Exception {
        MainActivity main = login();
        list(main, 2);
        // After the server drops all sessions, the next request the refresh makes fails. The app
        // then shows a toast, clears the token and returns to login.
        server.expireSessions();
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        waitForToast("Your session has expired");
        next(main, LoginActivity.class);
        assertNull(new UserController(RuntimeEnvironment.getApplication()).getUserToken());
        assertTrue(main.isFinishing());
    }
}
