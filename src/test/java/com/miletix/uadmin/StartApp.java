package com.miletix.uadmin;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.miletix.server.MiletixServer;
import com.miletix.uadmin.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the Miletix stand-in, launches the app's launcher activity and prints its screen.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * A runnable entry point written as a test. It asserts nothing and prints the first screen.
     * The server stops however the run ends.
     */
    @Test
    public void start() throws Exception {
        MiletixServer server = MiletixServer.start();
        try {
            LoginActivity login = MiletixTestCase.start(LoginActivity.class, MiletixTestCase.launcherIntent());
            Spinner servers = (Spinner) login.findViewById(R.id.spinner_server);
            // The spinner's adapter is set asynchronously, so the printout waits for it.
            MiletixTestCase.waitFor(() -> servers.getAdapter() != null);

            System.out.println("Miletix stand-in: " + server.getBaseUrl()
                    + "  user: " + server.getUser().get("email").asText()
                    + "  password: " + server.getUser().get("password").asText());
            System.out.println("title:    " + login.getSupportActionBar().getTitle());
            System.out.println("subtitle: " + login.getSupportActionBar().getSubtitle());
            print(login.findViewById(R.id.f_for_fragment));
            // On a fresh device no server is kept yet, so the list is empty until one is added.
            System.out.println("servers:  " + (servers.getCount() == 0 ? "(none yet: add new server)" : ""));
            for (int i = 0; i < servers.getCount(); i++)
                System.out.println("  " + servers.getItemAtPosition(i));
        } finally {
            server.stop();
        }
    }

    /**
     * Prints only leaf views, depth first. Views of other kinds print nothing.
     */
    private static void print(View view) {
        // The order matters: CompoundButton and EditText are both TextViews, and CompoundButton is
        // also a Button. Checking TextView first would print them all as plain text.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
        } else if (view instanceof CompoundButton) {
            // Prints a checkbox or switch as "[x]" or "[ ]" followed by its text.
            System.out.println("[" + (((CompoundButton) view).isChecked() ? "x" : " ") + "] " + ((CompoundButton) view).getText());
        } else if (view instanceof Button) {
            System.out.println("[ " + ((Button) view).getText() + " ]");
        } else if (view instanceof EditText) {
            System.out.println(((EditText) view).getHint() + ": " + ((EditText) view).getText());
        } else if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        }
    }
}
