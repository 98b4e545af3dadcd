package de.DORMETRO.erfasstterminal.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Keeps a short history of fused locations and answers distance and range checks against it.
 * Distances are in meters.
 */
public class GPSHelper {

	protected GPSHelper(Context context) { mContext = context; }

	private GPSHelper(Context context, double maxDistance) { mContext = context; max_distance = maxDistance; }
	
	/**
	 * Returns the shared instance, creating it on first use.
	 */
	public static synchronized GPSHelper getInstance(Context context) {
		
		// The context from the first call is kept; later calls get the same instance whatever
		// context they pass.
		if (instance == null) {
			
			instance = new GPSHelper(context);
		}
		return instance;
	}
	
	private static GPSHelper instance;
	private LocationRequest request;
	private LocationListener listener;
	private GoogleApiClient client;
	private OnLocationUpdateListener onUpdate;
	private List<Location> locations;
	private double max_distance = 100;
	private long max_time = 60; //seconds
	private long min_accuracy = 250; //meters
	private long update_interval = 5; //seconds
	
	
	private Context mContext;
	
	/**
	 * Null until the listener has started and at least one location has arrived; otherwise the
	 * best entry from the last max_time seconds.
	 */
	public Location GetGoogleAPILocation() {
		
		if (client != null && locations != null) {
			return getMostAccurateLocation(max_time);
		}
		return null;
	}
	
	public void startLocationListener()
	{
		// Request, client and listener are built once; later calls only reconnect.
		if(this.client == null)
		{
			request = LocationRequest.create();
			request.setInterval(update_interval*1000);
			request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			client = new GoogleApiClient.Builder(mContext).addApi(LocationServices.API).addConnectionCallbacks(
				new GoogleApiClient.ConnectionCallbacks() {
					
					@Override
					public void onConnectionSuspended(int arg0){}
					
					@Override
					public void onConnected(Bundle arg0) {
						// Reads the listener field at connect time, so it must be assigned before
						// connect() below.
						LocationServices.FusedLocationApi.requestLocationUpdates(client, request, listener);
					}
				}).addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
					
					@Override
					public void onConnectionFailed(ConnectionResult arg0) {
						
					}
                    }).build();
			
			listener = new LocationListener(){
				@Override
				public void onLocationChanged(Location location) {
					// A null location is not stored but is still passed to onUpdate.
					if(location != null)
						addLocationToList(location);
					if(onUpdate != null)
						onUpdate.onUpdate(location);
				}
			};
		}
		// Skipped while connected or connecting, so repeated calls do not start a second
		// connection.
		if (!client.isConnected() && !client.isConnecting()){
			client.connect();
		}
	}
	
	/**
	 * Sets the listener that is called whenever a location change is detected.
	 * 
	 * @param onUpdate Method to run on location change.
	 */
	public void setOnLocationUpdateListener(OnLocationUpdateListener onUpdate)
	{
		this.onUpdate = onUpdate;
	}
	
	/**
	 * Manually trigger onUpdate listeners.
	 */
	public void triggerOnLocationUpdate()
	{
		if(onUpdate != null)
		{
			onUpdate.onUpdate(GetGoogleAPILocation());
		}
	}
	
	public void stopLocationListener()
	{
		// A connecting client is only disconnected; for a connected one the history is also cleared
		// so old locations are not reused after a restart.
		if(client != null && client.isConnected())
		{
			LocationServices.FusedLocationApi.removeLocationUpdates(client, listener);
			client.disconnect();
			if(locations != null)
				locations.clear();
		}
		else if(client != null && client.isConnecting())
			client.disconnect();
	}
	private void addLocationToList(Location loc)
	{
		// Keep at most max_time / update_interval entries, dropping the oldest ones
		
		int timelimit = (int) (max_time < update_interval ? 1 : max_time / update_interval);
		if (locations == null) {
			
			locations = new ArrayList<Location>();
		}
		
		// Drops the oldest entries until there is room for the new one at the end, so the list
		// stays in arrival order.
		while (locations.size() >= timelimit) {
			
			locations.remove(0);
		}
		
		locations.add(loc);
	}
	
	/**
	 * 
	 * @return null if not supported/updated
	 */
	@Deprecated
	public Location GetBestLocation() {
		// Takes last known fixes from all providers, enabled or not, that are no worse than
		// min_accuracy (250 m) and newer than max_time (60 s), and returns the most accurate.
		Location  best = null;
		float accuracy = Float.MAX_VALUE;
		@SuppressWarnings("ResourceType") LocationManager locationManager = (LocationManager)mContext.getSystemService(mContext.LOCATION_SERVICE);
		List<String> providers = locationManager.getAllProviders();
		
		long timelimit = System.currentTimeMillis() - (max_time * 1000);
				
	    for (String provider : providers) {
	        Location l = locationManager.getLastKnownLocation(provider);
	        if (l == null) {
	        	continue;
	        }
	        
	        float acc = l.getAccuracy();
	        if (min_accuracy < acc) {
	        	
	        	continue; // Location not good enough;
	        }
	        
	        //check if it is recent enough and more accurate than before
	        if (l.getTime() > timelimit && accuracy > acc) {
	        	accuracy = acc;
	        	best = l;
	        }
	    }
	    return best;
	}
	/**
	 * Gets the last known location from the enabled providers that is older than the time limit.
	 * @return
	 */
	@Deprecated
	public Location GetLastKnownLocation() {
		
		@SuppressWarnings("ResourceType") LocationManager locationManager = (LocationManager) mContext.getSystemService(mContext.LOCATION_SERVICE);
		List<String> providers = locationManager.getProviders(true);
		Location loc;
		long timelimit = System.currentTimeMillis() - (max_time * 1000);
		
	    for (int i = providers.size() - 1; i >= 0; i--) {
	        loc = locationManager.getLastKnownLocation(providers.get(i));
	        if (loc != null) {
		        if (loc.getTime() < timelimit) {
		        	
		        	return loc;
		        }
	        }
	    }
	    return null;
	}
	
	/**
	 * Gets distance to last (updated) location
	 * @param location
	 * @return distance in meters
	 */
	public Double GetDistance(Location location) {
		// Uses the provider-based GetBestLocation, not the fused history; returns null when no
		// recent fix qualifies.
		Location curLoc = GetBestLocation();
		if(curLoc != null)
			return GetDistance(location, curLoc);
		else return null;
	}
	/**
	 * Gets distance to last (updated) location
	 * @param location Coordinates in array {lat, long}
	 * @return distance in meters
	 */
	public Double GetDistance(double[] location) {
		
		return GetDistance(doubleToLocation(location));
	}
	
	/**
	 * Gets distance between two Locations
	 * @param p1 location
	 * @param p2 location
	 * @return distance in meters
	 */
	public static Double GetDistance(Location p1, Location p2) 
	{
		  // p1 must not be null; the float from distanceTo is widened to double.
		  double distanceTo = p1.distanceTo(p2);
		  return Double.valueOf(distanceTo);
	}
	
	public Double GetDistance(double[] p1, double[] p2)
	{
		return GetDistance(doubleToLocation(p1), doubleToLocation(p2));
	}
	
	/**
	 * Checks whether the current location is in allowed range
	 * with default allowed range
	 * @param location location/coordinate to compare
	 * @return true if in range; false if not in range; null if no current location is known
	 */
	public Boolean IsInRange(Location location) {
		return IsInRange(location, max_distance);
	}
	/**
	 * Checks whether the current location is in allowed range
	 * with default allowed range
	 * @param location Array formated like {lat, long}
	 * @return true if in range; false if not in range; null if no current location is known
	 */
	public Boolean IsInRange(double[] location) {
		return IsInRange(doubleToLocation(location));
	}
	
	/**
	 * Checks whether the current location is in allowed range
	 * @param location location/coordinate to compare
	 * @param maxDistance allowed distance (in meters)
	 * @return true if in range; false if not in range; null if no current location is known
	 */
	
	public Boolean IsInRange(Location location, double maxDistance)
	{
		// Returns null rather than false when the client is not connected or no fused location is
		// stored yet, so callers must check for null.
		Location temp = null;
		if(client != null && client.isConnected())
			temp = GetGoogleAPILocation();
		if(temp != null)
			return IsInRange(location, temp, maxDistance);
		else return null;
	}

	/**
	 * Checks whether the current location is in allowed range
	 * @param location Array formated like {lat, long}
	 * @param maxDistance allowed distance (in meters)
	 * @return true if in range; false if not in range; null if no current location is known
	 */
	
	public Boolean IsInRange(double[] location, double maxDistance)
	{		
		return IsInRange(doubleToLocation(location), maxDistance);
	}	
	
	/**
	 * Checks whether location is in allowed range of the other
	 * @param location the location to check
	 * @param ref the locations-reference
	 * @param maxDistance allowed distance (in meters)
	 * @return true if in range; false if not in range
	 */
	
	public static boolean IsInRange(Location ref, Location location, double maxDistance)
	{
		Double distance = GetDistance(ref, location);
		// Inclusive: a distance exactly equal to maxDistance counts as in range.
		return distance <= maxDistance;
	}	
	
	/**
	 * Checks whether location is in allowed range of the other
	 * @param location the location to check
	 * @param ref the locations-reference
	 * @param maxDistance allowed distance (in meters)
	 * @return true if in range; false if not in range
	 */
	public boolean IsInRange(double[] ref, double[] location, double maxDistance)
	{
		Double distance = GetDistance(ref, location);
		return distance <= maxDistance;
	}
	
	/**
	 * Checks whether location is in allowed range of the other with default allowed range
	 * @param location the location to check
	 * @param ref the locations-reference
	 * @return true if in range; false if not in range
	 */
	public boolean IsInRange(Location ref, Location location)
	{
		return IsInRange(ref, location, max_distance);
	}
	
	/**
	 * Checks whether location is in allowed range of the other with default allowed range
	 * @param location the location to check
	 * @param ref the locations-reference
	 * @return true if in range; false if found not in range
	 */
	public boolean IsInRange(double[] ref, double[] location)
	{
		return IsInRange(ref, location, max_distance);
	}
	
	public boolean hasLocationPermissionOrRequestIt() {
		return hasLocationPermissionOrRequestIt(mContext);
	}
	
	/**
	 * When permission is missing, shows a toast and starts the request; this call still returns
	 * false, and the user's answer arrives later.
	 */
	public static boolean hasLocationPermissionOrRequestIt(Context context) {
		if (hasLocationPermission(context)) {
			return true;
		} else {
			UiFunctions.Toast(context, "Keine Berechtigung für Standort.");
			requestPermissionForLocation(context);
			return false;
		}
	}
	
	public boolean hasLocationPermission() {
		return hasLocationPermission(this.mContext);
	}
	
	/**
	 * Checks if this application has permission to access the location devices.
	 * @param context
	 * @return {boolean} true if permission is granted, false if permission is not granted
	 */
	public static boolean hasLocationPermission(Context context) {

		// Check if we have permission. In android 6+ this can be disabled by the user.
		if (PermissionHelper.isSelfPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
			return true;
		} else {
			return false;
		}
	}
	
	
	/**
	 * Request permission to access the fine location.
	 * @param context
	 */
	public static void requestPermissionForLocation(Context context) {
		// context must be an Activity; request code 0 identifies this request in the permission
		// result.
		ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
	}
	
	
	/**
	 * Helper to convert lat/long array into Location object
	 * @param input containing lat and long as {lat, long}
	 * @return Converted java location object containing given doubles
	 */
	private Location doubleToLocation(double[] input)
	{
		// input needs at least two entries, {lat, long}; the provider name is only a label.
		Location loc = new Location("location");
		loc.setLatitude(input[0]);
		loc.setLongitude(input[1]);
		return loc;
	}
	
	/**
	 * Walks the window from newest to oldest. The first pick must be better than min_accuracy;
	 * later entries replace it only if the accuracy gain in meters exceeds the time difference in
	 * seconds. Example: selected 100 m at 50 s, candidate 60 m at 80 s gives a gain of 40 > 30, so
	 * it is taken; at 95 s, 40 < 45, so it is not.
	 */
	private Location getMostAccurateLocation(double timePerPeriod)
	{	
		Location resultLocation = null;
		List<Location> tmp = this.getLastLocationsInTimeFrame(timePerPeriod);
		if (tmp != null) {
			for(Location temp : tmp)
			{
				if (
						// If no location has been selected yet, take the first one that meets the minimum accuracy
						(resultLocation == null && temp.getAccuracy() < min_accuracy) ||
						
						// Otherwise take the entry if it is more accurate and the accuracy gain
						// exceeds the time difference (in seconds) to the selected one
						(
								resultLocation != null &&
								temp.getAccuracy() < resultLocation.getAccuracy() && 
								resultLocation.getAccuracy() - temp.getAccuracy() > (resultLocation.getTime() / 1000d) - (temp.getTime() / 1000d)
						)
						
					)
				{
					resultLocation = temp;
				}
			}
		}
		return resultLocation;
	}
	
	// timePerPeriod is given in seconds; the newest location is always included
	private List<Location> getLastLocationsInTimeFrame(double timePerPeriod)
	{
		List<Location> result = new ArrayList<Location>();
		Date currentTime = new Date();
		if(locations != null)
		{
			// Stops at the first entry outside the window, so the result is newest first; a
			// missing or empty history gives an empty list.
			for(int i = locations.size() - 1; i >= 0; i--)
			{
				if(currentTime.getTime() - locations.get(i).getTime() <= timePerPeriod * 1000 || result.size() == 0)
					result.add(locations.get(i));
				else break;
			}
		}			
		return result;
	}

	private Location getBetterLocation(Location bestLocation, Location candidateLocation)
	{
		float accuracyDelta = candidateLocation.getAccuracy() - bestLocation.getAccuracy();
		long timeDelta = candidateLocation.getTime() / 1000 - bestLocation.getTime() / 1000;
		
		return null;
	}
	public interface OnLocationUpdateListener {
		
		void onUpdate(Location location);
	}
}
