package com.inqbarna.loaders;

import android.content.Context;
import android.util.Log;

import com.inqbarna.datasource.FutureData;
import com.inqbarna.helpers.ProgressHolderHelper;

import java.util.concurrent.ExecutionException;

/**
 * Loader to manage a FutureData with AsyncResult.
 *
 * You can inherit this class, implement {@code onRegisterDataObserver}
 * and {@code onUnregisterDataObserver} methods if you want to use
 * some cache policy in your loader and display cached info as soon
 * this is invalidated.
 *
 * @param <T>
 *
 * @see IQLoader
 */
public class IQFutureLoader<T> extends IQLoader<AsyncResult<T>> {

    private static final String TAG = "IQFutureLoader";

    private FutureData<T>  futureData;

    /**
     * Ctor
     * @param ctxt Android {@link Context}
     * @param callable Callable to request the content of this
     *                 {@link IQFutureLoader}
     * @param progressHelper {@link com.inqbarna.helpers.ProgressHolderHelper.ProgressHelperInterface}
     *
     * @see ContextCallable
     */
    public IQFutureLoader(Context ctxt, ContextCallable<T> callable, ProgressHolderHelper.ProgressHelperInterface progressHelper){
        super(ctxt, progressHelper);
        initDataFromCallable(callable);
    }

    /**
     * Ctor
     * @param ctx Android {@link Context}
     * @param callable Callable to request the content of this
     *                 {@link IQFutureLoader}
     *
     * @see ContextCallable
     */
    public IQFutureLoader(Context ctx, ContextCallable<T> callable) {
        this(ctx, callable, null);
    }

    protected void initDataFromCallable(ContextCallable<T> callable) {
        mData = null;
        try {
            futureData = callable.call(getContext());

            T cached = futureData.getCache();
            if (null!= cached) {
                setData(cached);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error executing callable within loader!", e);
            setError(e);
        }
    }

    /** Sets correct data +AsyncResult+ */
    protected final void setData(T data) {
        mData = new AsyncResult<T>();
        mData.setData(data);
    }

    /** Wraps error into +AsyncResult+ */
    protected final void setError(Exception e){
        mData = new AsyncResult<T>();
        mData.setError(e);
    }

    /** Utility method to make a AsyncResult depending on params */
    public static final <T> AsyncResult<T> makeAsyncResult(T data, Exception e) {
        AsyncResult<T> retVal = new AsyncResult<T>();
        if (null != data) {
            retVal.setData(data);
        } else if (null != e){
            retVal.setError(e);
        }
        else {
            throw new IllegalArgumentException("Both arguments can't be null at the same time");
        }
        return retVal;
    }

    @Override
    public AsyncResult<T> loadInBackground() {

        AsyncResult<T> res = new AsyncResult<T>();

        if (null!=futureData) {
            try {
                T data = futureData.get();
                res.setData(data);
            } catch (InterruptedException e) {
                //method called by system to cancel print a message ...
                if (!isStarted()) {
                    Log.w(TAG, "Seems that loader has been canceled");
                }else{
                    res.setError(e);
                }
            } catch (FutureData.FutureExecutionException fe){
                Log.w(TAG, "Error intercepted at loader: ", fe.getCauseException());
                res.setError(fe.getCauseException());
            } catch (ExecutionException e) {
                Log.w(TAG, "Unknown error captured at Loader" , e);
                res.setError(e);
            }
        }else{
            res.setError(new IllegalStateException("Can't load data because FutureData is NULL!"));
        }

        return res;
    }

    @Override
    protected void onReleaseResources(AsyncResult<T> data) {
        //Nothing to do ...
    }

    @Override
    protected void onRegisterDataObserver() {

    }

    @Override
    protected void onUnregisterDataObserver() {

    }

    @Override
    public boolean cancelLoad() {
        boolean canceled = false;
        // a forced load cancels the previous one first: the future is stopped only when the loader is
        if (null!= futureData && !isStarted()) {
            canceled = futureData.cancel(true);
        }

        super.cancelLoad();

        return canceled;
    }
}
