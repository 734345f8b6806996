package com.gardatix.apicalls;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Keeps the best location fix in static fields shared by every caller.
 */
public class GetLocation extends Activity {

	/**
	 * 120,000 ms.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	private static LocationManager locationManager;
	private static LocationListener locationListener;
	private static Location lastKnownLocation;

	// Return the current location
	public static Location currentLocation() {
		return lastKnownLocation;
	}
	
	public static void stop_location() {
		// Does nothing when request_location has not yet created the manager and listener.
		if ( locationManager != null && locationListener != null )
			locationManager.removeUpdates(locationListener);
		Log.d("location","Stopped receiving location");
	}

	/**
	 * Listens to GPS and network with no minimum time or distance, then seeds lastKnownLocation
	 * from the fixes each provider already holds.
	 */
	public static void request_location(Context mycon) {

		locationManager = (LocationManager) mycon
				.getSystemService(Context.LOCATION_SERVICE);

		// Get last know location
		if (locationManager != null) {

			// Define a listener that responds to location updates.
			locationListener = new LocationListener() {

				public void onLocationChanged(Location location) {
					// Called when a new location is found by a
					// location provider.
					if (isBetterLocation(location, lastKnownLocation)) {
						lastKnownLocation = location;
						Log.d("location",
								"This is my new location"
										+ location.getLatitude());
					} else {
						Log.d("location", "Location was not better");
					}
				}

				public void onStatusChanged(String provider, int status,
						Bundle extras) {
				}

				public void onProviderEnabled(String provider) {
				}

				public void onProviderDisabled(String provider) {
				}
			};

			// Register the listener with the Location Manager to receive
			// location updates
			if ( Globals.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS) )
				locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 0, 0, locationListener);
			if ( Globals.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK) )
				locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);

			// The network fix is taken first; the GPS fix replaces it only when isBetterLocation
			// prefers it.
			lastKnownLocation = locationManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			Location current = locationManager
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);

			if ( current != null
					&& isBetterLocation(current, lastKnownLocation) ) {
				lastKnownLocation = current;
			}
			if (lastKnownLocation != null)
				Log.d("location", "Last known is "
						+ lastKnownLocation.getLatitude() + " " );

			
		} else {
			lastKnownLocation = null;
		}
	}

	/**
	 * Determines whether one Location reading is better than the current
	 * location fix
	 * 
	 * @param location
	 *            The new Location that you want to evaluate
	 * @param currentBestLocation
	 *            The current Location fix, to which you want to compare the new
	 *            one
	 */
	protected static boolean isBetterLocation(Location location,
			Location currentBestLocation) {
		boolean result = false;
		if (currentBestLocation == null) {
			// A new location is always better than no location
			result = true;
		} else {
			// Check whether the new location fix is newer or older
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			// For example, a fix 150,000 ms newer counts as significantly newer whatever its
			// accuracy.
			boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
			boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
			boolean isNewer = timeDelta > 0;

			// If it's been more than two minutes since the current location,
			// use the new location
			if (isSignificantlyNewer) {
				result = true;
				// If the new location is more than two minutes older, it must
				// be worse
			} else if (isSignificantlyOlder) {
				result = false;
			} else {
				// Check whether the new location fix is more or less accurate
				int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
						.getAccuracy());
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				// More than 200 m worse than the current fix.
				boolean isSignificantlyLessAccurate = accuracyDelta > 200;

				// Check if the old and new location are from the same provider
				boolean isFromSameProvider = isSameProvider(
						location.getProvider(), currentBestLocation.getProvider());

				// Determine location quality using a combination of timeliness
				// and accuracy
				if (isMoreAccurate) {
					result = true;
				} else if (isNewer && !isLessAccurate) {
					result = true;
				} else if (isNewer && !isSignificantlyLessAccurate
						&& isFromSameProvider) {
					// A newer fix up to 200 m less accurate is accepted only when it comes from
					// the same provider.
					result = true;
				}
			}
		}
		return result;
	}

	/** Checks whether two providers are the same */
	private static boolean isSameProvider(String provider1, String provider2) {
		// Two null providers count as the same.
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}
}
