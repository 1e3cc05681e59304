/*
 * Robolectric tests for the shared library pieces. They cover the memory Storer's store, merge and
 * remove rules, and JSON filling of annotated classes by DSerializerJSONImpl. They also check
 * IQFutureLoader delivering the cache and then the final data, and ProgressHolderHelper's dialog
 * count. The rest cover MyLocation's provider handling, image subsampling and resizing, and the
 * gallery and camera photo helpers. Each test builds its own inputs, and helpers such as Item,
 * Parent, HolderActivity, fix and jpeg supply them.
 */
package com.inqbarna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;

import com.inqbarna.cache.StoreData;
import com.inqbarna.cache.Storer;
import com.inqbarna.cache.exception.StoreException;
import com.inqbarna.cache.impl.StorerFactory;
import com.inqbarna.datasource.DataSource;
import com.inqbarna.datasource.DataSourceTest;
import com.inqbarna.datasource.FakeFuture;
import com.inqbarna.datasource.FutureData;
import com.inqbarna.datasource.RequestForm;
import com.inqbarna.datasource.RequestInterface;
import com.inqbarna.datasource.Response;
import com.inqbarna.datasource.util.ImageProcesing;
import com.inqbarna.helpers.CameraPhotoImageGetterHelper;
import com.inqbarna.helpers.GalleryImageGetterHelper;
import com.inqbarna.helpers.ProgressHolderHelper;
import com.inqbarna.helpers.ReceivePhotoListener;
import com.inqbarna.loaders.AsyncResult;
import com.inqbarna.loaders.IQFutureLoader;
import com.inqbarna.serialization.DSerializerJSONImpl;
import com.inqbarna.serialization.IQAfter;
import com.inqbarna.serialization.IQBefore;
import com.inqbarna.serialization.IQField;
import com.inqbarna.serialization.IQSerialObject;
import com.inqbarna.serialization.IQSerializationException;
import com.inqbarna.utils.MyLocation;
import com.miletix.uadmin.IncidenceTest;
import com.miletix.uadmin.MiletixTestCase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric lets Bitmap, LocationManager, Looper and activities run on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    // L4: the memory cache

    static class Item implements StoreData {
        /**
         * Minimal stored element whose key is its key field.
         */
        String key;
        String value;

        Item(String key, String value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public Object makeKey() {
            return key;
        }

        @Override
        public boolean mergeData(Object newElem, Object userData) {
            // Value is always copied, key only when the new element carries one; this lets the
            // test check both re-keying and a change in place.
            if (((Item) newElem).key != null)
                key = ((Item) newElem).key;
            value = ((Item) newElem).value;
            return true;
        }

        /**
         * Key change listeners are not kept.
         */
        @Override
        public void addKeyChangedListener(KeyChangedListener listener) {
        }

        @Override
        public void removeKeyChangedListener(KeyChangedListener listener) {
        }
    }

    @Test
    public void memoryStorerStoresMergesAndRemoves() throws Exception {
        Storer<Item> storer = StorerFactory.createDefaultMemoryStorer();
        Item a = new Item("a", "1");
        storer.store(a);
        assertSame(a, storer.get("a"));
        // An element already stored under "a" makes tryStore return false and store throw, and the
        // first element stays.
        assertFalse(storer.tryStore(new Item("a", "2")));
        try {
            storer.store(new Item("a", "3"));
            fail();
        } catch (StoreException expected) {
        }

        Item b = new Item("b", "4");
        // b is merged into a: a takes key "b" and value "4", the storer returns a, and a moves
        // from "a" to "b".
        assertSame(a, storer.update("a", b, null));
        assertNull(storer.get("a"));
        assertSame(a, storer.get("b"));
        assertEquals("4", a.value);
        // a change that leaves the key alone: kept under the merged element's key
        assertSame(a, storer.update("b", new Item(null, "5"), null));
        assertSame(a, storer.get("b"));
        assertEquals("5", a.value);

        // remove reports true once and false when nothing is left under the key.
        assertTrue(storer.remove("b"));
        assertFalse(storer.remove("b"));
        assertNull(storer.get("b"));
    }

    // L5: JSON into annotated classes

    @IQSerialObject
    static class Child {
        @IQField
        int size;
    }

    @IQSerialObject
    static class Parent {
        /**
         * Records the order in which hooks and annotated methods are called.
         */
        final List<String> calls = new ArrayList<>();
        @IQField
        String plain;
        /**
         * Filled from the JSON key other_name rather than the field name.
         */
        @IQField(name = "other_name")
        String renamed;
        /**
         * The input has no "missing" key, so the field gets 7 from its default.
         */
        @IQField(defaultValue = "7")
        int missing;
        @IQField(defaultValue = "none")
        String missingText;
        @IQField
        Child child;
        @IQField(containedElements = Child.class)
        ArrayList<Child> children;
        /**
         * A JSON object is turned into a list of its values: {x:5} becomes [5].
         */
        @IQField(containedElements = Integer.class, arrayFromDictionary = true)
        ArrayList<Integer> byKey;
        /**
         * The element 7 in [{size:6}, 7] is not an object and is dropped instead of failing the
         * parse.
         */
        @IQField(containedElements = Child.class, discardIfParseException = true)
        List<Child> kept;
        @IQField(containedElements = Child.class, arrayFromDictionary = true, discardIfParseException = true)
        ArrayList<Child> keptByKey;

        @IQBefore
        void before() {
            calls.add("before");
        }

        /**
         * Called after first despite being declared before it, because methods run by order value.
         */
        @IQField(order = 2)
        void second(@IQField(name = "plain") String plain) {
            calls.add("second " + plain);
        }

        /**
         * The parameter default 3 is used here while the field of the same key gets 7, so each
         * default is local to where it is declared.
         */
        @IQField(order = 1)
        void first(@IQField(name = "missing", defaultValue = "3") int missing) {
            calls.add("first " + missing);
        }

        @IQAfter
        void after() {
            calls.add("after");
        }
    }

    /**
     * Lacks the class annotation, so the serializer refuses it.
     */
    static class NotAnnotated {
    }

    @Test
    public void serializerFillsAnnotatedClasses() throws Exception {
        Parent parent = DSerializerJSONImpl.DSerialize(Parent.class, new JSONObject(
                "{plain:'p', other_name:'r', child:{size:2}, children:[{size:3},{size:4}], byKey:{x:5},"
                + " kept:[{size:6}, 7], keptByKey:{y:{size:8}, z:9}}"));
        assertEquals("p", parent.plain);
        assertEquals("r", parent.renamed);
        assertEquals(7, parent.missing);
        assertEquals("none", parent.missingText);
        assertEquals(2, parent.child.size);
        assertEquals(2, parent.children.size());
        assertEquals(4, parent.children.get(1).size);
        assertEquals(Integer.valueOf(5), parent.byKey.get(0));
        assertEquals("[before, first 3, second p, after]", parent.calls.toString());
        // elements that are no objects are left out where asked
        assertEquals(1, parent.kept.size());
        assertEquals(6, parent.kept.get(0).size);
        assertEquals(1, parent.keptByKey.size());
        assertEquals(8, parent.keptByKey.get(0).size);

        try {
            DSerializerJSONImpl.DSerialize(NotAnnotated.class, new JSONObject("{}"));
            fail();
        } catch (IQSerializationException expected) {
        }
        try {
            // The input has no "child" key, and this must raise an error.
            DSerializerJSONImpl.DSerialize(Parent.class, new JSONObject("{plain:'p', children:[], byKey:{}, kept:[], keptByKey:{}}"));
            fail("a child that is not nullable came out null");
        } catch (IQSerializationException expected) {
        }
    }

    // L6: the loader over a future

    private static List<AsyncResult<String>> load(final FutureData<String> future, boolean changed) throws Exception {
        // Collects every delivery from the loader, in order.
        final List<AsyncResult<String>> results = new ArrayList<>();
        // The loader is given a supplier that hands back the future under test.
        IQFutureLoader<String> loader = new IQFutureLoader<>(RuntimeEnvironment.getApplication(), ctx -> future);
        loader.registerListener(0, (l, data) -> results.add(data));
        loader.startLoading();
        // When changed, onContentChanged is called right after start and the helper waits for two
        // deliveries instead of one.
        if (changed)
            loader.onContentChanged();
        MiletixTestCase.waitFor(() -> results.size() == (changed ? 2 : 1));
        return results;
    }

    @Test
    public void futureLoaderDeliversCacheThenDataOrCause() throws Exception {
        // The cache "cached" comes first and the final value "data" second.
        FakeFuture<String> future = new FakeFuture<>("data");
        future.setCache("cached");
        List<AsyncResult<String>> results = load(future, true);
        assertEquals("cached", results.get(0).getData());
        assertEquals("data", results.get(1).getData());

        // A request to an address that refuses connections ends with an error, which the loader
        // delivers as an IOException.
        FutureData<String> refused = DataSource.builder().build().makeRequest(RuntimeEnvironment.getApplication(),
                new RequestForm(DataSourceTest.refusedUrl(), null, RequestInterface.RequestMethod.GET), Response::getString, null);
        AsyncResult<String> result = load(refused, false).get(0);
        assertTrue(result.hasError());
        assertTrue(result.getException() instanceof IOException);
    }

    // L7: the progress dialog while work goes on

    public static class HolderActivity extends FragmentActivity implements ProgressHolderHelper.ProgressHelperInterface {
        /**
         * The activity forwards every progress call to this helper, so the test can read its
         * count.
         */
        final ProgressHolderHelper helper = new ProgressHolderHelper();

        @Override
        public void attachProgressDialogFragment(DialogFragment df) {
            helper.attachProgressDialogFragment(df);
        }

        @Override
        public void detachProgressDialogFragment(DialogFragment df) {
            helper.detachProgressDialogFragment(df);
        }

        @Override
        public void startShowingIndeterminate() {
            helper.startShowingIndeterminate(getSupportFragmentManager(), 0);
        }

        @Override
        public void endShowingIndeterminate() {
            helper.endShowingIndeterminate();
        }
    }

    @Test
    public void progressDialogShowsWhileCountIsAboveZero() throws Exception {
        HolderActivity activity = Robolectric.buildActivity(HolderActivity.class).setup().get();
        activity.startShowingIndeterminate();
        // Two starts and one end leave the dialog showing; only the second end hides it and brings
        // the count back to zero.
        activity.startShowingIndeterminate();
        assertTrue(MiletixTestCase.dialog().isShowing());
        activity.endShowingIndeterminate();
        // Runs the tasks posted to the main looper, where the dialog changes take effect.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        activity.endShowingIndeterminate();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, activity.helper.getCurrentCount());

        // work that ends at once: the dialog does not stay
        ShadowDialog.reset();
        activity.startShowingIndeterminate();
        activity.endShowingIndeterminate();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    // L8: positions

    private static Location fix(String provider, long time) {
        Location fix = new Location(provider);
        fix.setLatitude(41);
        fix.setLongitude(2);
        fix.setTime(time);
        // Elapsed realtime is derived from the same time, for example 1000 ms gives 1,000,000,000
        // ns, so a later time is newer on both clocks.
        fix.setElapsedRealtimeNanos(time * 1000000L);
        return fix;
    }

    @Test
    public void myLocationListensToEnabledProvidersAndPicksNewestFix() {
        Context context = RuntimeEnvironment.getApplication();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, setListener returns false.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MyLocation myLocation = new MyLocation(context, 0, 0);
        final List<String> received = new ArrayList<>();
        assertFalse(myLocation.setListener(location -> received.add(location.getProvider())));

        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Once the providers are enabled, setListener returns true.
        assertTrue(myLocation.setListener(location -> received.add(location.getProvider())));
        shadowOf(manager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 1000));
        shadowOf(manager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 2000));
        shadowOf(Looper.getMainLooper()).idle();
        // Both fixes reach the listener in arrival order once the main looper runs.
        assertEquals("[gps, network]", received.toString());
        // The network fix at 2000 is newer than the gps one at 1000, so it is the last location;
        // the gps fix at 3000 then takes over.
        assertEquals(LocationManager.NETWORK_PROVIDER, MyLocation.getLastLocation(context).getProvider());

        shadowOf(manager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 3000));
        assertEquals(LocationManager.GPS_PROVIDER, MyLocation.getLastLocation(context).getProvider());
    }

    // L9: photos

    private static File jpeg(int width, int height) throws IOException {
        File file = File.createTempFile("photo", ".jpg");
        try (FileOutputStream os = new FileOutputStream(file)) {
            // A blank bitmap of the given size, compressed as JPEG at quality 90.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        return file;
    }

    @Test
    public void imageProcessingDecodesNearSizeAndResizes() throws Exception {
        File photo = jpeg(1600, 1200);
        // Traced through decodeFile: halving once gives 800x600 and twice 400x300, both at least
        // 300 wide and high; a third halving would give 200, so the sample size stops at 4.
        Bitmap decoded = ImageProcesing.decodeFile(photo, 300, 300);
        assertEquals(400, decoded.getWidth());
        assertEquals(300, decoded.getHeight());

        File out = File.createTempFile("small", ".jpg");
        // decodeFile stops at 800x600, because 400 is under 512; the scale is min(512/800,
        // 512/600) = 0.64, which gives 512x384.
        ImageProcesing.resizeImageJPEG(photo, out, 80, 512, 512);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(out.getAbsolutePath(), bounds);
        assertEquals(512, bounds.outWidth);
        assertEquals(384, bounds.outHeight);
        assertTrue(out.length() < photo.length());
    }

    private static ReceivePhotoListener receiver(final List<Pair<GalleryImageGetterHelper.StatusFile, File>> files) {
        // Keeps each file result; bitmap results are ignored.
        return new ReceivePhotoListener() {
            @Override
            public void onFileReceived(Pair<GalleryImageGetterHelper.StatusFile, File> result) {
                files.add(result);
            }

            @Override
            public void onBitmapReceived(Pair<GalleryImageGetterHelper.StatusFile, Bitmap> result) {
            }
        };
    }

    @Test
    public void photoHelpersHandBackTheFile() throws Exception {
        // Registers IncidenceTest.MediaProvider under the MediaStore authority, so queries on
        // media URIs resolve to it.
        Robolectric.setupContentProvider(IncidenceTest.MediaProvider.class, MediaStore.AUTHORITY);
        Context context = RuntimeEnvironment.getApplication();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        List<Pair<GalleryImageGetterHelper.StatusFile, File>> files = new ArrayList<>();
        // Points at image 1 of external media, as a gallery pick would.
        Intent picked = new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"));

        IncidenceTest.MediaProvider.picture = jpeg(10, 10);
        GalleryImageGetterHelper gallery = new GalleryImageGetterHelper(context, null, null);
        gallery.getFile(context, Activity.RESULT_OK, picked, receiver(files), activity.getSupportLoaderManager());
        assertEquals(GalleryImageGetterHelper.StatusFile.fileSuccessFull, files.get(0).first);
        assertEquals(IncidenceTest.MediaProvider.picture, files.get(0).second);
        // A file that was never created makes the same pick fail.
        IncidenceTest.MediaProvider.picture = new File(context.getCacheDir(), "gone.jpg");
        gallery.getFile(context, Activity.RESULT_OK, picked, receiver(files), activity.getSupportLoaderManager());
        assertEquals(GalleryImageGetterHelper.StatusFile.unknowError, files.get(1).first);

        CameraPhotoImageGetterHelper camera = new CameraPhotoImageGetterHelper(context, null, null);
        camera.getCallingIntent(context);
        IncidenceTest.MediaProvider.picture = jpeg(10, 10);
        IncidenceTest.MediaProvider.taken = System.currentTimeMillis() + 1000;
        camera.getFile(context, Activity.RESULT_OK, null, receiver(files), null);
        assertEquals(GalleryImageGetterHelper.StatusFile.fileSuccessFull, files.get(2).first);
        assertEquals(IncidenceTest.MediaProvider.picture, files.get(2).second);
        // A cancelled camera result is reported as a user cancel.
        camera.getFile(context, Activity.RESULT_CANCELED, null, receiver(files), null);
        assertEquals(GalleryImageGetterHelper.StatusFile.userCancel, files.get(3).first);
        // the camera stored no picture
        camera.getCallingIntent(context);
        IncidenceTest.MediaProvider.picture = new File(context.getCacheDir(), "gone.jpg");
        camera.getFile(context, Activity.RESULT_OK, null, receiver(files), null);
        assertEquals(GalleryImageGetterHelper.StatusFile.unknowError, files.get(4).first);

        // the picker gave nothing
        gallery.getFile(context, Activity.RESULT_OK, null, receiver(files), activity.getSupportLoaderManager());
        assertEquals(GalleryImageGetterHelper.StatusFile.unknowError, files.get(5).first);
        // a picture from elsewhere is downloaded; one that can't be is an error
        gallery.getFile(context, Activity.RESULT_OK, new Intent().setData(Uri.parse(DataSourceTest.refusedUrl() + "a.jpg")),
                receiver(files), activity.getSupportLoaderManager());
        // The first result for a remote picture arrives at once and only says the download has
        // started.
        assertEquals(GalleryImageGetterHelper.StatusFile.downloadingPicassaFile, files.get(6).first);
        // The download runs in the background, so the test waits for its second result.
        MiletixTestCase.waitFor(() -> files.size() == 8);
        assertEquals(GalleryImageGetterHelper.StatusFile.unknowError, files.get(7).first);
    }
}
