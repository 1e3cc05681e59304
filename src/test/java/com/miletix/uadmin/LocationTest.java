/*
 * Tests the location screen's maintenance menu: which device and sensor actions it offers, and
 * what uninstalling or replacing them sends. Each test opens a location from a maintenance zone,
 * answers the confirm dialogs and id prompts, then checks the server's copy of the location and
 * waits for the menu to change.
 */
package com.miletix.uadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import com.miletix.uadmin.activity.LocationActivity;
import com.miletix.uadmin.activity.ZoneActivity;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

public class LocationTest extends MiletixTestCase {

    private LocationActivity openLocation(String pomId) throws Exception {
        ZoneActivity zone = openZone("Barcelona Parking", "Maintenance", "Eixample", 2);
        tapRow(list(zone, 5), pomId);
        return next(zone, LocationActivity.class);
    }

    /** The titles of the screen's menu, as the app builds it now */
    private static String menu(LocationActivity location) {
        // Builds the menu afresh and joins its titles with ", ", e.g. "Refresh, Uninstall device",
        // so a test can compare the whole set of actions at once.
        Menu menu = new RoboMenu(location);
        location.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++)
            titles.append(i == 0 ? "" : ", ").append(menu.getItem(i).getTitle());
        return titles.toString();
    }

    private static void menuAction(LocationActivity location, int id) throws Exception {
        // The dialog record is cleared before the click, so any dialog left from an earlier action
        // is no longer the latest.
        ShadowDialog.reset();
        shadowOf(location).clickMenuItem(id);
    }

    @Test
    public void maintenanceInfoAndDeviceUninstall() throws Exception {
        LocationActivity location = openLocation("L2");
        ListView info = list(location, 5);
        assertEquals("Info", info.getAdapter().getItem(0).toString());
        assertEquals("Observations", info.getAdapter().getItem(3).toString());
        assertEquals("Refresh, Uninstall device, Replace device", menu(location));

        menuAction(location, R.id.action_uninstall_device);
        answer(true);
        waitForToast("Device uninstalled");
        // Once the device is gone, only Refresh may remain, and the location's elementId is null.
        waitFor(() -> menu(location).equals("Refresh"));
        assertTrue(location("L2").get("elementId").isNull());
    }

    @Test
    public void sensorIsUninstalledAndReplaced() throws Exception {
        LocationActivity location = openLocation("L3");
        list(location, 2);
        assertEquals("Refresh, Uninstall device, Replace device, Uninstall sensor, Replace sensor", menu(location));

        menuAction(location, R.id.action_replace_sensor);
        answer(true);
        // The new sensor's id is typed and then its type is chosen; choosing "Radar sensor" stores
        // product type code 12.
        writeId("S301");
        choose("Radar sensor");
        waitForToast("Sensor replaced");
        assertEquals("S301", location("L3").get("sensorId").asText());
        assertEquals("12", location("L3").get("productTypeCode").asText());

        menuAction(location, R.id.action_uninstall_sensor);
        answer(true);
        waitForToast("Sensor uninstalled");
        // After uninstalling, the two sensor actions leave the menu.
        waitFor(() -> menu(location).equals("Refresh, Uninstall device, Replace device"));
        assertTrue(location("L3").get("sensorId").isNull());
    }

    @Test
    public void deviceWithSensorIsReplacedKeepingOrReplacingTheSensor() throws Exception {
        LocationActivity location = openLocation("L3");
        list(location, 2);

        // no: the sensor stays on the new device
        menuAction(location, R.id.action_replace);
        // The first answer confirms the replacement; the second answers whether the sensor is
        // replaced too.
        answer(true);
        answer(false);
        writeId("D800");
        waitForToast("Device replaced");
        assertEquals("D800", location("L3").get("elementId").asText());
        // The old sensor S200 stays on the location under the new device D800.
        assertEquals("S200", location("L3").get("sensorId").asText());
        waitFor(() -> menu(location).contains("Replace sensor"));

        // yes: the new sensor's id and type first, then the device's
        menuAction(location, R.id.action_replace);
        answer(true);
        answer(true);
        scanQr(location, "V5-S500");
        choose("Radar sensor");
        writeId("D801");
        waitFor(() -> location("L3").get("elementId").asText().equals("D801"));
        assertEquals("S500", location("L3").get("sensorId").asText());
        assertEquals("V5", location("L3").get("sensorTechversion").asText());
        assertEquals("12", location("L3").get("productTypeCode").asText());
    }
}
