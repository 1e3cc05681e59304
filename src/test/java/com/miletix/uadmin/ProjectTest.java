/*
 * Exercises a project screen opened with the Installation action. It covers the zone list, its
 * refresh and email report, the zone filter dialog leading to a zone, and the two failing-device
 * lists. The test changes the server's data directly, then refreshes or reopens screens to see
 * each change. Reports are read back from the server's stored data, so each report step waits for
 * the server to record one. The filter steps depend on dialogs stacking: the type and state
 * dialogs open over the filter dialog, which stays usable after they are answered.
 */
package com.miletix.uadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.miletix.uadmin.activity.FailingLocationsActivity;
import com.miletix.uadmin.activity.MainActivity;
import com.miletix.uadmin.activity.ProjectActivity;
import com.miletix.uadmin.activity.ZoneActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ProjectTest extends MiletixTestCase {

    private void report(ProjectActivity project, String email) throws Exception {
        // Clears the previous dialog so dialog() waits for the report dialog that the menu item
        // opens.
        ShadowDialog.reset();
        shadowOf(project).clickMenuItem(R.id.action_report);
        ((EditText) dialog().findViewById(R.id.e_for_editText)).setText(email);
        answer(true);
    }

    private JsonNode lastReport() throws Exception {
        // Reports are sent asynchronously, so this waits until the server holds at least one and
        // returns the newest.
        waitFor(() -> server.getData().get("reports").size() > 0);
        JsonNode reports = server.getData().get("reports");
        return reports.get(reports.size() - 1);
    }

    @Test
    public void zonesAreListedRefreshedAndReported() throws Exception {
        ProjectActivity project = openProject("Barcelona Parking", "Installation");
        ListView zones = list(project, 2);
        assertEquals("Eixample", zones.getAdapter().getItem(0).toString());

        // Adds a third zone to the project's id on the server. The refresh should then list three
        // rows.
        server.getData().withArray("zones").addObject().put("id", 4).put("name", "Sants").put("projectId", "P1");
        shadowOf(project).clickMenuItem(R.id.action_refresh);
        list(project, 3);

        report(project, "boss@miletix.com");
        JsonNode report = lastReport();
        assertEquals("installation/email", report.get("kind").asText());
        // A report from the project screen covers every zone and uses "*" as the zone id. Given an
        // email, the kind gains the "/email" suffix; with an empty email it is plain
        // "installation".
        assertEquals("*", report.get("zoneId").asText());
        assertEquals("boss@miletix.com", report.get("email").asText());

        // Clears the stored reports so lastReport waits for the next report instead of returning
        // this one.
        server.getData().withArray("reports").removeAll();
        report(project, "");
        assertEquals("installation", lastReport().get("kind").asText());

        // With the server down, sending fails and the app reports it with a toast.
        server.stop();
        report(project, "");
        waitForToast("The report could not be sent");
    }

    @Test
    public void zoneFilterOpensZoneWithServerAnswer() throws Exception {
        ProjectActivity project = openProject("Barcelona Parking", "Installation");
        tapRow(list(project, 2), "Eixample");
        Dialog filter = dialog();
        Button filterButton = (Button) filter.findViewById(R.id.filter_button);
        // With nothing chosen, the button reads "Get all"; once a type is chosen it reads
        // "Filter".
        assertEquals("Get all", filterButton.getText().toString());

        // the types: each base type leads its sensor types; choosing a base type chooses its sensor types
        filter.findViewById(R.id.button_filterLocationType).performClick();
        // Runs pending main-looper work so the types dialog is showing before its list is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView types = listIn(dialog().getWindow().getDecorView());
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < types.getCount(); i++)
            names.append(types.getItemAtPosition(i)).append(';');
        assertEquals("Parking node;Magnetic sensor;Radar sensor;uSpot;Gateway;", names.toString());
        // Tapping the base type at row 0 also checks rows 1 and 2, its sensor types, but not row
        // 3.
        types.performItemClick(types.getChildAt(0), 0, 0);
        assertTrue(types.isItemChecked(1) && types.isItemChecked(2) && !types.isItemChecked(3));
        answer(true);
        assertEquals("Filter", filterButton.getText().toString());

        // the states of installation include the uninstalled ones
        filter.findViewById(R.id.button_filterLocationState).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView states = listIn(dialog().getWindow().getDecorView());
        assertEquals(5, states.getCount());
        // Chooses the state at row 1 of the five installation states.
        states.performItemClick(states.getChildAt(1), 1, 1);
        answer(true);

        filterButton.performClick();
        ZoneActivity zone = next(project, ZoneActivity.class);
        ListView locations = list(zone, 1);
        // With that type and state chosen, only location L2 is listed. The subtitle joins zone and
        // project with " - ".
        assertEquals("L2", locations.getAdapter().getItem(0).toString());
        assertEquals("Eixample - Barcelona Parking", zone.getSupportActionBar().getSubtitle().toString());
    }

    @Test
    public void failingDevicesAreListedAsTheServerHasThem() throws Exception {
        ProjectActivity project = openProject("Barcelona Parking", "Installation");
        list(project, 2);
        shadowOf(project).clickMenuItem(R.id.action_failing_communication_network);
        FailingLocationsActivity communication = next(project, FailingLocationsActivity.class);
        assertEquals("Failing communication network", communication.getSupportActionBar().getTitle().toString());
        ListView list = list(communication, 2);
        // Each list reads the server's data on refresh. L8's status is changed to "2", so after
        // refresh only L5 remains.
        location("L8").put("statusLocation", "2");
        shadowOf(communication).clickMenuItem(R.id.action_refresh);
        waitFor(() -> list.getAdapter().getCount() == 1 && list.getAdapter().getItem(0).toString().equals("L5"));

        // The project screen is still there under the first list, so its menu opens the second
        // list.
        shadowOf(project).clickMenuItem(R.id.action_failing_other_devices);
        FailingLocationsActivity other = next(project, FailingLocationsActivity.class);
        assertEquals("Failing other devices", other.getSupportActionBar().getTitle().toString());
        assertEquals("L6", list(other, 1).getAdapter().getItem(0).toString());
        location("L6").put("statusLocation", "2");
        shadowOf(other).clickMenuItem(R.id.action_refresh);
        // Changing L6 the same way empties this list and shows its empty text.
        assertEquals("No failing devices in this project", ((TextView) list(other, 0).getEmptyView()).getText().toString());
    }
}
