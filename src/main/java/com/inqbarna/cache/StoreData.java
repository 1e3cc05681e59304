package com.inqbarna.cache;

import com.inqbarna.cache.exception.StoreInvalidMerge;

/**
 * <p>This is the only requirement to implement when storing
 * with {@link Storer}, this interface reflects the public
 * contract by following it the {@link Storer} can handle
 * events, such as key change</p>
 * 
 * @see Storer
 */
public interface StoreData {
	
	/**
     * <p>This must return the a key bound to the current data.</p>
     * 
     * <p>The given key <b>MUST</b> represent this object fientities
     * and must follow the rules of a {@link HashMap} key.</p>
     * 
     * <p>Implementors must provide an implementation that changes
     * elements of the key once the key must change, otherwise
     * this won't be possible to retrieve the data from the Storer
     * instance.</p>
     * 
     * <p>Key modifications might me triggered by changes on any 
     * public {@link Response} attribute.</p>
     *  
     * @return
     *         The key matching the entity
     */
    public Object makeKey();
    
    /**
     * <p>Merges data and caechack notifies changes.</p>
     * 
     * <p>Implementors must try to merge the given information so that actual information held
     * by the current {@link client.httpclient.Response} is updated, this implementation expects
     * merge conflicts may happen (eg: when client tries to execute a PUT request) so {@link HttpInvalidMergeException}
     * must be thrown when they occur. Conflict resolvers must as near as possible to the actual implementation
     * of the data undelying this Response instance or implement if needed.</p>
     * 
     * <p>As changes on this events must trigger an onKeyChanged event the notifications can be made
     * when calling this method, making possible is performed as a non-user intended change.</p>
     * 
     * <p>Refrain from triggering http calls whenever this method is executing, the implementor can register
     * those data that needs to be pulled from the url and fetch it on a further got call.</p>
     *      
     * @param newElem
     * The new Element to merge
     * 
     * @param userData
     * User supplied data that will give to this method the necessary information to perform a coherent
     * merge.
     * 
     * @return<p>Should return true if ok, if false means it cant't merge so its not changed.
     * 
     * @throws StoreInvalidMerge 
     *            if the merge fails
     *            
     * @see KeyChangedListener
     */
    boolean mergeData(Object newElem, Object userData) throws StoreInvalidMerge;
    
    /**
     * <p>Adds the given key changed listener</p>
     * 
     * @param listener
     */
    void addKeyChangedListener(KeyChangedListener listener);
    
    /**
     * <p>Removes the given listener from receiving this data keychanged
     * notifications</p>
     * 
     * @param listener
     */
    void removeKeyChangedListener(KeyChangedListener listener);
    
    /**
     * <p>This is the listener needed to be notified about any keychange
     * made on the current {@link Response} instance, whenever that occurs
     * if using a {@link Storer} like {@link MemoryBasedStoreImpl} this
     * event is target to the application data layer so caches are updated and 
     * any logic is performed related to the store data (reference to it, will,ect).</p>
     * 
     * <p>The reason of this is the {@link Storer} case, if the implementaion wishes to keep weak references
     * to its {@link Response} it must be notified once the key changes so the references can be
     * held again.</p>  
     * 
     *
     */
    interface KeyChangedListener {
    	/**
    	 * <p>An event notified when a change on key fields made the key change</p>
    	 * 
    	 * @param resp
    	 *            The response changed key
    	 *            
    	 * @param oldKey
    	 *            The previously hold Key
    	 *            
    	 * @param newKey
    	 *            The new obtained key
    	 */
    	public void OnKeyChanged(StoreData resp, Object oldKey, Object newKey);
    }
}
