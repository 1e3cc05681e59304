package com.inqbarna.cache.impl;

import android.util.Log;

import com.inqbarna.cache.StoreData;
import com.inqbarna.cache.Storer;
import com.inqbarna.cache.StorerDiskArguments;
import com.inqbarna.cache.exception.StoreException;
import com.inqbarna.cache.exception.StoreInvalidMerge;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * <p>Stores and control objects on memory, those managed and stored in this instances</p>
 * 
 *
 * @param <T>
 * Data to handle
 */
class MemoryBasedStoreImpl<T extends StoreData> implements Storer<T> {
    
	/**
	 * Default cleanup period in seconds. It is also the pool's thread keep-alive and the exclusive
	 * upper bound accepted by setCleanupPeriodSecs.
	 */
	private static final int SECONDS_PERIOD = 60;
	
	private ScheduledFuture<?> task = null;
	
	private int cleanupPeriod = SECONDS_PERIOD;
	
	private ConcurrentHashMap<Object, WeakReference<T>> data;
	
	private ReferenceQueue<T> queue;
	
	private ScheduledExecutorService controlRefs;
	
	MemoryBasedStoreImpl() {
		data = new ConcurrentHashMap<Object, WeakReference<T>>();
		queue = new ReferenceQueue<T>();
		ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
		executor.setKeepAliveTime(SECONDS_PERIOD, TimeUnit.SECONDS);
		executor.allowCoreThreadTimeOut(true); // the thread ends once no cleanup is scheduled
		controlRefs = executor;
	}
	
	/**
	 * <p>Sets the cleanup period value, to change how often
	 * empty references {@link Thread} will run the inspection and cleanup code,
	 * if it is changed in the middle of a scheduled execution, this remains valid until
	 * next run, in any other case, new value is applied.</p>
	 * 
	 * @param nSecs
	 *            value to apply, 
	 */
	public synchronized void setCleanupPeriodSecs(int nSecs) {
		// Only 1 to 59 seconds are accepted. Any other value is ignored without notice, so 60 or
		// more can never be set here.
		if (nSecs <= 0 || nSecs >= SECONDS_PERIOD) return;
		if (task != null) {
			// cancel(false) lets a cleanup that is already running finish. If cancel fails, the
			// period stays as it was and no new task is scheduled.
			if (task.cancel(false)) {
				cleanupPeriod = nSecs;
				task = startTask();	
			}
		} else {
			cleanupPeriod = nSecs;
		}
	}
	
	/**
	 * Starts periodic task for the cleanup if not already running
	 */
	private synchronized void startRefcontroller() {
		if (task == null)
			task = startTask();
	}

	/**
	 * The lock is this instance, so it is the same monitor that the synchronized methods hold.
	 */
	public Object getLock() {
		return this;
	}
	
	/**
	 * <p>Starts the task, does not validate it was not already running
	 * if this must be validated check {@link #task} value must be tested
	 * on synchronized block</p>
	 * 
	 * @return The scheduled task
	 */
	private ScheduledFuture<?> startTask() {
		return controlRefs.scheduleAtFixedRate(new Runnable() {
			public void run() {
				removeEmpty();
			}
		}, cleanupPeriod, cleanupPeriod, TimeUnit.SECONDS);
	}
	
	/**
	 * <p>The period between obsolete references search</p>
	 * 
	 * @return int value in seconds of the cleanup period
	 */
	public int getCleanupPeriod() {
		return cleanupPeriod;
	}
	
	private void removeEmpty() {
		Log.d(getClass().getName(), "Running empty references cleanup");
		// poll does not block. It hands out only the references the collector has enqueued since
		// the previous run.
		WeakReference<T> wr = (WeakReference<T>) queue.poll();
		Set<Map.Entry<Object, WeakReference<T>>> entries = data.entrySet();
		
		HashSet<Object> toRemoveKeys = new HashSet<Object>();
		
		while (wr != null) {
			// Only collects the keys of the cleared references, ignore any other one...
			for (Map.Entry<Object, WeakReference<T>> e : entries) {
				// The match is by identity. update moves an entry to a new key but keeps the same
				// WeakReference, so the cleared reference is still found under that new key.
				if (e.getValue() == wr) {
					toRemoveKeys.add(e.getKey());	
				}
			}
			wr = (WeakReference<T>) queue.poll();
		}
		
		int fail = 0;
		Log.d(getClass().getName(), "Found " + toRemoveKeys.size() + " obsolete referenes");
		for (Object key : toRemoveKeys) {
			// A null here means get or remove already dropped the key in between. That is only
			// counted for the log.
			if (data.remove(key) == null) fail++;
		}
		
		if (fail > 0) 
			Log.d(getClass().getName(), "Failed to remove " + fail + " references");
		
		Log.d(getClass().getName(), "Finished cleanup.");
		// With no entries left, the periodic task stops. tryStore and update start it again on the
		// next insert.
		if (data.size() == 0) {
			Log.d(getClass().getName(), "Remaining elements is 0. Stoping watcher");
			endRefController();
		}
	}
	
	/**
	 * <p>Attemps to stop the controller</p>
	 * 
	 */
	private synchronized void endRefController() {
		
		// an element stored since the cleanup looked keeps the controller running
		if (task != null && data.size() == 0) {
			// This runs inside the task itself, so cancel(true) may interrupt the cleanup thread.
			// task is cleared only on success, so startRefcontroller will not schedule a second
			// task while this one is still alive.
			if (!task.cancel(true)) {
				Log.e(getClass().getName(), "Could no end ref controller");
			} else {
				task = null;
			}
		}
	}
	
	public synchronized boolean tryStore(T r) {
		Object key = r.makeKey();
		boolean newInstance = false;
		
		
		// An existing key blocks storing even when its referent was already collected but not yet
		// cleaned up.
		if (data.containsKey(key)) {
			newInstance = false;
		} else {
			boolean shouldStart = false;
			// The controller is started only when the map goes from empty to non-empty. This
			// relies on removeEmpty stopping it whenever the map empties.
			if (data.size() == 0) {
				shouldStart = true;
			}
			data.put(key, new WeakReference<T>(r, queue));
			
			if (shouldStart) startRefcontroller();
			
			newInstance = true;
		}
		
		
		return newInstance;
	}

	
	public synchronized void store(T r) throws StoreException {
		boolean needsAdd = tryStore(r);
		if (!needsAdd) {
			throw new StoreException();
		}
	}
	
	public synchronized T get(Object key) {
		T elem = null;
		
		if (!data.containsKey(key))
			return null;
		
		WeakReference<T> wr = data.get(key);
		
		// A cleared reference is dropped when it is read, so the caller gets null and the key
		// becomes free again.
		elem = wr.get();
		if (elem == null)
			data.remove(key);
		
		return elem;
	}

	
	public boolean remove(Object key) {
		return (data.containsKey(key) && data.remove(key) != null);
	}

	@Override
	public T update(Object key, T elem, Object userData)
			throws StoreInvalidMerge {
		
		// An absent key stores elem under the key given here, not under elem.makeKey().
		// startRefcontroller does nothing if the task is already running.
		if (!data.containsKey(key)) {
			data.put(key,  new WeakReference<T>(elem, queue));
			startRefcontroller();
		} else {
			// Else merge!!
			WeakReference<T> wr	 = data.get(key);
			T holded = wr.get();
			if (holded == null) {
				// The collected entry is replaced with elem, and elem itself is returned.
				data.replace(key, new WeakReference<T>(elem, queue));
			} else if (holded.mergeData(elem, userData)) {
				// Here, OK, we need to update the key
				data.remove(key);
				// Merging may change the key fields, so the entry is moved to the recomputed key.
				key = holded.makeKey();
				data.put(key, wr);
				elem = wr.get();	// This may be changed in the merge method
			} else {
				// A refused merge leaves the held instance unchanged and returns null.
				elem = null;
			}
		}
		
		return elem;
	}

	@Override
	public int size() {
		return data.size();
	}
	
	@Override
	public void clear() {
		data.clear();
	}
	
	@Override
	public boolean save(StorerDiskArguments args) {
		throw new UnsupportedOperationException("This is not supported by this implementation");
	}

	@Override
	public boolean load(StorerDiskArguments args) {
		throw new UnsupportedOperationException("This is not supported by this implementation");
	}
}
