/*
 * Turns a request into a FutureData. The future is built first and given the cached value, and
 * then the request starts with a listener that completes the future with the response or fails it
 * with the exception.
 */
package com.inqbarna.datasource;

import android.content.Context;

/**
 * <p>Makes the requests of a {@link DataSource} whose results are given as {@link FutureData}</p>
 */
class FutureRequestHelper {

	private final DataSource dataSource;

	FutureRequestHelper(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	<V> FutureData<V> makeRequest(Context ctxt, Request request, FutureData.DataProcessor<V> processor, V cache) {
		final FutureData<V> future = new FutureData<V>(dataSource, processor);
		future.setCache(cache);
		// setKey stores whatever executeRequest returns on the same future. The listener refers to
		// the final future, which is why the future has to exist before this call.
		future.setKey(dataSource.executeRequest(ctxt, request, new HttpListener() {
			@Override
			public void onDataReceived(Object ticket, Response response) {
				future.setDone(response);
			}

			@Override
			public void onErrorOccurred(Object ticket, Exception e) {
				future.setError(e);
			}
		}));
		return future;
	}
}
