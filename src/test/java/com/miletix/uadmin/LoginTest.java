/*
 * Drives the login screen on a simulated device against a local test server that the shared base
 * class starts for each test. The tests check what a successful login, a wrong password and a
 * login with no servers leave behind. Before the launcher activity starts, each test writes the
 * kept server list through ServerController, and the server spinner is filled from that list. A
 * login counts as successful when the next activity starts. Stored state is then read back through
 * UserController and ServerController.
 */
package com.miletix.uadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.miletix.uadmin.activity.LoginActivity;
import com.miletix.uadmin.activity.MainActivity;
import com.miletix.uadmin.controller.ServerController;
import com.miletix.uadmin.controller.UserController;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends MiletixTestCase {

    /**
     * The server list loads asynchronously, so this waits for the spinner's adapter. Without the
     * wait, getCount would run before an adapter exists.
     */
    private Spinner servers(LoginActivity login) throws Exception {
        Spinner spinner = (Spinner) login.findViewById(R.id.spinner_server);
        waitFor(() -> spinner.getAdapter() != null);
        return spinner;
    }

    private static String text(LoginActivity login, int id) {
        return ((EditText) login.findViewById(id)).getText().toString();
    }

    @Test
    public void loginKeepsSessionAndLoginData() throws Exception {
        // An extra server is added before the test server, so the spinner holds two rows. Position
        // 1 is expected to be the test server, and the check after logout confirms that its URL
        // was remembered.
        new ServerController(RuntimeEnvironment.getApplication()).addServer("http://127.0.0.1:9", "/none");
        keepServer();
        LoginActivity login = start(LoginActivity.class, launcherIntent());
        assertEquals(2, servers(login).getCount());
        servers(login).setSelection(1);
        type(login, R.id.editText_email, "tech@miletix.com");
        type(login, R.id.editText_password, "secret");
        ((CheckBox) login.findViewById(R.id.checkBox_savePassword)).setChecked(true);
        ((EditText) login.findViewById(R.id.editText_password)).onEditorAction(EditorInfo.IME_ACTION_GO);
        MainActivity main = next(login, MainActivity.class);

        UserController user = new UserController(RuntimeEnvironment.getApplication());
        assertNotNull(user.getUserToken());
        assertEquals(server.getBaseUrl(), user.getServer());

        // started again while logged in: straight to the projects
        LoginActivity again = start(LoginActivity.class, launcherIntent());
        // Starting the app again while a token is stored finishes the login screen at once and
        // starts the main screen.
        assertTrue(again.isFinishing());
        next(again, MainActivity.class);

        // Logging out returns to a new login screen, which refills the email, the saved password
        // and the chosen server.
        shadowOf(main).clickMenuItem(R.id.action_logout);
        LoginActivity afterLogout = next(main, LoginActivity.class);
        assertEquals("tech@miletix.com", text(afterLogout, R.id.editText_email));
        assertEquals("secret", text(afterLogout, R.id.editText_password));
        assertEquals(server.getBaseUrl(), servers(afterLogout).getSelectedItem().toString());
    }

    @Test
    public void wrongPasswordShowsErrorAndStays() throws Exception {
        keepServer();
        LoginActivity login = start(LoginActivity.class, launcherIntent());
        servers(login);
        type(login, R.id.editText_email, "tech@miletix.com");
        type(login, R.id.editText_password, "wrong");
        login.findViewById(R.id.button_login).performClick();
        waitForToast("Wrong email or password");
        // No activity starts and no token is stored, so the user stays on the login screen.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(new UserController(RuntimeEnvironment.getApplication()).getUserToken());
        // the password is not kept unless asked
        assertNull(new ServerController(RuntimeEnvironment.getApplication()).getLastPassword());
    }

    @Test
    public void loginWithoutServerAsksForOne() throws Exception {
        LoginActivity login = start(LoginActivity.class, launcherIntent());
        // No server is kept, so the spinner has zero rows and the login click only shows a toast.
        assertEquals(0, servers(login).getCount());
        type(login, R.id.editText_email, "tech@miletix.com");
        type(login, R.id.editText_password, "secret");
        login.findViewById(R.id.button_login).performClick();
        waitForToast("No servers");
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
