/*
 * Holds the outcome of one request, either a value that a DataProcessor builds from a Response or
 * an exception, and lets threads wait for it through the Future interface. setDone and setError
 * end the future at most once under a shared lock. Each wakes the threads blocked in get, then
 * takes the registered listeners out of the list and calls OnJobDone or OnJobCanceled on them.
 * cancel marks the future cancelled, asks the DataSource to stop the request under its key, and
 * ends the future with a CancellationException. A cached value is kept apart from the result, and
 * get never returns it.
 */
package com.inqbarna.datasource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * <p>The result of a request made through {@link DataSource}, available once the request
 * has been answered and processed by its {@link DataProcessor}.</p>
 *
 * @param <T>
 */
public class FutureData<T> implements Future<T> {

	/**
	 * Guards finished and result, and owns the condition that get waits on; setDone, setError,
	 * cancel and addListener each check or change the end state while holding it.
	 */
	protected final Lock lock = new ReentrantLock();
	protected final Condition endCondition = lock.newCondition();
	protected T result = null;
	protected boolean finished = false;

	private final DataSource dataSource;
	private final DataProcessor<T> processor;
	/**
	 * Listeners waiting for the end, guarded by their own monitor; takeListeners empties the list,
	 * so each listener is told at most once.
	 */
	private final List<JobDoneListener<T>> listeners = new ArrayList<JobDoneListener<T>>();
	/**
	 * cancel passes this key to forceStop only when both the key and the data source are set.
	 */
	private Object key = null;
	private T cache = null;
	private Exception exception = null;
	private boolean cancelled = false;

	FutureData() {
		this(null, null);
	}

	FutureData(DataSource dataSource, DataProcessor<T> processor) {
		this.dataSource = dataSource;
		this.processor = processor;
	}

	void setKey(Object key) {
		this.key = key;
	}

	public Object getKey() {
		return key;
	}

	public void setCache(T cacheData) {
		cache = cacheData;
	}

	/**
	 * @return the data known before the request ends, may be null
	 */
	public T getCache() {
		return cache;
	}

	public Exception getException() {
		return exception;
	}

	void setDone(Response r) {
		T data;
		try {
			// The processor runs outside the lock; any exception it throws ends the future through
			// setError instead.
			data = processor.ProcessResult(r);
		} catch (Exception e) {
			setError(e);
			return;
		}
		lock.lock();
		try {
			// a cancelled future ends cancelled, whatever the request answers
			if (finished || cancelled)
				return;
			result = data;
			finished = true;
			endCondition.signalAll();
		} finally {
			lock.unlock();
		}
		// Listeners run after the lock is released, on the thread that ended the future.
		for (JobDoneListener<T> l : takeListeners())
			l.OnJobDone(this);
	}

	public void setError(Exception e) {
		lock.lock();
		try {
			if (finished)
				return;
			exception = e;
			finished = true;
			endCondition.signalAll();
		} finally {
			lock.unlock();
		}
		for (JobDoneListener<T> l : takeListeners())
			l.OnJobCanceled(this);
	}

	private List<JobDoneListener<T>> takeListeners() {
		synchronized (listeners) {
			List<JobDoneListener<T>> all = new ArrayList<JobDoneListener<T>>(listeners);
			listeners.clear();
			return all;
		}
	}

	/**
	 * <p>Adds a listener to be told when this future ends, at once if it has already ended</p>
	 */
	public void addListener(JobDoneListener<T> l) {
		boolean ended;
		lock.lock();
		try {
			ended = finished;
			if (!ended) {
				synchronized (listeners) {
					listeners.add(l);
				}
			}
		} finally {
			lock.unlock();
		}
		if (ended) {
			if (isCancelled())
				l.OnJobCanceled(this);
			else
				l.OnJobDone(this);
		}
	}

	public void removeListener(JobDoneListener<T> l) {
		synchronized (listeners) {
			listeners.remove(l);
		}
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		lock.lock();
		try {
			if (finished)
				return false;
			// Set before the request is stopped, so a setDone racing with this call finds it and
			// returns without storing data.
			cancelled = true;
		} finally {
			lock.unlock();
		}
		if (dataSource != null && key != null)
			dataSource.forceStop(key);
		// If the future ended in the meantime this call does nothing, but cancelled stays true, so
		// get still throws CancellationException.
		setError(new CancellationException("Request cancelled"));
		return true;
	}

	/**
	 * @return true when the future was cancelled or ended with an error
	 */
	@Override
	public boolean isCancelled() {
		return cancelled || exception != null;
	}

	@Override
	public boolean isDone() {
		return finished;
	}

	@Override
	public T get() throws InterruptedException, ExecutionException {
		lock.lock();
		try {
			while (!finished)
				endCondition.await();
			return getResult();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		lock.lock();
		try {
			long nanos = unit.toNanos(timeout);
			while (!finished) {
				// awaitNanos returns the time left, so repeated wake-ups never wait longer than
				// the timeout in total; a timeout of zero throws at once when not finished.
				if (nanos <= 0)
					throw new TimeoutException();
				nanos = endCondition.awaitNanos(nanos);
			}
			return getResult();
		} finally {
			lock.unlock();
		}
	}

	private T getResult() throws ExecutionException {
		// Checked first, so a cancelled future throws CancellationException even though its
		// exception is also set.
		if (cancelled)
			throw new CancellationException();
		if (exception != null)
			throw new FutureExecutionException(exception);
		return result;
	}

	public static class FutureExecutionException extends ExecutionException {
		private static final long serialVersionUID = 1L;

		public FutureExecutionException(Exception cause) {
			super(cause);
		}

		public Exception getCauseException() {
			return (Exception) getCause();
		}
	}

	public interface DataProcessor<T> {
		public T ProcessResult(Response r) throws Exception;
	}

	public interface JobDoneListener<T> {
		public boolean OnJobDone(FutureData future);
		public boolean OnJobCanceled(FutureData future);
	}
}
