/*
 * Runs a subclass's loadInBackground2 and wraps either its value or the exception it threw into a
 * LoaderData, so a load never throws to the caller. The caller checks exception to tell a failed
 * load from a successful one. Release is passed on to onReleaseResources2 with only the unwrapped
 * data.
 */
package com.miletix.uadmin.task;

import android.content.Context;

import com.inqbarna.loaders.IQLoader;

public abstract class MyLoader<T> extends IQLoader<MyLoader.LoaderData<T>> {

    public MyLoader( Context ctx ) {
        super(ctx);
    }

    public static class LoaderData<T> {

        public LoaderData( Exception exception, T data ) {
            this.exception = exception;
            this.data = data;
        }

        /**
         * Set when loadInBackground2 threw, in which case data is null.
         */
        public final Exception exception;
        public final T         data;

    }

    @Override
    public final LoaderData<T> loadInBackground() {

        Exception exception = null;
        T data = null;

        try {
            data = loadInBackground2();
        } catch ( Exception e ) {
            exception = e;
        }
        return new LoaderData<T>(exception, data);
    }

    @Override
    protected final void onReleaseResources( LoaderData<T> data ) {
        // Passes the unwrapped value, which is null after a failed load, so onReleaseResources2
        // must accept null.
        onReleaseResources2(data.data);
    }

    public abstract T loadInBackground2() throws Exception;

    protected abstract void onReleaseResources2( T data );

}
