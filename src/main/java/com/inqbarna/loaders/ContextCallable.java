package com.inqbarna.loaders;

import android.content.Context;

import com.inqbarna.datasource.FutureData;

/**
 * ContextCallable to expect content from IQFutureLoader
 *
 * @see IQFutureLoader
 *
 */
public interface ContextCallable<T> {

    /**
     * Callable method
     *
     * @param ctx Android {@link Context}
     * @return {@link FutureData} completed after ended
     * @throws Exception on error
     */
    public FutureData<T> call(Context ctx) throws Exception;
}
