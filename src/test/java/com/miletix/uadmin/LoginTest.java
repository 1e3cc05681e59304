package com.miletix.uadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Spinner;

import com.miletix.uadmin.activity.LoginActivity;
import com.miletix.uadmin.activity.MainActivity;
import com.miletix.uadmin.controller.UserController;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends MiletixTestCase {

    @Test
    public void launcherStartsLoginScreen() throws Exception {
        keepServer();
        LoginActivity login = start(LoginActivity.class, launcherIntent());
        Spinner spinner = (Spinner) login.findViewById(R.id.spinner_server);
        waitFor(() -> spinner.getAdapter() != null);
        assertEquals(server.getBaseUrl(), spinner.getSelectedItem().toString());
        assertTrue(login.getSupportActionBar().getTitle().toString().startsWith("uAdmin v"));
    }

    @Test
    public void loginOpensMainAndKeepsToken() throws Exception {
        MainActivity main = login();
        assertNotNull(main);
        UserController user = new UserController(RuntimeEnvironment.getApplication());
        assertNotNull(user.getUserToken());
        assertEquals(server.getBaseUrl(), user.getServer());
    }
}
