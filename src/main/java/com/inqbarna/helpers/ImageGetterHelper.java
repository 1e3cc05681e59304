/*
 * Common contract for image sources: build the intent to launch, then turn its activity result
 * into a File or a sized Bitmap reported through a ReceivePhotoListener.
 */
package com.inqbarna.helpers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.LoaderManager;

public interface ImageGetterHelper {

    public Intent getCallingIntent(Context context);
    public void getBitmap(Context context, int resultCode, Intent data, ReceivePhotoListener listener, LoaderManager loaderManager, int width, int height);
    public void getFile(Context context, int resultCode, Intent data, ReceivePhotoListener listener, LoaderManager loaderManager);

}
