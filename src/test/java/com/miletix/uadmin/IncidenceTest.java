/*
 * Drives the incidence screens end to end under Robolectric. It opens a location's incidence list,
 * adds an incidence with a GPS fix and a camera photo, cancels a second one, refreshes, and
 * finally views and removes an incidence. The outcome is checked in the JSON the server holds,
 * read and edited through server.getData(). MediaProvider answers MediaStore queries with one row
 * pointing at a picture file; the test sets its static fields before each camera result. Location
 * fixes are pushed through the shadow LocationManager.
 */
package com.miletix.uadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.inqbarna.helpers.CameraPhotoImageGetterHelper;
import com.miletix.uadmin.activity.IncidenceActivity;
import com.miletix.uadmin.activity.IncidenceListActivity;
import com.miletix.uadmin.activity.ZoneActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

public class IncidenceTest extends MiletixTestCase {

    /** The device's MediaStore, holding the one picture the camera took */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; the test sets both
         * fields before the app queries.
         */
        public static File picture;
        public static long taken;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Every requested column gets a value: DATA is the picture path, DATE_TAKEN is the
            // taken time, and any other column gets 1. Selection and sort are ignored, and a null
            // projection would throw.
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    case MediaStore.Images.ImageColumns.DATA: row[i] = picture.getAbsolutePath(); break;
                    case MediaStore.Images.ImageColumns.DATE_TAKEN: row[i] = taken; break;
                    default: row[i] = 1;
                }
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Nothing is stored; the URI with id 1 appended is returned as if a row had been made.
            return ContentUris.withAppendedId(uri, 1);
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private IncidenceListActivity openIncidences() throws Exception {
        ZoneActivity zone = openZone("Barcelona Parking", "Installation", "Eixample", 2);
        tapRow(list(zone, 7), "L2");
        choose("Incidences");
        return next(zone, IncidenceListActivity.class);
    }

    /**
     * Longitude is fixed at 2.17. Elapsed-realtime nanos come from the same millisecond value, so
     * a fix 5000 ms later is also 5,000,000,000 ns later on that clock.
     */
    private static android.location.Location fix(double latitude, float accuracy, long time) {
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(2.17);
        fix.setAccuracy(accuracy);
        fix.setTime(time);
        fix.setElapsedRealtimeNanos(time * 1000000L);
        return fix;
    }

    @Test
    public void incidenceIsAddedWithPositionAndPhoto() throws Exception {
        IncidenceListActivity incidences = openIncidences();
        assertEquals("Incidences", incidences.getSupportActionBar().getTitle().toString());
        assertEquals("Calle Aragon 2 - Eixample - Barcelona Parking", incidences.getSupportActionBar().getSubtitle().toString());
        ListView list = list(incidences, 3);
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("Faded paint", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Solved", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

        // the position: shown once a fix of 50 m or better arrives
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Fine location permission, location mode and the GPS provider are all switched on before
        // the add dialog asks for a position.
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // Clears Robolectric's record of the latest dialog, so the dialog found next is the one
        // this menu item opens.
        ShadowDialog.reset();
        shadowOf(incidences).clickMenuItem(R.id.action_add_new_incidence);
        Dialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.editText_description)).setText("Loose cable");
        dialog.findViewById(R.id.button_add_geolocation).performClick();
        TextView position = (TextView) dialog.findViewById(R.id.textView_geolocation);
        long now = System.currentTimeMillis();
        shadowOf(locationManager).simulateLocation(fix(41.30, 300, now));
        waitFor(() -> true);
        assertEquals("", position.getText().toString());
        // A 20 m fix five seconds later passes the limit and fills the position.
        shadowOf(locationManager).simulateLocation(fix(41.40, 20, now + 5000));
        waitFor(() -> position.getText().length() > 0);

        // the photo: the camera stores a picture, found through MediaStore, resized to 512x512 at most;
        // the app is killed while the camera runs, and its screen and dialog come back
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        dialog.findViewById(R.id.button_add_photo).performClick();
        // Keeps the capture intent and its request code so the camera result can be delivered
        // after the restart.
        ShadowActivity.IntentForResult camera = shadowOf(incidences).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        MediaProvider.picture = File.createTempFile("camera", ".jpg");
        try (FileOutputStream os = new FileOutputStream(MediaProvider.picture)) {
            Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        // The picture's taken time is set one second after now.
        MediaProvider.taken = System.currentTimeMillis() + 1000;
        IncidenceListActivity restarted = restart(incidences, () -> {
            try {
                // Static fields survive in the test JVM, unlike a killed process, so the camera
                // start time is cleared by reflection to match a real restart.
                Field started = CameraPhotoImageGetterHelper.class.getDeclaredField("dateCameraIntentStarted");
                started.setAccessible(true);
                started.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        Dialog restored = dialog();
        // The result carries no data intent, so the app must locate the picture through
        // MediaStore.
        shadowOf(restarted).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);

        restored.findViewById(R.id.action_send).performClick();
        waitForToast("Incidence sent");
        list(restarted, 4);
        // The new incidence is expected at index 3, after the three the list already showed.
        JsonNode added = server.getData().get("incidences").get(3);
        assertEquals("Loose cable", added.get("incidence").asText());
        assertEquals(41.40, added.get("newLatitude").asDouble(), 1e-9);
        // The photo travels as Base64-encoded image bytes; decoding them here checks the size that
        // was actually sent.
        BufferedImage photo = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(added.get("photo").asText())));
        assertTrue(photo.getWidth() <= 512 && photo.getHeight() <= 512 && photo.getWidth() > 256);

        // cancel sends nothing, with a position asked for and a picture that can't be read
        ShadowDialog.reset();
        shadowOf(restarted).clickMenuItem(R.id.action_add_new_incidence);
        Dialog cancelled = dialog();
        cancelled.findViewById(R.id.button_add_geolocation).performClick();
        cancelled.findViewById(R.id.button_add_photo).performClick();
        camera = shadowOf(restarted).getNextStartedActivityForResult();
        // The picture path now names a directory, which cannot be decoded, so no image may appear
        // in the dialog.
        MediaProvider.picture = Files.createTempDirectory("camera").toFile();
        MediaProvider.taken = System.currentTimeMillis() + 1000;
        shadowOf(restarted).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertNull(((ImageView) cancelled.findViewById(R.id.imageView_photo)).getDrawable());
        cancelled.findViewById(R.id.action_cancel).performClick();
        // A good fix arriving after cancel must not send anything, so the server still holds four
        // incidences.
        shadowOf(locationManager).simulateLocation(fix(41.50, 20, now + 10000));
        waitFor(() -> true);
        assertEquals(4, server.getData().get("incidences").size());

        // refresh reads the list again
        for (JsonNode other : server.getData().get("incidences"))
            ((ObjectNode) other).put("pomId", "L9");
        shadowOf(restarted).clickMenuItem(R.id.action_refresh);
        assertEquals("No incidences in this location", ((TextView) list(restarted, 0).getEmptyView()).getText().toString());
    }

    private IncidenceActivity openIncidence(IncidenceListActivity incidences, String text) throws Exception {
        tapRow(list(incidences, 3), text);
        return next(incidences, IncidenceActivity.class);
    }

    private static boolean offersRemove(IncidenceActivity incidence) {
        // A fresh menu is built on each call, so the result reflects the incidence's state at that
        // moment.
        Menu menu = new RoboMenu(incidence);
        incidence.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu.findItem(R.id.action_remove) != null;
    }

    /** The colour of the mark beside the incidence's status */
    private static int statusMark(IncidenceActivity incidence) {
        TextView status = (TextView) incidence.findViewById(R.id.textView_status);
        // Index 0 of getCompoundDrawables is the left drawable; its colour is read as the default
        // of its ColorStateList.
        return ((GradientDrawable) status.getCompoundDrawables()[0]).getColor().getDefaultColor();
    }

    @Test
    public void ownUnsolvedIncidenceIsShownAndRemoved() throws Exception {
        IncidenceListActivity incidences = openIncidences();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 64x48 JPEG is stored as the photo of the first incidence, and the "Broken cover"
        // screen below is expected to show it.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        ((ObjectNode) server.getData().get("incidences").get(0)).put("photo", Base64.getEncoder().encodeToString(jpeg.toByteArray()));

        assertFalse(offersRemove(openIncidence(incidences, "Sensor misplaced")));
        IncidenceActivity solved = openIncidence(incidences, "Faded paint");
        assertFalse(offersRemove(solved));
        // A solved incidence hides its location line.
        assertEquals(View.GONE, solved.findViewById(R.id.textView_location).getVisibility());

        IncidenceActivity own = openIncidence(incidences, "Broken cover");
        TextView status = (TextView) own.findViewById(R.id.textView_status);
        assertEquals("Unsolved", status.getText().toString());
        // solved and unsolved show marks of their own, opaque
        assertEquals(0xFF, Color.alpha(statusMark(own)));
        assertEquals(0xFF, Color.alpha(statusMark(solved)));
        assertNotEquals(statusMark(solved), statusMark(own));
        // The own incidence shows latitude and longitude to four decimals.
        assertEquals("(41.3925, 2.1650)", ((TextView) own.findViewById(R.id.textView_location)).getText().toString());

        ImageView photo = (ImageView) own.findViewById(R.id.imageView);
        // Picasso hands its results over in batches, after a delay of the device's clock
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return photo.getDrawable() != null;
        });
        assertTrue(offersRemove(own));

        // the server refuses: the error shows and the screen stays
        ((ObjectNode) server.getData().get("incidences").get(0)).put("solved", true);
        // Marking the incidence solved on the server makes the remove request fail.
        ShadowDialog.reset();
        shadowOf(own).clickMenuItem(R.id.action_remove);
        // Confirms the removal dialog.
        answer(true);
        waitForToast("The incidence could not be removed");
        assertFalse(own.isFinishing());

        ((ObjectNode) server.getData().get("incidences").get(0)).put("solved", false);
        ShadowDialog.reset();
        shadowOf(own).clickMenuItem(R.id.action_remove);
        answer(true);
        waitFor(own::isFinishing);
        // A successful removal leaves two of the three incidences on the server.
        assertEquals(2, server.getData().get("incidences").size());
        assertNotNull(server.getData().get("incidences").get(0));
    }
}
