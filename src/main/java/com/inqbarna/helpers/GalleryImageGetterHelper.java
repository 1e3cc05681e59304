/*
 * Lets the user pick an image from the gallery and delivers it to a listener as a File or as a
 * Bitmap decoded to a target size. A picked Uri whose DATA column gives a local path is answered
 * immediately. Gallery3d and other Uris without a cursor are copied to a cache file by a
 * background loader with id 0. For those, the listener first gets downloadingPicassaFile, then the
 * final file from onLoadFinished, plus the Bitmap when getBitmap started the request. Loading
 * state, Uri and target size go through onSave and the constructor, and onStart reattaches a load
 * that was still running.
 */
package com.inqbarna.helpers;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.util.Pair;

import com.inqbarna.datasource.util.ImageProcesing;
import com.inqbarna.loaders.IQLoader;
import com.inqbarna.datasource.IQUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class GalleryImageGetterHelper implements ImageGetterHelper, LoaderManager.LoaderCallbacks<File> {

    public static final String ARG_IS_LOADING_IMAGE = "isDownloadingPicassaFile";
    public static final String ARG_URI = "Uri";
    public static final String ARG_WIDTH = "width";
    public static final String ARG_HEIGHT = "height";

    public static final String ARG_WANT_BITMAP = "bitmap";

    /**
     * Status carried in every Pair sent to ReceivePhotoListener; the camera helper reports with it
     * too.
     */
    public static enum StatusFile{
        downloadingPicassaFile,
        fileSuccessFull,
        unknowError,
        userCancel
    }

    /**
     * True from launching the loader until onLoadFinished; onStart reattaches the loader only
     * while it is set.
     */
    private boolean isLoadingImage = false;
    /**
     * Set by getBitmap so onLoadFinished also decodes a Bitmap with width and height.
     */
    private boolean wantBitmap = false;
    private int width = 0;
    private int height = 0;

    private Context context;

    private Uri uri;

    private ReceivePhotoListener listener;

    public GalleryImageGetterHelper(Context context, ReceivePhotoListener listener, Bundle saveInstanceState){
        this.context = context;
        this.listener = listener;
        // The Uri is restored only when a load was in progress, and the size only when a Bitmap
        // was wanted.
        if ( saveInstanceState != null ){
            isLoadingImage = saveInstanceState.getBoolean(ARG_IS_LOADING_IMAGE);
            if ( isLoadingImage ) {
                uri = saveInstanceState.getParcelable(ARG_URI);
            }
            wantBitmap = saveInstanceState.getBoolean(ARG_WANT_BITMAP);
            if ( wantBitmap ){
                width = saveInstanceState.getInt(ARG_WIDTH);
                height = saveInstanceState.getInt(ARG_HEIGHT);
            }
        }
    }

    /**
     * Must be called after recreation; initLoader reconnects to a loader with id 0 that is already
     * running instead of starting a new one.
     */
    public void onStart(LoaderManager loaderManager){
        if ( isLoadingImage ){
            initLoader(uri, loaderManager);
        }
    }

    public Intent getCallingIntent(Context context){
        Intent pickImageIntent = new Intent(Intent.ACTION_PICK);
        pickImageIntent.setType("image/*");
        return pickImageIntent;
    }

    /**
     * Records the target size and wantBitmap, then runs getFile through an adapter listener. While
     * any loader of this manager is running, the call does nothing.
     */
    @Override
    public void getBitmap(Context context, int resultCode, Intent data, final ReceivePhotoListener listener, LoaderManager loaderManager, final int width,  final int height) {
        if ( resultCode == Activity.RESULT_OK ){
            wantBitmap = true;
            this.width = width;
            this.height = height;

            if ( !loaderManager.hasRunningLoaders() ){
                getFile(context, resultCode, data, new ReceivePhotoListener() {
                    @Override
                    public void onFileReceived(Pair<StatusFile, File> result) {
                        // A download in progress or an error is forwarded with a null Bitmap. For
                        // a download, the real Bitmap comes later from onLoadFinished.
                        if ( result.first == StatusFile.downloadingPicassaFile || result.first == StatusFile.unknowError){
                            listener.onBitmapReceived( new Pair<GalleryImageGetterHelper.StatusFile, Bitmap>(result.first, null) );
                        }else {
                            if ( result.second != null && result.second.exists() ){
                                try {
                                    listener.onBitmapReceived(new Pair<GalleryImageGetterHelper.StatusFile, Bitmap>(result.first, ImageProcesing.decodeFile(result.second, width, height)));
                                }catch (IOException ex){
                                    throw new RuntimeException(ex);
                                }
                            }
                        }
                    }

                    @Override
                    public void onBitmapReceived(Pair<StatusFile, Bitmap> result) { }
                }, loaderManager);
            }
        }else{
            listener.onBitmapReceived(new Pair<StatusFile,Bitmap>(StatusFile.userCancel, null));
        }

    }

    /**
     * restartLoader drops any earlier load with id 0 and starts a fresh one for the new Uri.
     */
    private void launchLoader(Uri uri, LoaderManager loaderManager)
    {
        this.uri = uri;
        if(loaderManager == null)
            throw new RuntimeException("loaderManager cannot be null");

        isLoadingImage = true;
        loaderManager.restartLoader(0, generateLoaderBundle(uri), this);
    }

    /**
     * initLoader reuses an existing loader with id 0, and its result, if one exists.
     */
    private void initLoader(Uri uri, LoaderManager loaderManager)
    {
        this.uri = uri;
        if(loaderManager == null)
            throw new RuntimeException("loaderManager cannot be null");

        isLoadingImage = true;
        loaderManager.initLoader(0, generateLoaderBundle(uri), this);
    }

    /**
     * Queries the picked Uri for DATA and DISPLAY_NAME, then handles three cases. A gallery3d Uri
     * is streamed by the loader, a local image path is returned at once, and a Uri with no cursor
     * is downloaded.
     */
    public void getFile(Context context, int resultCode, Intent data, ReceivePhotoListener listener, LoaderManager loaderManager) {
        this.listener = listener;
        Uri selectedImageUri = data == null ? null : data.getData();

        // The check runs before any query, so a missing listener or manager fails before touching
        // the content resolver.
        if ( listener == null || loaderManager == null  ) {
            throw new RuntimeException("listener and loaderManager can not be null");
        }

        String[] filePathColumn = { MediaStore.Images.Media.DATA, MediaStore.MediaColumns.DISPLAY_NAME };
        Cursor cursor = selectedImageUri == null ? null : context.getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);

        if ( selectedImageUri != null && selectedImageUri.toString().startsWith("content://com.android.gallery3d.provider") ) {
            selectedImageUri = Uri.parse(selectedImageUri.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
        }

        File file = null;
        
        if ( cursor != null ) {
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);

            // Gallery3d images are streamed by the loader rather than read by path, provided the
            // DISPLAY_NAME column exists.
            if ( selectedImageUri.toString().startsWith("content://com.google.android.gallery3d") ) {
                int displayNameIndex = cursor.getColumnIndex(filePathColumn[1]);
                cursor.close();

                if ( displayNameIndex != -1 ) {
                    launchLoader(selectedImageUri, loaderManager);
                    listener.onFileReceived( new Pair<GalleryImageGetterHelper.StatusFile, File>(StatusFile.downloadingPicassaFile, file) );
                } else {
                    listener.onFileReceived( new Pair<GalleryImageGetterHelper.StatusFile, File>(StatusFile.unknowError, file) );
                }
            }else {
                // For a local image, the DATA column gives the file path directly.
                String filePath = cursor.getString(columnIndex);
                cursor.close();
                file = new File(filePath);
                if ( file != null && file.exists() ) {
                    listener.onFileReceived( new Pair<GalleryImageGetterHelper.StatusFile, File>(StatusFile.fileSuccessFull, file) );
                }else{
                    listener.onFileReceived( new Pair<GalleryImageGetterHelper.StatusFile, File>(StatusFile.unknowError, file) );
                } 
            }
        } else if ( selectedImageUri != null && selectedImageUri.toString().length() > 0 ) {
            launchLoader(selectedImageUri, loaderManager);
            listener.onFileReceived( new Pair<GalleryImageGetterHelper.StatusFile, File>(StatusFile.downloadingPicassaFile, file) );
        } else {
            listener.onFileReceived( new Pair<GalleryImageGetterHelper.StatusFile, File>(StatusFile.unknowError, file) );
        }
    }

    /**
     * Builds the args bundle that onCreateLoader reads the Uri back from.
     */
    private Bundle generateLoaderBundle(Uri uri)
    {
        Bundle b = new Bundle();
        b.putParcelable(GalleryImageGetterHelper.ARG_URI, uri);
        return b;
    }

    /**
     * Writes all state unconditionally; the constructor decides which parts to read back.
     */
    public Bundle onSave(Bundle bundle){
        bundle.putBoolean(ARG_IS_LOADING_IMAGE, isLoadingImage);
        bundle.putParcelable(ARG_URI, uri);
        bundle.putInt(ARG_HEIGHT, height);
        bundle.putInt(ARG_WIDTH, width);
        bundle.putBoolean( ARG_WANT_BITMAP, wantBitmap);
        return bundle;
    }

    // CALLBACKS
    @Override
    public Loader<File> onCreateLoader(int id, Bundle args) {
        return new PicassaLoader(context, (Uri)args.getParcelable(ARG_URI));
    }

    /**
     * Reports unknowError with a null file when the copy failed, otherwise fileSuccessFull.
     */
    @Override
    public void onLoadFinished(Loader<File> loader, File data) {
        // Resets the loader as soon as its result arrives, so it keeps no result.
        loader.reset();
        // no file: the download or the copy failed
        StatusFile status = data == null ? StatusFile.unknowError : StatusFile.fileSuccessFull;
        listener.onFileReceived(new Pair<StatusFile, File>(status, data));
        // A Bitmap is decoded only when getBitmap started this request, using the size it stored.
        if ( wantBitmap ){
            try {
                listener.onBitmapReceived( new Pair<GalleryImageGetterHelper.StatusFile, Bitmap>(status, data == null ? null : ImageProcesing.decodeFile(data, width, height)) );
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        // Cleared last, so a later onStart does not reattach a load that has already been
        // delivered.
        isLoadingImage = false;
    }

    @Override
    public void onLoaderReset(Loader<File> loader) {}


    /**
     * Background loader that copies the picked image into a local cache file.
     */
    private static class PicassaLoader extends IQLoader<File>
    {
        private Context context;
        private Uri uri;

        public PicassaLoader(Context ctx, Uri uri) {
            super(ctx);
            this.context = ctx;
            this.uri = uri;
            Log.d("M", "Uri: "+uri.toString());
        }

        @Override
        public File loadInBackground() {
            // Waits 5000 ms before copying.
            SystemClock.sleep(5000);
            // Always writes to the same file name, so each load overwrites the previous copy.
            return getFilePicassa(context, "image_file_name.jpg", uri);
        }

        @Override
        protected void onReleaseResources(File data) {}

        @Override
        protected void onUnregisterDataObserver() {}

        @Override
        protected void onRegisterDataObserver() {}

        /**
         * Chooses a hidden folder on external storage when it is mounted, otherwise the app cache
         * dir. Any exception during open or copy makes it return null.
         */
        public File getFilePicassa(Context context, String tag, Uri url) {
            File cacheDir;
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
                cacheDir = new File(Environment.getExternalStorageDirectory(),".OCFL311");
            }
            else
            {
                cacheDir = context.getCacheDir();
            }
            if(!cacheDir.exists()) cacheDir.mkdirs();

            File f = new File(cacheDir, tag);
            try
            {
                InputStream is;

                // Gallery3d content is read through the ContentResolver; any other Uri is opened
                // as a URL stream, for example http.
                if ( url.toString().startsWith("content://com.google.android.gallery3d") ) {
                    ContentResolver resolver = context.getContentResolver();
                    is = resolver.openInputStream(url);
                } else {
                    is = new URL(url.toString()).openStream();
                }
                OutputStream os = new FileOutputStream(f);

                // The finally block closes both streams even when the copy throws.
                try {
                    IQUtils.copyStream(is, os);
                } finally {
                    os.close();
                    is.close();
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                f = null;
            }

            return f;
        }
    }
}
