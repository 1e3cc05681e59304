/*
 * Runs HTTP requests on a thread pool and routes each result back to the listeners registered for
 * it. A request is wrapped in a QueryRunner, filed in the requests map under a fresh ticket and
 * handed to the executor. When the runner reports, update removes that entry and calls its
 * listeners with the response or the exception. The executor and cookie handling are set up only
 * by Builder.build(), so build() must run before any request is executed. When the platform cookie
 * manager cannot be installed, a single cookie set is shared by every runner.
 */
package com.inqbarna.datasource;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.integralblue.httpresponsecache.HttpResponseCache;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.CookieHandler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DataSource implements Observer {
	
	private static boolean DEFAULT_USE_COOCKIES = true; 
	private static long DEFAULT_THREAD_KEEP_ALIVE_SECS = 60;
	
	private static final String TAG = "DataSource";
	
	private static final int DEFAULT_MAXIMUM_NUMBER_OF_PARALLEL_REQUESTS = 5;
	
	private ThreadPoolExecutor executor;
	
	/**
	 * Ticket to running request; every access synchronizes on the map. Entries are removed when
	 * their runner reports a result.
	 */
	private final Map<Object, RequestRunning> requests;
	
	/**
	 * Stays null when the platform CookieManager is installed as the default handler. Otherwise it
	 * holds a set that is passed to every QueryRunner.
	 */
	private Set<String> cookies;

	private FutureRequestHelper mRequestHelper = null;

	/**
	 * Ticket counter, read and incremented only inside the class-synchronized nextId.
	 */
	private static long sid = 0;
	
	private DataSource() {
		mRequestHelper = new FutureRequestHelper(this);
		requests = new HashMap<Object, RequestRunning>();
	}
	
	public static class Builder {
		private DataSource mInstance;
		private boolean mHasCookies;
		private long mKeepAliveSecs;
		private int mMaxRequests;

		/**
		 * Starts from the class defaults. setCache installs the cache on the instance at once,
		 * while the cookie and executor settings wait for build().
		 */
		Builder(DataSource instance) {
			mInstance = instance;
			mHasCookies = DEFAULT_USE_COOCKIES;
			mMaxRequests = DEFAULT_MAXIMUM_NUMBER_OF_PARALLEL_REQUESTS;
			mKeepAliveSecs = DEFAULT_THREAD_KEEP_ALIVE_SECS;
		}
		
		public Builder disableCookies() {
			mHasCookies = false;
			return this;
		}
		
		/**
		 * A non-positive size or a null folder skips the cache without any error.
		 */
		public Builder setCache(long size, File folder) {
			if (size > 0 && folder != null) {
				mInstance.enableCache(size, folder);
			}
			return this;
		}
		
		public Builder setMaxRequests(int maxReq) {
			// Values below 1 are ignored, so setMaxRequests(0) keeps the default of 5.
			if (maxReq >= 1) mMaxRequests = maxReq;
			return this;
		}
		
		public Builder setThreadAliveTime(long seconds) {
			// Values under 20 are ignored, so setThreadAliveTime(10) keeps the default of 60
			// seconds.
			if (seconds >= 20) mKeepAliveSecs = seconds;
			return this;
		}
		
		public DataSource build() {
			if (mHasCookies)
				mInstance.enableCookies();
			mInstance.createExecutor(mMaxRequests, mKeepAliveSecs);
			return mInstance;
		}
	}
	
	public static Builder builder() {
		return new Builder(new DataSource());
	}
	
	/**
	 * The cache lives in the "http" subfolder of cacheDir. The platform cache is looked up by
	 * reflection first, and the library cache is the fallback. If both fail, the error is only
	 * logged and requests run uncached.
	 */
	private void enableCache(long cacheSize, File cacheDir) {
	    // 1. Prepare the HTTP Request and Response cache
	    File httpCacheDir = new File(cacheDir, "http");
	    
	    try {
	        Class<?> c = Class.forName("android.net.http.HttpResponseCache");
	        Method install = c.getMethod("install", File.class, Long.TYPE);
	        install.invoke(null, httpCacheDir, cacheSize);
	    } catch (Exception e) {
	              Log.d(TAG, "android.net.http.HttpResponseCache not available, probably because we're running on a pre-ICS version of Android. Using com.integralblue.httpresponsecache.HttpHttpResponseCache.");

	              try {
	            	  HttpResponseCache.install(httpCacheDir, cacheSize);
	              } catch(Exception httpResponseCacheNotAvailable) {
	                  Log.e(TAG, "Failed to set up com.integralblue.httpresponsecache.HttpResponseCache", httpResponseCacheNotAvailable);
                }
	    }
	}
			
	private void enableCookies() {
		boolean performManual = false;
		// 2. Prepare (and use) cookie storage
		try {
		    Class<?> c = Class.forName("java.net.CookieManager");
		    Constructor<?> con = c.getConstructor(Class.forName("java.net.CookieStore"), Class.forName("java.net.CookiePolicy"));
	        // A null store with the ACCEPT_ALL policy, installed below as the process-wide default
	        // handler.
	        CookieHandler cookieHandler= (CookieHandler)con.newInstance(null, Class.forName("java.net.CookiePolicy").getField("ACCEPT_ALL").get(null));
	        CookieHandler.setDefault(cookieHandler);
		} catch(Exception e) {
			e.printStackTrace();
		    Log.d(TAG, "java.net.CookieManager not available, probably because we're running on a pre-ICS version of Android. Using com.integralblue.httpresponsecache.HttpHttpResponseCache.");

            performManual = true;
		}
		
		// 2.5 We must perform cookies handling manually
		if (performManual) {
			cookies = new HashSet<String>();
		} else {
			cookies = null;
		}
	}
	
	private void createExecutor(int maxParalell, long keepAliveSecs) {
		// Core and maximum sizes are equal because the unbounded priority queue absorbs all
		// overflow, so no thread beyond the core would ever be created. Queued runners are taken
		// in the queue's priority order, not in submission order.
		executor = new ThreadPoolExecutor(maxParalell, maxParalell, keepAliveSecs, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>());		
		executor.allowCoreThreadTimeOut(true); // the pool never grows past its core, so the keep-alive applies to it
	}
	
	/**
	 * <p>The logic when execution a http request</p>
	 * 
	 * @param request
	 *            The request to execute
	 *            
	 * @return
	 * id representing the request, this id will be used to notify
	 */
	Object executeRequest(Context ctxt, RequestInterface request) {
		return executeRequest(ctxt, request, null);
	}
	
	/**
	 * The entry is put in the map and the observer is attached before execute. This way a runner
	 * that finishes at once still finds its ticket in update.
	 */
	Object executeRequest(Context ctxt, RequestInterface request, HttpListener listener) {
		Object ticket = nextId();
		
		if (request.hasEnableDebug()) {
			Log.d(TAG, "Will execute -> " + request.getRequestMethod().toString() + " " + request.getUrl());
		}

		QueryRunner qr = new QueryRunner(ctxt.getApplicationContext(), 
				request.getPriority(), 
				request.getUrl(), 
				request.getRequestMethod().toString(), 
				request.getHeaders(), 
				request.getCharset(), 
				request.getBodyBuilder(), 
				request.isNecessaryForceNoCache(),
				ticket, request.hasEnableDebug(), 
				request.hasEnableTrustCertificates());
		
		synchronized(requests) {
			requests.put(ticket, new RequestRunning(qr, request, listener));
		}
		
		qr.addObserver(this);
		// The same set instance goes to every runner, so cookies received by one request are
		// visible to later ones.
		if (cookies != null)
			qr.setCookies(cookies);

		executor.execute(qr);
		
		return ticket;
	}
	
	public <V> FutureData<V> makeRequest(Context ctxt, Request r, FutureData.DataProcessor<V> processor, V cache) {
		return mRequestHelper.makeRequest(ctxt, r, processor, cache);
	}
	
	/**
	 * Uses an identity processor and no cached value, so the future yields the raw Response.
	 */
	public FutureData<Response> makeRequest(Context ctxt, Request req) {
		return mRequestHelper.makeRequest(ctxt, req, new FutureData.DataProcessor<Response>() {
			@Override
			public Response ProcessResult(Response r) throws Exception {
				return r;
			}
		}, null);
	}
	
	/**
	 * The number of requests that are performed in background simultaneously
	 * 
	 * @return
	 *        The maximum number of simultaneous requests that can be performed
	 */
	public int getMaximumNumberOfParallelRequests() {
		// Core and maximum are always set together, so this equals the number of parallel
		// requests.
		return executor.getMaximumPoolSize();
	}
	
	/**
	 * Sets the maximum number of threads that can be run simultaneously
	 * 
	 * @param maximumNumberOfParallelRequest
	 */
	public void setMaximumNumberOfParallelRequests(int maximumNumberOfParallelRequest) {
		// The core size may never exceed the maximum size, so the order depends on the direction
		if (maximumNumberOfParallelRequest < executor.getCorePoolSize()) {
			executor.setCorePoolSize(maximumNumberOfParallelRequest);
			executor.setMaximumPoolSize(maximumNumberOfParallelRequest);
		} else {
			executor.setMaximumPoolSize(maximumNumberOfParallelRequest);
			executor.setCorePoolSize(maximumNumberOfParallelRequest);
		}
	}
	
	/**
	 * <p>Asks the request with the given ticket to stop its execution as soon as possible</p>
	 * 
	 * @param ticket
	 *          The ticket of the request that we wish to stop as soon as possible.
	 */
	public void forceStop(Object ticket) {
		// The lookup holds the map lock, but forceStop runs outside it. Unknown or already
		// finished tickets are ignored.
		RequestRunning requestInfo;
		synchronized(requests) {
			requestInfo = requests.get(ticket);
		}
		
		if (requestInfo != null) {
			requestInfo.getQueryRunner().forceStop();
		}
	}
	
	private class RequestRunning {

		private final QueryRunner queryRunner;
		private final RequestInterface request;
		private final List<HttpListener> listeners;

		public RequestRunning(QueryRunner queryRunner, RequestInterface request) {
			this(queryRunner, request, null);
		}
		
		/**
		 * Constructor of RequestRunning with the null value checked
		 */
		public RequestRunning(QueryRunner queryRunner, RequestInterface request, HttpListener listener) {
			this.queryRunner = queryRunner;
			this.request = request;
			this.listeners = new ArrayList<HttpListener>();
			if(listener != null) {
				listeners.add(listener);
			}
		}

		/**
		 * Adds the given listener, which must not be null.
		 */
		public void addListener(HttpListener listener) {
			if (listener == null)
				throw new NullPointerException("The listener can't be null.");

			listeners.add(listener);
		}
		
		public QueryRunner getQueryRunner() {
			return queryRunner;
		}


		public RequestInterface getRequest() {
			return request;
		}

		/**
		 * Never null
		 * 
		 */
		public List<HttpListener> getListeners() {
			return listeners;
		}

	}
	
	
	
   @Override
	public void update(Observable observable, Object data) {
		// Removing the observer first makes each runner report at most once. The data is a pair of
		// the ticket and its payload. A Response goes to onDataReceived, while an Exception or
		// null goes to onErrorOccurred. Any other payload throws. If the ticket is no longer in
		// the map, nothing is delivered.
		if (observable instanceof QueryRunner) {
			observable.deleteObserver(this);
			@SuppressWarnings("unchecked")
			Pair<Object, Object> ticketAndData = (Pair<Object, Object>)data;
			RequestRunning requestInfo;
			synchronized(requests) {
				requestInfo = requests.remove(ticketAndData.first);
			}
			if (requestInfo != null) {
				if(ticketAndData.second instanceof Response) {
					for(HttpListener listener : requestInfo.getListeners()) {
						listener.onDataReceived(ticketAndData.first, (Response)ticketAndData.second);
					}
				}else if(ticketAndData.second instanceof Exception || ticketAndData.second == null) {
					for(HttpListener listener : requestInfo.getListeners()) {
						listener.onErrorOccurred(ticketAndData.first, (Exception)ticketAndData.second);
					}
				}else{
					throw new RuntimeException();
				}
			}
		}
	}
	
	private static synchronized Object nextId(){
		// Post-increment returns the value before the increase, boxed as a Long, so the first
		// ticket is 0, then 1, and so on.
		return sid++;
	}
}
