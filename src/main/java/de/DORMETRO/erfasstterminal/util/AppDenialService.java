/*
 * Keeps the terminal app in front while running. A background thread posts a check to a
 * main-thread handler every 200 ms. Unless the foreground app is allowed or the settings screen is
 * open, the check brings MainActivity back and kills that app's background processes. The loop
 * ends after onDestroy clears running, then the service stops itself.
 */
package de.DORMETRO.erfasstterminal.util;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import de.DORMETRO.erfasstterminal.MainActivity;

public class AppDenialService extends Service {
	
	private Thread monitorThread = null;
	private Handler handler = null;
	private static final long INTERVAL = 200;
    private static final String TAG = "AppDenialService";
    private boolean running = false;    

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Stopping service 'KioskService'");
        running = false;
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Starting service 'KioskService'");
        running = true;
        // The Handler is created on the service's main thread, so handleKioskMode runs there while
        // the thread only sleeps and posts.
        handler = new Handler();
        monitorThread = new Thread(new Runnable() {
			@Override
            public void run() {
                do {
                    handler.postDelayed(new Runnable() {
						@Override
                        public void run() {
                        	handleKioskMode();
                            Log.i(TAG, "Denialservice running'");
                        }
                    }, INTERVAL);

                    try {
                        Thread.sleep(INTERVAL);
                    } catch (InterruptedException e) {
                        Log.i(TAG, "Thread interrupted: 'KioskService'");
                    }

                } while (running);

                stopSelf();
            }
        });
        monitorThread.start();
        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    private void handleKioskMode() {
    	String topApp = TopAppManager.GetTopApp(getContext());

    	// Packages in the allowed-apps setting, the app's own packages and the listed system
    	// packages are left alone.
    	if (CustomSettings.getErlaubteApps(getContext()).contains(topApp) || topApp.contains("de.DORMETRO.erfasstterminal") || topApp.contains("de.eins.zwei.drei.erfasst.terminal"))
    		return;

		if (topApp.contains("com.android.settings")|| topApp.contains("com.eins.zwei.drei.erfasst")|| topApp.contains("android.camera")|| topApp.contains("system.ui")|| topApp.contains("com.android.packageinstaller")) return;

    	if (!CustomSettings.settingsAreOpen(getContext()))
    	{
			killProcess(topApp);
		}
    }

    private void killProcess(String lastApp){
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

		Intent setDefaultHome = new Intent(getContext(), MainActivity.class);
		// NEW_TASK is required to start an activity from a Service. Bringing MainActivity forward
		// first moves the other app into the background, where killBackgroundProcesses can end it.
		setDefaultHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		startActivity(setDefaultHome);
		activityManager.killBackgroundProcesses(lastApp);
	}

    private Context getContext() {
        return this;
    }
}
