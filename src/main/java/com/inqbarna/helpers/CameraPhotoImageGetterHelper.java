/*
 * Launches the camera to take a photo and, once the result arrives, finds the photo and passes it
 * to a listener as a File or as a Bitmap decoded to a requested size. On most devices it first
 * inserts a MediaStore row and gives its Uri to the camera as the output target. On the excluded
 * Samsung and Sony devices it takes the newest external image as the photo. That image is accepted
 * only when its DATE_TAKEN is later than the time the intent was built. getCallingIntent must run
 * before getFile, since getFile compares against the start time it records. onSave and the
 * constructor carry that time and the Uri across activity recreation.
 */
package com.inqbarna.helpers;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.util.Log;
import android.util.Pair;

import com.inqbarna.datasource.util.ImageProcesing;
import com.inqbarna.helpers.GalleryImageGetterHelper.StatusFile;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class CameraPhotoImageGetterHelper implements ImageGetterHelper {
    public static final String ARG_URI = "UriCamera";
    public static final String ARG_HEIGHT = "height";
    public static final String ARG_WIDTH = "width";
    public static final String ARG_DATE = "DateCamera";

    /**
     * Start time of the last capture intent, kept static so it outlives a recreated helper;
     * getFile compares the newest image's DATE_TAKEN against it.
     */
    private static Date dateCameraIntentStarted = null;

    private Context context;
    /**
     * Uri of the MediaStore row created as the camera's output, or one taken from the result
     * intent; a cancelled result deletes the row it points to.
     */
    private Uri uri;

    private ReceivePhotoListener listener;

    /**
     * Restores the output Uri, and restores the start time only when the static field is still
     * empty.
     */
    public CameraPhotoImageGetterHelper(Context context, ReceivePhotoListener listener, Bundle saveInstanceState) {
        if (saveInstanceState != null){
            this.uri = saveInstanceState.getParcelable(ARG_URI);
            // the process may have been killed while the camera app ran
            if (dateCameraIntentStarted == null)
                dateCameraIntentStarted = (Date) saveInstanceState.getSerializable(ARG_DATE);
        }
    }

    @Override
    public Intent getCallingIntent(Context context) {
        // Recorded before launching, so any image taken after this moment counts as the new photo.
        dateCameraIntentStarted = new Date();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String manufacturer = android.os.Build.MANUFACTURER.toLowerCase();
        String model = android.os.Build.MODEL;
        Log.d("M", "Manufacturer and model: " + manufacturer + ", " + model);
        // Samsung devices (Nexus models excepted) and Sony devices get a plain capture intent with
        // no EXTRA_OUTPUT. For example, manufacturer "samsung" with a model lacking "Nexus" skips
        // the block, while "samsung" with "Nexus S" enters it.
        if ((!manufacturer.contains("samsung") || model.contains("Nexus")) && !manufacturer.contains("sony")) {
            Log.d("M", "No soy samsung de mierder!!!");
            String fileName = Long.toString(System.currentTimeMillis()) + ".jpg";
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, fileName);
            // Inserting an empty row yields a content Uri for the camera app to write into; it is
            // kept in the field so getFile can fall back to it.
            uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        }
        return intent;
    }

    /**
     * On RESULT_OK this runs getFile through an adapter listener that decodes the found file to
     * width and height and forwards the Bitmap. Any other result code reports userCancel with a
     * null Bitmap.
     */
    @Override
    public void getBitmap(Context context, int resultCode, Intent data, final ReceivePhotoListener listener, LoaderManager loaderManager, final int width, final int height) {
        if ( resultCode == Activity.RESULT_OK ){
            getFile(context, resultCode, data, new ReceivePhotoListener() {
                @Override
                public void onFileReceived(Pair<StatusFile, File> result) {
                    // An error status is forwarded with a null Bitmap; otherwise only an existing
                    // file is decoded and forwarded.
                    if ( result.first == StatusFile.unknowError){
                        listener.onBitmapReceived( new Pair<GalleryImageGetterHelper.StatusFile, Bitmap>(result.first, null) );
                    }else if ( result.second != null && result.second.exists() ){
                        try {
                            listener.onBitmapReceived( new Pair<GalleryImageGetterHelper.StatusFile, Bitmap>(result.first, ImageProcesing.decodeFile(result.second, width, height)) );
                        } catch (IOException e) {
                            // Decoding failures are rethrown unchecked on the caller's thread.
                            throw new RuntimeException(e);
                        }
                    }
                }

                @Override
                public void onBitmapReceived(Pair<StatusFile, Bitmap> result) {
                    // NOUSED
                }
            }, loaderManager);
        }else{
            listener.onBitmapReceived(new Pair<StatusFile,Bitmap>(StatusFile.userCancel, null));
        }
    }

    /**
     * Resolves one content Uri to a File through its DATA column and returns null for a null Uri.
     * The query expects at least one row, since the first row is read directly.
     */
    public File uri2File(Context context, Uri uri){
        File fileReturn = null;
        if (uri != null) {
            String[] largeFileProjection = { MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.ImageColumns.DATA,
                    MediaStore.Images.ImageColumns.DATE_TAKEN};
            String largeFileSort = MediaStore.Images.ImageColumns._ID + " DESC";
            Cursor myCursor = context.getContentResolver().query(uri, largeFileProjection, null, null, largeFileSort);
            String largeImagePath = null;
            myCursor.moveToFirst();
            largeImagePath = myCursor.getString(myCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
            fileReturn = new File(largeImagePath);
            myCursor.close();
        }
        return fileReturn;
    }


    /**
     * On RESULT_OK this queries every external image sorted by _ID descending and takes the first
     * row, the most recently inserted, as the candidate photo.
     */
    @Override
    public void getFile(Context context, int resultCode, Intent data, ReceivePhotoListener listener, LoaderManager loaderManager) {
        if (resultCode == Activity.RESULT_OK) {
            String[] largeFileProjection = { MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.ImageColumns.DATA,
                    MediaStore.Images.ImageColumns.ORIENTATION,
                    MediaStore.Images.ImageColumns.DATE_TAKEN };

            String largeFileSort = MediaStore.Images.ImageColumns._ID + " DESC";

            // Create the cursor pointing to the SDCard
            Cursor myCursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    largeFileProjection, // Which columns to return
                    null,       // Which rows to return (all rows)
                    null,       // Selection arguments (none)
                    largeFileSort        // Ordering
            );
            String largeImagePath = null;
            myCursor.moveToFirst();
            largeImagePath = myCursor.getString(myCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
            File photoFile = new File(largeImagePath);
            // DATE_TAKEN is read as milliseconds since the epoch.
            Date date = new Date( myCursor.getLong(myCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_TAKEN)) );

            // The candidate is rejected when its file is missing or it was not taken after the
            // intent started. For example, an intent built at 10:00:05 and a newest image taken at
            // 09:58 falls back to the Uri path.
            if (photoFile == null || !photoFile.exists() || date == null || !date.after(dateCameraIntentStarted) ) {
                // Without a pre-created Uri, the Uri returned in the result intent is used; an
                // exception from a null intent is caught and only logged.
                if (uri == null) {
                    try {
                        uri = data.getData();
                    }catch(Exception e){
                        Log.d("M", "el intent es null");
                    }
                }
                if (uri != null) {
                    // The fallback Uri is resolved through its own DATA column and succeeds only
                    // if that file exists.
                    photoFile = uri2File(context, uri);
                    if (photoFile != null && photoFile.exists()) {
                        listener.onFileReceived( new Pair<StatusFile, File>(StatusFile.fileSuccessFull, photoFile) );
                    } else {
                        listener.onFileReceived( new Pair<StatusFile, File>(StatusFile.unknowError, null) );
                    }
                } else {
                    Log.d("M", "URI IS NULL");
                    listener.onFileReceived( new Pair<StatusFile, File>(StatusFile.unknowError, null) );
                }
            }else{
                listener.onFileReceived( new Pair<StatusFile, File>(StatusFile.fileSuccessFull, photoFile) );
            }

            // The cursor is closed only after the listener has been called.
            if (myCursor != null)
                myCursor.close();
        }else{
            // A cancelled capture deletes the empty MediaStore row that getCallingIntent inserted,
            // then reports userCancel.
            if ( this.uri != null ) {
                context.getContentResolver().delete(uri, null, null);
            }
            listener.onFileReceived( new Pair<StatusFile, File>(StatusFile.userCancel, null) );
        }
    }

    /**
     * Writes the Uri and the start time so the constructor can restore them after the process is
     * recreated.
     */
    public Bundle onSave(Bundle bundle) {
        bundle.putParcelable(ARG_URI, uri);
        bundle.putSerializable(ARG_DATE, dateCameraIntentStarted);
        return bundle;
    }

}
