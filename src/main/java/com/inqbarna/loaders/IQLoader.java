package com.inqbarna.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.inqbarna.helpers.ProgressHolderHelper;

/**
 * {@link IQLoader} is prepared to load all {@link AsyncTaskLoader} data on background
 * or not.
 *
 *
 * @param <T>
 *
 * @see IQFutureLoader
 */
public abstract class IQLoader<T> extends AsyncTaskLoader<T>{

    /** To manage results */
    protected T mData;

    // Progress helper. Can be null
    private ProgressHolderHelper.ProgressHelperInterface mProgressHelper = null;

    /** Ctor */
    public IQLoader(Context ctx) {
        super(ctx);
    }

    /**
     * Constructor
     * @param ctxt Android {@link Context}
     * @param progressHelper Helper to show progress status while {@link IQLoader}
     *                       is loading
     *
     * @see ProgressHolderHelper.ProgressHelperInterface
     */
    public IQLoader(Context ctxt, ProgressHolderHelper.ProgressHelperInterface progressHelper) {
        super(ctxt);
        // May be null; every use checks for that.
        mProgressHelper = progressHelper;
    }


    @Override
    public void deliverResult(T data) {
        // A reset loader keeps nothing and leaves the progress helper untouched.
        if (isReset()) {
            // An async query came in while the loader is stopped.  We
            // don't need the result.
            onReleaseResources(data);
        }else{
            // Stores the result even while stopped, so onStartLoading can deliver it again without
            // reloading.
            T oldData = mData;
            mData = data;

            if (isStarted()) {
                // If the Loader is currently started, we can immediately
                // deliver its results.
                super.deliverResult(data);
            }

            // At this point we can release the resources associated with
            // 'oldData' if needed; now that the new result is delivered we
            // know that it is no longer in use.
            if (oldData != null && oldData!= data) {
                // Releases the old result only when it is a different object, so data that was
                // just delivered is never released.
                onReleaseResources(oldData);
            }

            shutdownProgress();
        }
    }

    /**
     * Turns on underlying observers or updaters, so that changes can be delivered by the system
     */
    protected abstract void onRegisterDataObserver();

    /**
     * Clears the helper after its first use, so only the first load shows progress; loads forced
     * later by content changes show none.
     */
    private void shutdownProgress(){
        if (null != mProgressHelper) {
            mProgressHelper.endShowingIndeterminate();
            mProgressHelper = null;
        }
    }

    @Override
    protected void onStartLoading() {
        if (mData != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(mData);
        }

        // Start watching for changes in the data
        onRegisterDataObserver();

        // takeContentChanged also clears the pending-change flag, so one change triggers only one
        // forced reload.
        if (takeContentChanged() || mData == null) {

            //Force given callable to perform his work, so load in background will be called
            if (null!= mProgressHelper) {
                mProgressHelper.startShowingIndeterminate();
            }
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        // Ensure the loader has been stopped.
        onStopLoading();

        // At this point we can release the resources associated with 'mData'.
        if (mData != null) {
            onReleaseResources(mData);
            // Clearing the cached result makes the next onStartLoading force a fresh load.
            mData = null;
        }

        // Unregister underlying subscribers, observers or listeners if they're not already
        onUnregisterDataObserver();
    }

    /**
     * Turns off underlying observers or updaters, previously created to track data imports
     */
    protected abstract void onUnregisterDataObserver();

    /**
     * To perform all work in background. The returned value is delivered
     * through {@link #deliverResult(Object)} and stored in {@code mData}.
     *
     * @return result of the background work
     */
    @Override
    public abstract T loadInBackground();

    /**
     * Helper method to release resources after data has been processed
     * @param data Data to "release" process
     */
    protected abstract void onReleaseResources(T data);

    @Override
    public void onCanceled(T data) {
        super.onCanceled(data);
        // a load cancelled before it ran gives no data
        if (data != null)
            onReleaseResources(data);
        // Ends the progress indicator on cancel too, so it does not stay visible when no result
        // arrives.
        shutdownProgress();
    }


}
