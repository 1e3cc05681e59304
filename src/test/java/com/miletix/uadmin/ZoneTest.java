package com.miletix.uadmin;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.miletix.uadmin.activity.IncidenceListActivity;
import com.miletix.uadmin.activity.LocationActivity;
import com.miletix.uadmin.activity.ZoneActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ZoneTest extends MiletixTestCase {

    private static String rowText(ListView list, String pomId, int id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).toString().equals(pomId))
                return ((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString();
        throw new AssertionError(pomId);
    }

    /** Taps the location and chooses the action, and the way to give the id */
    private static void act(ListView list, String pomId, String action) throws Exception {
        ShadowDialog.reset();
        tapRow(list, pomId);
        choose(action);
    }

    @Test
    public void devicesAreInstalledByWrittenAndScannedId() throws Exception {
        ZoneActivity zone = openZone("Barcelona Parking", "Installation", "Eixample", 2);
        ListView list = list(zone, 7);
        assertEquals("Parking node", rowText(list, "L2", R.id.textView_locationType));
        assertEquals("D100", rowText(list, "L2", R.id.textView_deviceId));
        assertEquals("-", rowText(list, "L1", R.id.textView_deviceId));

        ShadowDialog.reset();
        tapRow(list, "L1");
        assertEquals("Install device, Incidences, Refresh", options());
        choose("Install device");
        writeId("D900");
        waitForToast("Device installed");
        waitFor(() -> rowText(list, "L1", R.id.textView_deviceId).equals("D900"));

        // an id already in use is refused by the server
        location("L1").putNull("elementId");
        act(list, "L1", "Refresh");
        waitFor(() -> rowText(list, "L1", R.id.textView_deviceId).equals("-"));
        location("L1").put("elementId", "D901");
        act(list, "L1", "Install device");
        writeId("D902");
        waitForToast("The device could not be installed");
        waitFor(() -> rowText(list, "L1", R.id.textView_deviceId).equals("D901"));

        // a uSpot: scanned "TECHVERSION-ID", then the occupancy, asked again after the app was killed
        act(list, "L4", "Install device");
        scanQr(zone, "V2-U77");
        ListView restarted = list(restart(zone, () -> { }), 7);
        answer(true);
        waitFor(() -> rowText(restarted, "L4", R.id.textView_deviceId).equals("U77"));
        assertEquals("V2", location("L4").get("techversion").asText());
        assertEquals("1", location("L4").get("lastValue").asText());
    }

    @Test
    public void sensorsAreInstalledAndInstallationsCancelled() throws Exception {
        ZoneActivity zone = openZone("Barcelona Parking", "Installation", "Eixample", 2);
        ListView list = list(zone, 7);
        ShadowDialog.reset();
        tapRow(list, "L2");
        assertEquals("Cancel installation, Install sensor, Incidences, Refresh", options());
        choose("Install sensor");
        writeId("S300");
        assertEquals("Magnetic sensor, Radar sensor", options());
        choose("Radar sensor");
        waitFor(() -> rowText(list, "L2", R.id.textView_locationType).equals("Radar sensor"));
        assertEquals("S300", location("L2").get("sensorId").asText());

        act(list, "L3", "Cancel installation");
        answer(true);
        waitForToast("Installation cancelled");
        waitFor(() -> rowText(list, "L3", R.id.textView_deviceId).equals("-"));

        act(list, "L2", "Incidences");
        next(zone, IncidenceListActivity.class);

        // scanned "TECHVERSION-ID", the type asked again after the app was killed
        act(list, "L6", "Install sensor");
        scanQr(zone, "V3-S301");
        restart(zone, () -> { });
        choose("Magnetic sensor");
        waitFor(() -> location("L6").hasNonNull("sensorId"));
        assertEquals("S301", location("L6").get("sensorId").asText());
        assertEquals("V3", location("L6").get("sensorTechversion").asText());
    }

    @Test
    public void maintenanceListsInstalledLocations() throws Exception {
        ZoneActivity zone = openZone("Barcelona Parking", "Maintenance", "Eixample", 2);
        ListView list = list(zone, 5);
        tapRow(list, "L2");
        next(zone, LocationActivity.class);

        location("L7").put("lastValue", "full battery");
        View row = list.getAdapter().getView(4, null, list);
        assertEquals("L7", list.getAdapter().getItem(4).toString());
        ShadowDialog.reset();
        list.getOnItemLongClickListener().onItemLongClick(list, row, 4, 4);
        assertEquals("Refresh", options());
        choose("Refresh");
        waitFor(() -> rowText(list, "L7", R.id.textView_locationValue).equals("full battery"));
    }
}
