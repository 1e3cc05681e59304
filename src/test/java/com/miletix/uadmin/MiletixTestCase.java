package com.miletix.uadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.miletix.server.MiletixServer;
import com.miletix.uadmin.activity.LoginActivity;
import com.miletix.uadmin.activity.MainActivity;
import com.miletix.uadmin.activity.ProjectActivity;
import com.miletix.uadmin.activity.ZoneActivity;
import com.miletix.uadmin.controller.ApiController;
import com.miletix.uadmin.controller.DomainController;
import com.miletix.uadmin.controller.ServerController;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Runs the app against the Miletix stand-in, each test with a fresh server and a fresh device.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MiletixTestCase {
    protected MiletixServer server;

    @Before
    public void startServer() throws Exception {
        // Each test gets its own server, so data a test changes never reaches another test.
        server = MiletixServer.start();
        // the app's singletons outlive a test in Robolectric's sandbox
        Field instance = ApiController.class.getDeclaredField("instance");
        // The field is private, so it is cleared by reflection. Renaming it makes every test fail
        // with NoSuchFieldException.
        instance.setAccessible(true);
        instance.set(null, null);
        DomainController.removeInstance();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, as the app's tasks and loaders end */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 10 seconds and polls every 10 ms. The condition is checked only after
        // pending main-thread work has run, so a condition already true still runs that work
        // first.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Results that background tasks post to the main thread are delivered only here.
            // Without it, callbacks and loader results never arrive.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out");
            Thread.sleep(10);
        }
    }

    public static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /** Waits for the activity that the given one starts, checks its class and starts it */
    public static <T extends Activity> T next(Activity from, Class<T> activityClass) throws Exception {
        final Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent from the queue, so it is caught in the array,
        // the one place a lambda can write it.
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(activityClass.getName(), started[0].getComponent().getClassName());
        // A new activity is built from the intent. The one that started it is left as it is, not
        // paused or stopped.
        return start(activityClass, started[0]);
    }

    public static Intent launcherIntent() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The intent is null when the manifest declares no launcher activity.
        assertNotNull(intent);
        return intent;
    }

    /** Adds the stand-in as a kept server */
    protected void keepServer() {
        // An empty path keeps the server at its base URL alone.
        new ServerController(RuntimeEnvironment.getApplication()).addServer(server.getBaseUrl(), "");
    }

    /** Logs in as the seed's user from the launcher, as a user does, and gives the screen it opens */
    protected MainActivity login() throws Exception {
        keepServer();
        LoginActivity login = start(LoginActivity.class, launcherIntent());
        type(login, R.id.editText_email, server.getUser().get("email").asText());
        type(login, R.id.editText_password, server.getUser().get("password").asText());
        login.findViewById(R.id.button_login).performClick();
        return next(login, MainActivity.class);
    }

    /** Logs in and opens the project with the given action, from the projects list */
    protected ProjectActivity openProject(String project, String action) throws Exception {
        MainActivity main = login();
        tapRow(list(main, 2), project);
        choose(action);
        return next(main, ProjectActivity.class);
    }

    protected ObjectNode location(String pomId) {
        for (JsonNode location : server.getData().get("locations"))
            if (location.get("pomId").asText().equals(pomId))
                return (ObjectNode) location;
        // No location with that id fails the test, naming the id.
        throw new AssertionError(pomId);
    }

    /** Opens the zone with the given action, from the projects list and the zone filter with nothing chosen */
    protected ZoneActivity openZone(String project, String action, String zone, int zones) throws Exception {
        ProjectActivity projectActivity = openProject(project, action);
        tapRow(list(projectActivity, zones), zone);
        dialog().findViewById(R.id.filter_button).performClick();
        return next(projectActivity, ZoneActivity.class);
    }

    /** Gives a device or sensor id by writing it, in the dialogs that ask how */
    public static void writeId(String id) throws Exception {
        choose("Write identifier");
        ((EditText) dialog().findViewById(R.id.e_for_editText)).setText(id);
        answer(true);
    }

    /** Gives a device or sensor id by scanning its QR code, in the dialogs that ask how */
    public static void scanQr(Activity activity, String qr) throws Exception {
        choose("Scan QR");
        // Taking the request removes it from the queue. The result goes back with the SCAN_RESULT
        // extra, the key the scanner app's intent uses.
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", qr));
    }

    /**
     * The app's process is killed while another app is in front, then started again for the screen:
     * gives the activity created from the state it saved, kept in a parcel as the system keeps it.
     * What the process loses besides is dropped by whileKilled.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T restart(T activity, Runnable whileKilled) {
        Bundle saved = new Bundle();
        // Passing the state through a parcel keeps only what survives parceling, as it does across
        // a process death.
        new Instrumentation().callActivityOnSaveInstanceState(activity, saved);
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        // Rewinds the parcel so that readBundle starts at the first byte written.
        parcel.setDataPosition(0);
        // Runs after the state is saved and before the new activity exists, as a process death
        // falls between the two.
        whileKilled.run();
        // Keeps the old activity's dialogs from being taken for the new one's.
        ShadowDialog.reset();
        return Robolectric.buildActivity((Class<T>) activity.getClass(), activity.getIntent())
                .setup(parcel.readBundle(activity.getClassLoader())).get();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Waits for a dialog to show and gives it */
    public static Dialog dialog() throws Exception {
        // The latest dialog must also be showing, so a dismissed one is not returned.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Chooses the option with the given text in the options dialog that shows */
    public static void choose(String option) throws Exception {
        // Fails with ClassCastException if the latest dialog is not an AlertDialog.
        AlertDialog dialog = (AlertDialog) dialog();
        ListAdapter options = dialog.getListView().getAdapter();
        for (int i = 0; i < options.getCount(); i++) {
            if (options.getItem(i).toString().equals(option)) {
                shadowOf(dialog).clickOnItem(i);
                return;
            }
        }
        fail(option + " not offered");
    }

    /** The texts of the options of the options dialog that shows */
    public static String options() throws Exception {
        ListAdapter options = ((AlertDialog) dialog()).getListView().getAdapter();
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < options.getCount(); i++)
            texts.append(i == 0 ? "" : ", ").append(options.getItem(i));
        return texts.toString();
    }

    /** Taps the yes / ok (or no / cancel) button of the dialog that shows */
    public static void answer(boolean positive) throws Exception {
        AlertDialog dialog = (AlertDialog) dialog();
        dialog.getButton(positive ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the click's effects before returning, so the caller sees them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the list of the activity's fragment to hold the given number of rows */
    public static ListView list(Activity activity, int rows) throws Exception {
        waitFor(() -> {
            ListView list = (ListView) activity.findViewById(android.R.id.list);
            // The list is null until the fragment's view exists, and its adapter is null until the
            // data is loaded. An exact count means 0 waits for a set adapter that is empty.
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() == rows;
        });
        return (ListView) activity.findViewById(android.R.id.list);
    }

    private static boolean shows(View view, String text) {
        // Matches substrings, so "Madrid" matches "Madrid Lighting".
        if (view instanceof TextView)
            return ((TextView) view).getText().toString().contains(text);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    /** Taps the row whose item or view holds the given text */
    public static void tapRow(ListView list, String text) throws Exception {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A new row is made from the adapter, not taken from the screen, so rows scrolled out
            // of view are found too.
            View row = list.getAdapter().getView(i, null, list);
            if (list.getAdapter().getItem(i).toString().contains(text) || shows(row, text)) {
                // The first match wins, and the position also serves as the id.
                list.performItemClick(row, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail(text + " not listed");
    }

    /** The list shown in the given view */
    public static ListView listIn(View view) {
        // Searches depth first and returns the first ListView found, or null if there is none.
        if (view instanceof ListView)
            return (ListView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = listIn(((ViewGroup) view).getChildAt(i));
                if (list != null)
                    return list;
            }
        return null;
    }

    public static void waitForToast(String text) throws Exception {
        // Only the most recent toast is compared, so a later toast hides an earlier one.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
