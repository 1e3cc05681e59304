package com.inqbarna.cache;

/**
 * <p>Arguments object handed to a {@link Storer} when doing a disk operation,
 * meant to carry any relevant information related to the disk operations to perform</p>
 * 
 *
 *
 */
public final class StorerDiskArguments {
	
}
