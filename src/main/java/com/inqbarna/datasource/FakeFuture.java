package com.inqbarna.datasource;

import java.util.concurrent.ExecutionException;

/**
 * <p>A future that is already finished and wraps the given value</p>
 * 
 *
 * @param <V>
 */
public class FakeFuture<V> extends FutureData<V> {
	
	private V fakeResult;
	
	public FakeFuture(V data) {
		super(null, null);
		fakeResult = data;
		finished = true;
	}
	
	@Override
	public V get() throws InterruptedException, ExecutionException {
		return fakeResult;
	}
}
