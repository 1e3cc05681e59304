/*
 * Forwards location fixes from the GPS and network providers to one caller-supplied listener, and
 * reports the freshest cached fix. setListener subscribes to each enabled provider when a first
 * listener arrives, swaps listeners without subscribing again, and drops the subscriptions when
 * given null. Both platform listeners forward through MyLocationListener to whichever listener is
 * current. getLastLocation is static and needs no instance.
 */
package com.inqbarna.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

public class MyLocation {
	/**
	 * Defaults of one minute in milliseconds and fifty meters, the least time and movement between
	 * updates passed to requestLocationUpdates.
	 */
	public static final long DEFAULT_MIN_TIME_BW_UPDATES = 60000;
	public static final long DEFAULT_MIN_DISTANCE_BW_UPDATES = 50;
	
	public interface LocationListener {
		void onLocationUpdated(Location location);
	}
	
	private final LocationManager locationManager;
	
	/**
	 * There is one platform listener per provider, and removeUpdates removes both together.
	 */
	private final android.location.LocationListener locationListenerGps;
	private final android.location.LocationListener locationListenerNetwork;
	
	private final long minTimeBwUpdates;
	private final long minDistanceBwUpdates;
    
    private LocationListener locationListener;
	
	public MyLocation(Context context) {
		this(context, DEFAULT_MIN_TIME_BW_UPDATES, DEFAULT_MIN_DISTANCE_BW_UPDATES);
	} // end: MyLocation
	
	public MyLocation(Context context, long minTimeBwUpdates, long minDistanceBwUpdates) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		locationListenerGps = new MyLocationListener();
		locationListenerNetwork = new MyLocationListener();
		this.minTimeBwUpdates = minTimeBwUpdates;
		this.minDistanceBwUpdates = minDistanceBwUpdates;
	} // end: MyLocation
	
	/**
	 * Returns false only when a first listener is given and no provider is enabled, and then no
	 * listener is set; every other path returns true.
	 */
	public synchronized boolean setListener(LocationListener locListener) {
		if (locListener == null) {
			if (this.locationListener != null) {
				removeUpdates();
			}
			this.locationListener = null;
		} else if (this.locationListener == null) {
			final boolean gpsProvider = isProviderEnabled(locationManager, LocationManager.GPS_PROVIDER);
			final boolean networkProvider = isProviderEnabled(locationManager, LocationManager.NETWORK_PROVIDER);
			
			if (gpsProvider || networkProvider) {
				if (gpsProvider) {
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeBwUpdates, minDistanceBwUpdates, locationListenerGps);
				}
						
				if (networkProvider) {
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTimeBwUpdates, minDistanceBwUpdates, locationListenerNetwork);
				}
				
				this.locationListener = locListener;
			} else {
				// Neither provider is on, so nothing was requested; the listener stays null and
				// the caller gets false.
				removeUpdates();
				this.locationListener = null;
				return false;
			}
		} else {
			// A listener is already set, so the subscriptions are live and only the target of
			// forwarded fixes changes.
			this.locationListener = locListener;
		}
		
		return true;
	} // end: setListener
	
	private void removeUpdates() {
		locationManager.removeUpdates(locationListenerGps);
		locationManager.removeUpdates(locationListenerNetwork);
	} // end: removeUpdates
	
	public static Location getLastLocation(Context context) {
		return getLastLocation((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
	} // end: getLastLocation
	
	private static Location getLastLocation(LocationManager locationManager) {
		final Location location;
		
		final Location lastGpsLoc = getLastKnownLocation(locationManager, LocationManager.GPS_PROVIDER);
		final Location lastNetworkLoc = getLastKnownLocation(locationManager, LocationManager.NETWORK_PROVIDER);
		
		// When both caches hold a fix, the later timestamp wins, and a tie goes to network because
		// the test is strict: GPS at 5000 and network at 5000 returns network.
		if (lastGpsLoc != null && lastNetworkLoc != null) {
			if (lastGpsLoc.getTime() > lastNetworkLoc.getTime()) {
				location = lastGpsLoc;
			} else {
				location = lastNetworkLoc;
			}
		} else if (lastGpsLoc != null) {
			location = lastGpsLoc;
		} else if (lastNetworkLoc != null) {
			location = lastNetworkLoc;
		} else {
			location = null;
		}
		
		return location;
	} // end: getLastLocation
	
	private static boolean isProviderEnabled(LocationManager locationManager, String provider) {
		boolean result = false;
		
		// Any exception from the query counts as the provider being off, so setListener only ever
		// sees true or false.
		try {
			result = locationManager.isProviderEnabled(provider);
		} catch (Exception e) {
			// Ignored
		}
		
		return result;
	} // end: isProviderEnabled
	
	private static Location getLastKnownLocation(LocationManager locationManager, String providerName) {
		Location location = null;
		
		// Only IllegalArgumentException, which is thrown for an unknown or null provider name,
		// becomes null; other exceptions reach the caller.
		try {
			location = locationManager.getLastKnownLocation(providerName);
		} catch (IllegalArgumentException e ) {
			// Ignored
		}
				
		return location;
	} // end: getLastKnownLocation
	
	private final class MyLocationListener implements android.location.LocationListener {
		@Override
		public void onLocationChanged(Location location) {
			// Fixes that arrive after the listener has been cleared are dropped.
			if (locationListener != null) {
                locationListener.onLocationUpdated(location);
            }
		} // end: onLocationChanged
		
		@Override
		public void onProviderDisabled(String provider) {
		} // end: onProviderDisabled
		
		@Override
		public void onProviderEnabled(String provider) {
		} // end: onProviderEnabled
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		} // end: onStatusChanged
    }
} // end: class
