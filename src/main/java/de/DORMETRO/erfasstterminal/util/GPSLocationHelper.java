/*
 * Writes device coordinates into database rows after the rows were saved. registerValueForGPS
 * queues a table and row id, then dispatchGPSUpdateRequests takes the best recent last-known fix
 * from the network and GPS providers and writes longitude, latitude and Synced 0 into each queued
 * row younger than eight minutes; with no usable fix, young entries are requeued and older ones
 * dropped. startUpdateLocation asks the providers for fresh fixes so a later dispatch can find
 * one. The queue, adapter, lock and timing state are static and shared by all callers.
 */
package de.DORMETRO.erfasstterminal.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import de.DORMETRO.erfasstterminal.data.SQLiteAdapterBase;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

public class GPSLocationHelper
{
	/**
	 * Eight minutes (1000 * 60 * 8 = 480000 ms); used as the maximum age of a fix or queue entry
	 * and as the listening timeout and cooldown.
	 */
	private static final int SIGNIFICANT_TIME = 1000 * 60 * 8;
	private static final int SIGNIFICANT_ACCURACY = 150;
	private static final int GOOD_ACCURACY = 75;
	private static ConcurrentLinkedQueue<UpdateEntry> queue;
	private static SQLiteAdapterBase adapter;
	private static long lastLocationUpdate;
	private static boolean isLocationUpdaterActive;
	/**
	 * Guards isLocationUpdaterActive and lastLocationUpdate, which the listener and the timer
	 * thread also change.
	 */
	private static Object updateLock;
	
	//static constructor
	static
	{
		// -1 lets the first startUpdateLocation pass the cooldown check, since the current time is
		// far more than eight minutes after it.
		lastLocationUpdate = -1;
		updateLock = new Object();
		queue = new ConcurrentLinkedQueue<UpdateEntry>();
	}
	
	public static class UpdateEntry
	{
		public String Table;
		public long RowID;
		public long EnteredDate;
		
		public UpdateEntry(String table, long rowID)
		{
			this.Table = table;
			this.RowID = rowID;
			// Age is counted from creation; dispatch drops entries older than SIGNIFICANT_TIME.
			EnteredDate = Calendar.getInstance().getTimeInMillis();
		}
	}
	
	public GPSLocationHelper(SQLiteAdapterBase adapter)
	{
		// Replaces the shared static adapter used by the overloads that take no adapter.
		GPSLocationHelper.adapter = adapter;
	}
	
	public static Location getBestLocation(Context mContext, boolean requireHighAccuracy)
	{
		LocationManager locationManager = ((LocationManager)mContext.getSystemService(mContext.LOCATION_SERVICE));
		if(locationManager == null)
			return null;
		Location networkLocation = null;
		Location bestLocation = null;
		//get last known location from network provider
		if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
		{
			networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			// A null fix passes isGoodLocation and stays null; an old or, when required, imprecise
			// fix is dropped.
			if(!isGoodLocation(networkLocation, requireHighAccuracy))
				networkLocation = null;
		}
    	
		//get last known location from gps provider
		Location gpsLocation = null;
    	if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
    	{
    		gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    		if(!isGoodLocation(gpsLocation, requireHighAccuracy))
				gpsLocation = null;
    	}
    	Calendar currentTime = Calendar.getInstance();
    	
    	if(networkLocation == null && gpsLocation == null)
    		return null;
    	else if(networkLocation == null)
    		return gpsLocation;
    	else if(gpsLocation == null)
    		return networkLocation;
    	//both locations exist
    	else
    	{
    		bestLocation = null;
    		if(networkLocation.hasAccuracy() && gpsLocation.hasAccuracy())
			{
    			// On equal accuracy the GPS fix wins.
    			bestLocation = networkLocation.getAccuracy() < gpsLocation.getAccuracy() ? networkLocation : gpsLocation;
			}
    		long gpsTimeDiff = Math.abs(currentTime.getTimeInMillis() - gpsLocation.getTime());
    		long networkTimeDiff = Math.abs(currentTime.getTimeInMillis() - networkLocation.getTime());
    		// If exactly one fix is at most eight minutes old, that one is returned regardless of
    		// accuracy.
    		if(networkTimeDiff <= SIGNIFICANT_TIME && gpsTimeDiff > SIGNIFICANT_TIME)
    			bestLocation = networkLocation;
    		if(networkTimeDiff > SIGNIFICANT_TIME && gpsTimeDiff <= SIGNIFICANT_TIME)
    			bestLocation = gpsLocation;
    	}
    	return bestLocation;
	}
	
	private static boolean isGoodLocation(Location location, boolean requireHighAccuracy)
	{
		// Null counts as good so the caller keeps its null. Example: a fresh fix of 200 m fails
		// with requireHighAccuracy because 200 > 150, and passes without it.
		if(location == null)
			return true;
		Calendar currentTime = Calendar.getInstance();
		if(Math.abs(currentTime.getTimeInMillis() - location.getTime()) > SIGNIFICANT_TIME)
			return false;
		if(requireHighAccuracy && location.hasAccuracy() && location.getAccuracy() > SIGNIFICANT_ACCURACY)
			return false;
		return true;
	}
	
	public static void registerValueForGPS(Context context, String table, long rowID, SQLiteAdapterBase adapter)
	{
		UpdateEntry temp = new UpdateEntry(table, rowID);
		// Queued before the dispatch, so the row is written now if a fix exists or kept for a
		// later dispatch.
		queue.offer(temp);
		dispatchGPSUpdateRequests(context, adapter);
	}
	
	public static void registerValueForGPS(Context context, String table, long rowID)
	{
		registerValueForGPS(context, table, rowID, adapter);
	}
	
	public static int dispatchGPSUpdateRequests(Context context, SQLiteAdapterBase adapter)
	{
		Location location = getBestLocation(context, true);
		Calendar currentTime = Calendar.getInstance();
		if(location == null)
		{
			// Size taken first so each entry present now is polled once; requeued entries go to
			// the tail and aren't seen again in this pass.
			int queueSize = queue.size();
			for(int i = 0; i < queueSize; i++)
			{
				UpdateEntry temp = queue.poll();
				if(Math.abs(currentTime.getTimeInMillis() - temp.EnteredDate) <= SIGNIFICANT_TIME)
					queue.offer(temp);
			}
		}		
		else
		{
			int queueSize = queue.size();
			if(adapter == null)
				adapter = SQLiteAdapterBase.getInstance(context);
			SQLiteDatabase database = adapter.getWritableDatabase();		
			ContentValues values = new ContentValues();
			values.put("ErGeoLong", location.getLongitude());
			values.put("ErGeoLat", location.getLatitude());
			// The same values go into every queued row; Synced is reset to 0.
			values.put("Synced", 0);
			for(int i = 0; i < queueSize; i++)
			{
				UpdateEntry temp = queue.poll();
				// Every entry is polled and none is requeued: fresh ones are updated, stale ones
				// just dropped, and a failed update is only logged.
				if(Math.abs(currentTime.getTimeInMillis() - temp.EnteredDate) <= SIGNIFICANT_TIME)
				{
					try
					{
						database.update(temp.Table, values, "rowid = ?", new String[]{String.valueOf(temp.RowID)});
					}
					catch(Exception e)
					{
						Log.e("123", e.getMessage());
					}
				}
			}	
		}
		// Returns how many entries still wait.
		return queue.size();
	}
	
	public static int dispatchGPSUpdateRequests(Context context)
	{
		return dispatchGPSUpdateRequests(context, adapter);
	}
	
	public static void dispatchGPSUpdateRequestsBlocking(Context context, long blockingTime)
	{
		// Dispatches only when entries wait and the GPS provider is enabled.
		if(queue.size() == 0)
			return;
		LocationManager locationManager = ((LocationManager)context.getSystemService(context.LOCATION_SERVICE));
		if(locationManager == null)
			return;
    	if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
    		return;
    	dispatchGPSUpdateRequests(context);
	}
	
	public static void startUpdateGPSLocationBlocking(Context context, long blockingTime)
	{
		
	}
	
	public static void startUpdateLocation(final Context context, boolean forceHighAccuracy)
	{
		// forceHighAccuracy starts listening even with an empty queue.
		if(queue.size() == 0 && !forceHighAccuracy)
		{
			return;
		}
		final LocationManager lm = (LocationManager)context.getSystemService(context.LOCATION_SERVICE);		
		if(lm == null)		
			return;
		synchronized(updateLock)
		{
			// Skips if a listener is already running or the last good fix ended under eight
			// minutes ago; the check is repeated under the lock below because another caller may
			// start in between.
			if(isLocationUpdaterActive)
			{
				return;
			}		
			else if(Math.abs(Calendar.getInstance().getTimeInMillis() - lastLocationUpdate) < SIGNIFICANT_TIME)
			{
				return;
			}
		}
		final Timer timer = new Timer();

        final LocationListener gpsListener = new LocationListener()
        {
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras)
            {
            	removeListener();
            }

            @Override
            public void onProviderEnabled(String provider)
            {
            	removeListener();
            }

            @Override
            public void onProviderDisabled(String provider)
            {
            	removeListener();
            }

            @Override
            public void onLocationChanged(Location location)
            {
                // Stops at the first fix of at most 75 m that is also fresh and within 150 m, e.g.
                // 60 m stops, 100 m keeps listening.
                if(location.getAccuracy() <= GOOD_ACCURACY && isGoodLocation(location, true))
                {                	
                	removeListener();
                }
            }
            
            // Only this path sets lastLocationUpdate, so the eight-minute cooldown starts after a
            // good fix or a provider change, not after the timeout.
            public void removeListener() {
            	timer.cancel();
				lm.removeUpdates(this);
            	synchronized(updateLock)
            	{
            		isLocationUpdaterActive = false;
            		lastLocationUpdate = Calendar.getInstance().getTimeInMillis();
            	}
            }
        };        
        if(!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
        {
        	timer.cancel();
        	return;
        }
        synchronized(updateLock)
    	{
    		if(isLocationUpdaterActive || Math.abs(Calendar.getInstance().getTimeInMillis() - lastLocationUpdate) < SIGNIFICANT_TIME)
    		{
    			timer.cancel();
    			return;
    		}
    		// Set in the same synchronized block as the check, so two callers can't both register
    		// listeners.
    		isLocationUpdaterActive = true;
    	}
        if(lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
        	lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 10, gpsListener);
        if(lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
        	lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, gpsListener);        
        
        // Stop listening after the timeout if no good location arrived
        timer.schedule(new TimerTask()
        {
            public void run()
            {            	
            	// After eight minutes without a good fix the listener is removed and the flag
            	// cleared; lastLocationUpdate is left unchanged, so a new attempt may start at
            	// once.
            	lm.removeUpdates(gpsListener);
            	timer.cancel();
            	synchronized(updateLock)
            	{
            		isLocationUpdaterActive = false;
            	}
            }
        }, SIGNIFICANT_TIME);
	}
}
