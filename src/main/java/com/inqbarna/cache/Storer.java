package com.inqbarna.cache;

import com.inqbarna.cache.exception.StoreException;
import com.inqbarna.cache.exception.StoreInvalidMerge;

/**
 * This class represents the basic Storer interface, to describe the behavior of any
 * class capable of dealing with submitting, loading, merging, and storing {@link Response}
 * instances transparently from the client side, means once inserted and with the merge
 * availability, all subsequent calls to the client with the same {@link Response} instance
 * will get access to the hold {@link Response}.</p>
 * 
 *
 */
public interface Storer<T extends StoreData> {
	
	/**
	 * Stores the given instance if no instance with the same key is present in this storer.</p>
	 * 
	 * @param item
	 *             The query response Item
	 *             
	 * @throws StoreException
	 *             if the item could not be stored
	 */
    public void store(T item) throws StoreException;

    /**
     * Updates the data of the current Response, meaning the given options takes place in the algorithm.
     * It must not store the given Response be it cached of not, this class tries to merge the information
     * from the given {@link Response} to the existing one or throws an {@link StoreInvalidMerge} if it
     * cant do it, things such as etag, caching headres among others must be updated, other fields might
     * be conflicted depending on actual implementation.</p>
     * 
     * @param elem
     *            The actual element from which the given {@link Response} is equal
     * @param newElem
     *            The new element to merge information from
     *            
     * @param userData
     * User supplied data that will give to this method the necessary information to perform a coherent
     * merge.
     * 
     * @return
     * Pointer to the original element, with changelist updated. null for fail on merge
     * 
     *@throws StoreInvalidMerge
     *		   if the merge fails
     */
    public T update(Object elem, T newElem, Object userData) throws StoreInvalidMerge;
    
    /**
	 * Stores the given instance if no instance with the same key is present in this storer.</p>
	 * 
	 * @param r
	 * The query response Item
	 *             
	 * @return
	 * True if the item was stored, false if it could not be stored
	 */
	boolean tryStore(T r);

    /**
     * Gets the given item of the given key without any retrieval information
     * Element might be invalidated (meaning it previously expired its lifetime)
     * 
     * @param key
     * The element to search
     * 
     * @return
     * The matching element, null if not present
     */
    T get(Object key);

    /**
     * Removes the given response matching the given key.
     * 
     * @param key
     *            The key of the element to remove.
     * @return <p>True if ok, false if not removed</p>
     */
    boolean remove(Object key);

    /**
     * <p>Returns the data lock, this lock must be used when doing any operation on the <br/>
     * held collection not to cause data inconsistency</p>
     * 
     * @return
     */
    Object getLock();

    /**
     * <p>Gets the size of the holder of the implementations</p>
     * 
     * @return
     */
    int size();
    
    /**
     * <p>Clears the current memory cache</p>
     */
    void clear();
    
    /**
	 * <p>Dumps the elements to store into disk</p>
	 * 
	 * @param args
	 *            An implementation dependant argument object. Might be null.
	 *            Please check the destination implementation for associated {@link StorerDiskArguments}
	 *            objects.
	 *            
	 * @return 
	 *        <p>True if ok, false if any element or anyinternal element could be stored or if the operation</p>
	 */
	boolean save(StorerDiskArguments args);
	
	/**
	 * <p>Retrieves all elements from disk</p>
	 * 
	 * @param args
	 *            An implementation dependant arguments object. Might be null.
	 *            Please check the destination implementation for associated {@link StorerDiskArguments}
	 *            objects.
	 * 
	 *            
	 * @return 
	 *        <p>True if ok, false if any element or any internal error occurs</p>
	 */
	boolean load(StorerDiskArguments args);
}
