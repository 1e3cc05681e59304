/*
 * Callback contract that receives a photo result either as a File or as a Bitmap, each paired
 * first with a GalleryImageGetterHelper.StatusFile value.
 */
package com.inqbarna.helpers;

import android.graphics.Bitmap;
import android.util.Pair;

import java.io.File;

public interface ReceivePhotoListener {
    public void onFileReceived(Pair<GalleryImageGetterHelper.StatusFile, File> result);
    public void onBitmapReceived(Pair<GalleryImageGetterHelper.StatusFile, Bitmap> result);
}
