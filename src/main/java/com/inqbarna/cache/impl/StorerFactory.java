package com.inqbarna.cache.impl;

import com.inqbarna.cache.StoreData;
import com.inqbarna.cache.Storer;

public class StorerFactory {
	
	/**
	 * <p>Creates a default implementation of a Memory holder with
	 * some default parameters avoiding the client to deal with any
	 * configuration parameter</p>
	 * 
	 * @return
	 *         The instance of the right implementation
	 */
    public static <V extends StoreData> Storer<V> createDefaultMemoryStorer() {
        return new MemoryBasedStoreImpl<V>();
    }
}
