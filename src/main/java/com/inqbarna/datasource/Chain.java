package com.inqbarna.datasource;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * <p>This class is able to provide a chain of steps to be executed to get a final
 * result, the chain finalization will depend on the {@link QueryProcessor} the last
 * registed generator will generate, if the last generator extends it then the result
 * data will be the data of the result of the last request otherwise all future calls to get
 * data might raise a {@link ClassCastException}.</p>
 * 
 * <p>If a step is cancelled the chain is aborted and finishes with the exception
 * of that step.</p>
 * 
 */
public class Chain<T> extends FutureData<T> implements FutureData.JobDoneListener {
	
	private ArrayList<ChainStepGenerator> steps;
	private Iterator<ChainStepGenerator> iterator = null;
	private ChainProcessedResults results;
	private FutureData<?> current = null;
	/**
	 * Nothing here sets this to false, so a cancelled step always ends the chain with that step's
	 * exception.
	 */
	private boolean abortOnError = true;
	
	private Context appContext = null;
	
	public Chain(Context ctxt, FutureData<?> initial) {
		current = initial;
		// Only the application context is kept. It is the one handed to every step generator.
		appContext = ctxt.getApplicationContext();
		steps = new ArrayList<ChainStepGenerator>();
		results = new ChainProcessedResults();
	}
	
	public void addStep(ChainStepGenerator step) {
		steps.add(step);
	}
	
	public void runChain() {
		if (iterator != null)
			throw new IllegalStateException("Chain already running, can't run twice");
		
		iterator = steps.iterator();
		
		// The chain advances only when the initial future completes. Its result becomes the first
		// entry in results.
		current.addListener(this);
	}
	
	/**
	 * <p>Tries to execute next step of the chain, will put {@link Chain#current}
	 * as null once if there is no next step</p>
	 * 
	 * @return
	 * True if a next was found.
	 */
	private boolean stepNext() {
		try {
			lock.lock();
			
			// Cleared first so that cancel() never cancels a step that already finished.
			current = null;	// In case next step does not tae
			
			if (finished) {
				// cancelled: no further step runs
				return false;
			}
			if (iterator.hasNext()) {
				ChainStepGenerator<?> generator = iterator.next();
				// The generator sees every result so far. This includes the exceptions of
				// cancelled steps when the chain is not aborting.
				current = generator.GenerateFutureData(appContext, results);
				current.addListener(this);
				
				return true;
			} else {
				Object finalResult = results.getLastResult();
				// A null last result also ends in error, with a null exception.
				if (finalResult instanceof Exception || finalResult == null) {
					setError((Exception)finalResult);
				} else {
					setDone((T) finalResult);
				}
			}
			return false;
		} finally {
			lock.unlock();
		}		
	}

    @Override
    public void setCache(T cacheData) {
    	throw new UnsupportedOperationException("Cant perform this operation on chains");
    }
    
    public void addListener(JobDoneListener<T> l) {
    	throw new UnsupportedOperationException("Cant perform this operation on chains");
    }
    
    public void removeListener(JobDoneListener<T> l) {
    	throw new UnsupportedOperationException("Cant perform this operation on chains");
    }
    
    @Override
    public boolean cancel(boolean mayInterrupt) {
    	// The chain is cancelled first, and then the running step is cancelled under the lock.
    	boolean cancelled = super.cancel(mayInterrupt);
    	lock.lock();
    	try {
    		// the step that runs now is cancelled too
    		if (current != null)
    			current.cancel(mayInterrupt);
    	} finally { lock.unlock(); }
    	return cancelled;
    }
    
    @Override
	public Object getKey() {
    	throw new UnsupportedOperationException("Cant perform this operation on chains");
	}
    
    
    @Override
	void setDone(Response r) {
		throw new UnsupportedOperationException("Cant perform this operation on chains");
	}
    
    /**
     * This private overload takes the typed result. The package-level setDone(Response) always
     * throws on chains.
     */
    private void setDone(T data) {
    	lock.lock();
    	try {
    		result = data;
    		finished = true;
    		endCondition.signalAll();
    	} catch (Exception e) {
    		setError(e);
    	} finally { lock.unlock(); }
    }
	
	@Override
	public boolean OnJobDone(FutureData future) {
		
		if (future.isDone()) {
			lock.lock();
			try {
				
				// stepNext takes lock again while this call already holds it, so lock must be
				// reentrant. A failing get() or generator ends the chain through setError.
				results.addResult(future.get());
				
				stepNext();
				
			} catch (Exception e) {
				setError(e);
			} finally {
				lock.unlock();
			}
		} else {
			setError(new IllegalStateException("Expected to receive a finised future!"));
		}
		return false;
	}
	
	@Override
	public boolean OnJobCanceled(FutureData future) {
		if (future.isCancelled()) {
			lock.lock();
			try {
				// The exception is kept as this step's result, so getLastResult and isError report
				// it.
				results.addResult(future.getException());
				
				if (abortOnError) {
					setError(future.getException());
				} else {
					stepNext();
				}

			} finally {
				lock.unlock();
			}
			
		} else {
			setError(new IllegalStateException("Expected to receive a cancelled future!"));
		}
		
		return false;
	}
	
	public static class ChainProcessedResults {
		private ArrayList results;
		
		public ChainProcessedResults() {
			results = new ArrayList();
		}
		
		void addResult(Object r) {
			results.add(r);
		}
		
		public int getNumResults() {
			return results.size();
		}
		
		public Object getResult(int idx) {
			return results.get(idx);
		}
		
		public Object getLastResult() {
			// An empty list gives null, which isError and stepNext treat as an error.
			return results.size() > 0 ? getResult(results.size()-1) : null;
		}
		
		public boolean isError(int idx) {
			Object data = getResult(idx);
			return data instanceof Exception || data == null;
		}
		
		public boolean isLastError() {
			return results.size() > 0 ? isError(results.size()-1) : false;
		}
	}
	
	public interface ChainStepGenerator<V> {
		public FutureData<V> GenerateFutureData(Context ctxt, ChainProcessedResults resultSofar);
	}
}
