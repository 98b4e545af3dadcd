/*
 * Base for the terminal's screens, giving them kiosk lockdown, NFC and card-reader capture, and a
 * screen-sleep timer. onCreate keeps the screen on, prepares a status-bar overlay and builds the
 * NFC filters. onResume covers the status bar, stops the app-denial service, restarts the sleep
 * countdown, and enables NFC foreground dispatch and the reader callbacks. onPause undoes these
 * steps and starts the denial service if the app is left while kiosk mode is on. Every detected
 * tag or reader read finishes the screen with a result, either "cIntent" or "runOnRead", so the
 * calling activity handles the scan. isOwnActivity is shared by startActivity, onPause and
 * onWindowFocusChanged, so that the app's own navigation is not treated as leaving.
 */
package de.DORMETRO.erfasstterminal;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import de.DORMETRO.erfasstterminal.util.ACR122U;
import de.DORMETRO.erfasstterminal.util.ACR122UManager;
import de.DORMETRO.erfasstterminal.util.ACR1255U;
import de.DORMETRO.erfasstterminal.util.ACR1255UBLE;
import de.DORMETRO.erfasstterminal.util.ACR1255UBLEManager;
import de.DORMETRO.erfasstterminal.util.ACR1255UManager;
import de.DORMETRO.erfasstterminal.util.AppDenialService;
import de.DORMETRO.erfasstterminal.util.CustomSettings;
import de.DORMETRO.erfasstterminal.util.TopAppManager;
import de.DORMETRO.erfasstterminal.util.UiFunctions;

import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseActivity extends Activity {
	
	/**
	 * Set when this app starts its own activity, so losing focus or pausing is not treated as
	 * leaving the app. onResume and onActivityResult reset it.
	 */
	public boolean isOwnActivity = false;
	/**
	 * When true, focus loss closes system dialogs even with kiosk mode off.
	 */
	public boolean dialogIsOpen = false;
	/**
	 * True only during the 3-second window opened by allowApp.
	 */
	protected boolean allowAppOpening = false;

	/**
	 * Static, so it is shared by all instances. Each onCreate replaces it with a view for the
	 * newest activity, and enableStatusBar removes whichever view is stored.
	 */
	private static DenialView mView;
	private WindowManager mWindowManager;
	private LayoutParams mLayoutParams;
	
    private Timer sleepTimer;
    
    /**
     * These four are built by setupNFC and used by onResume to enable foreground dispatch.
     */
    private NfcAdapter mNfcAdapter;
    private PendingIntent pendingIntent;
    private IntentFilter[] mFilters;
    private String[][] mTechLists;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AnalyticsApplication application = (AnalyticsApplication) getApplication();
		application.getTracker();
		
		// The system bars are dimmed only on devices without a hardware menu key.
		if(!ViewConfiguration.get(this).hasPermanentMenuKey()) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
		
		// Keep-screen-on is the default state. The sleep timer later clears it.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Runs before onResume, which needs mView and mLayoutParams for disableStatusBar.
		initialize();

        setupNFC();
	}

    /**
     * Zuweisen des Rückgabewerts mit Prüfung, ob es sich um einen Lesetreffer handelt.
     */
    @Override
    public void onNewIntent(Intent i) {
        // Other intents are ignored. The pendingIntent targets this class with SINGLE_TOP, so
        // scans arrive here. The whole discovery intent is returned as "cIntent" for the caller to
        // read the tag.
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(i.getAction()) || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(i.getAction())) {

            Intent returnIntent = new Intent();
            returnIntent.putExtra("cIntent", i);
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }
	
	private void initialize() {
		mWindowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		mView = new DenialView(getContext());
		initializeDenialLayoutParams();
	}
	
	private void initializeDenialLayoutParams() {
		mLayoutParams = new LayoutParams();
		// A system-level overlay exactly one status bar tall at the top. It cannot take focus, and
		// touches outside it pass to the windows below, so only the status bar strip is blocked.
		mLayoutParams.type = LayoutParams.TYPE_SYSTEM_ERROR;
		mLayoutParams.gravity = Gravity.TOP;
		mLayoutParams.flags = LayoutParams
				.FLAG_LAYOUT_IN_SCREEN | LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL;
		mLayoutParams.width = LayoutParams.MATCH_PARENT;
		mLayoutParams.height = getStatusBarHeight();
		mLayoutParams.format = PixelFormat.TRANSPARENT;
	}
	
	@Override
	public void startActivity(Intent intent) {
		// Set before starting, so the pause and focus loss that follow are not treated as leaving
		// the app.
		isOwnActivity = true;
		super.startActivity(intent);
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		isOwnActivity = true;
		super.startActivityForResult(intent, requestCode);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		isOwnActivity = false;
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void startAppDenialService() {
		// Without usage-data access the top app cannot be checked. The user is asked to grant it
		// or disable kiosk mode, and MainActivity is brought to the front instead of starting the
		// service.
		if(!TopAppManager.PermissionGranted(getContext())) {
			showSecurityAlert();
			
			Intent intent = new Intent(getContext(), MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
	                Intent.FLAG_ACTIVITY_SINGLE_TOP |
	                Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			startActivity(intent);
			return;
		}
		
		// The service is started only once, and only while kiosk mode is on.
		if(!isMyServiceRunning(AppDenialService.class) && CustomSettings.getKioskModusEnabled(getContext())) {
			startService(new Intent(getContext(), AppDenialService.class));
		}
	}
	
	private void stopAppDenialService() {
		if(isMyServiceRunning(AppDenialService.class)) {
			stopService(new Intent(getContext(), AppDenialService.class));
		}
	}

	/**
	 * Überprüft, ob der übergebene Dienst aktiv ist.
	 * 
	 * @param serviceClass Die zu überprüfende Klasse
	 * @return true: aktiv; false: nicht aktiv
	 */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for all running services. They are matched by fully qualified
        // class name.
        for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
	
	@Override
	protected void onPause() {
		super.onPause();
		// Only a pause that is not caused by the app's own navigation starts the denial service.
		// The overlay is removed and the sleep countdown stopped on every pause.
		if(CustomSettings.getKioskModusEnabled(getContext()) && !isOwnActivity) {
			startAppDenialService();
		}
		enableStatusBar();
		stopSleepModeTimer();

        // Failures are caught, for example a device that reports the NFC feature but has no
        // adapter. Only the null-adapter case is logged.
        try {
            if (mNfcAdapter == null)
                mNfcAdapter = getAdapter();
            if (nfcIsAvailable())
                mNfcAdapter.disableForegroundDispatch(this);
        }
        catch (Exception ex) {
            if (mNfcAdapter == null)
                Log.v("FEHLER", "onPause, NFCAdapter is null");
        }
	}

    /**
     * Initialisiert Lesemanager
     */
    protected void setOnRead() {
        // The ACR122U read callback is always hooked. The two Bluetooth readers are hooked only
        // when their settings are present. Each callback ends the screen with "runOnRead" true.
        ACR122U.getInstance(getContext()).setOnRead(new ACR122U.OnACR122URead() {
            @Override
            public void onRead(ACR122UManager reader) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("runOnRead", true);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });

        if (CustomSettings.getBluetoothReaderAddress(getContext()) != null) {
            ACR1255U.getInstance(getContext()).setOnRead(new ACR1255U.OnACR1255UURead() {
                @Override
                public void onRead(ACR1255UManager reader) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("runOnRead", true);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            });
        }

        if (CustomSettings.getUseExperimentalBle(getContext())) {
            ACR1255UBLE.getInstance(getContext()).setOnRead(new ACR1255UBLE.OnACR1255UUBLERead() {
                @Override
                public void onRead(ACR1255UBLEManager reader) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("runOnRead", true);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            });
        }
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		// Returning to the foreground ends any own-activity navigation.
		isOwnActivity = false;

        if (CustomSettings.getKioskModusEnabled(getContext())) {
			// The app is in front again, so the status bar is covered and the denial service is no
			// longer needed.
			disableStatusBar();
            stopAppDenialService();
		}
		setSleepMode();
		// Clears the flag set by the security alert's settings button.
		CustomSettings.setSettingsOpen(getContext(), false);

        try {
            if (nfcIsAvailable()) {
                if (mNfcAdapter == null)
                    mNfcAdapter = getAdapter();
                // Routes scanned tags to this activity, and not to other apps, while it is in the
                // foreground.
                mNfcAdapter.enableForegroundDispatch(this, pendingIntent, mFilters, mTechLists);
            }
        }
        catch (Exception ex) {
            if (mNfcAdapter == null)
                Log.v("FEHLER", "onResume, NFCAdapter is null");
        }

        // Registered on every resume, so the readers call back into the activity now in front.
        setOnRead();
	}

    /**
     * Überprüfung, ob das Gerät NFC unterstützt.
     *
     * @return true: NFC unterstützt; false: NFC nicht unterstützt
     */
    private Boolean nfcIsAvailable() {
        try {
            // Checks hardware support only. Whether NFC is switched on is answered by
            // nfcIsEnabled.
            return getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
        }
        catch (Exception ex) {
            Log.v("FEHLER", "nfcIsAvailable");
            return false;
        }
    }

    /**
     * Überprüfung, ob NFC aktiviert ist.
     *
     * @return true: NFC an; false: NFC aus
     */
    private boolean nfcIsEnabled() {
        if (mNfcAdapter == null)
            mNfcAdapter = getAdapter();
        // A missing adapter counts as disabled.
        return (mNfcAdapter != null && mNfcAdapter.isEnabled());
    }

    /**
     * Gibt den NFC-Adapter des Gerätes zurück.
     *
     * @return Der NFC-Adapter
     */
    private NfcAdapter getAdapter() {
        NfcManager manager = (NfcManager) getContext().getSystemService(Context.NFC_SERVICE);
        return manager.getDefaultAdapter();
    }
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

    /**
     * Öffnet die NFC-Systemeinstellungen.
     */
    protected void openNfcSettings() {
        // The dedicated NFC settings action exists only from Jelly Bean on. Older devices get the
        // wireless settings.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
        } else{
            startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        }
    }
	
	protected void disableStatusBar() {
		try {
			// Errors such as adding a view that is already attached are ignored, so repeated
			// resumes do not crash.
			mWindowManager.addView(mView, mLayoutParams);
		} catch(Exception e) {
		}
	}
	
	protected void enableStatusBar() {
		// A window token exists only while the view is attached, so removal is attempted only
		// then.
		if(mView != null && mView.getWindowToken() != null) {
			try {
				mWindowManager.removeView(mView);
			} catch(Exception e) {
			}
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
        // Reacts only to focus loss not caused by the app's own activities, either in kiosk mode
        // or while a dialog is open.
        if((CustomSettings.getKioskModusEnabled(getContext()) && !hasFocus && !isOwnActivity) ||
                (!hasFocus && !isOwnActivity && dialogIsOpen)) {
			String topApp = TopAppManager.GetTopApp(getContext());
			// allowAppOpening wird über allowApp() nur kurzzeitig gesetzt
			if(allowAppOpening || CustomSettings.getErlaubteApps(getContext()).contains(topApp) || CustomSettings.settingsAreOpen(getContext()) || "com.android.systemui".equals(topApp)) {
				return;
			}
			// Closes open system dialogs such as the notification shade or recent apps.
			sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		}
		// Skipped when one of the exemptions returned early.
		super.onWindowFocusChanged(hasFocus);
	}
	
	private void showSecurityAlert() {
		String title = "Zugriff auf Nutzungsdaten nicht gewährt";
		String text = "Um den Kiosk-Modus nutzen zu können, müssen Sie der 123terminal-Anwendung den Zugriff auf Nutzungsdaten gewähren. " +
				"Der Zugriff wird ausschließlich dafür verwendet, zu gewährleisten, dass keine nicht freigegebenen Anwendungen geöffnet werden können.";
		// The first button turns kiosk mode off. The second marks settings as open, so the focus
		// loss is not countered, and opens the security settings.
		UiFunctions.AlertDialog(getContext(), title, text, 
		"Deaktivieren", "Einstellungen",
		new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CustomSettings.setKioskModusEnabled(getContext(), false);
                UiFunctions.Toast(getContext(), "Kiosk-Modus deaktiviert");
            }
        },
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
					CustomSettings.setSettingsOpen(getContext(), true);
					startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                }
            });
	}
	
	private int getStatusBarHeight() {
		int result = 0;
		try {
			// Reads the platform's status bar dimension and yields 0 if it is not defined. On an
			// exception it falls back to 50 scaled pixels; for example, scaledDensity 2.0 gives
			// 100 px.
			int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0) {
				result = getResources().getDimensionPixelSize(resourceId);
			}
		}
		catch(Exception e) {
			result = (int)(50 * getResources().getDisplayMetrics().scaledDensity);
		}
		return result;
	}

	/**
	 * Aktiviert den Standby
	 */
	private void enableSleepMode() {
	    // Called from the sleep Timer's thread, and window flags must be changed on the UI thread.
	    runOnUiThread(new Runnable() {
			@Override
			public void run() {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
    }

	/**
	 * Deaktiviert den Standby
	 */
	private void disableSleepMode() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}

	/**
	 * Startet einen Timer, welcher nach X Minuten den Standby aktiviert.
	 */
	private void startSleepModeTimer() {
		if(sleepTimer != null) {
			sleepTimer.cancel();
		}
		sleepTimer = new Timer();
		sleepTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				enableSleepMode();
			}
		}, CustomSettings.getTimeToSleepMode(getContext())*60*1000);
	}

	/**
	 * Stoppt den Timer, welcher nach X Minuten den Standby aktiviert.
	 */
	private void stopSleepModeTimer() {
		if(sleepTimer != null) {
			sleepTimer.cancel();
		}
	}

    /**
     * Überprüft die Einstellungen zum Standby und lässt diesen entsprechend aktivieren.
     */
    protected void setSleepMode() {
        // Keep-screen-on is restored first, so each resume wakes the display before the countdown
        // starts again.
        disableSleepMode();
        if(CustomSettings.CanGoSleepMode(getContext())) {
            startSleepModeTimer();
        } else {
            stopSleepModeTimer();
        }
    }

    protected void allowApp() {
        allowAppOpening = true;
        // A fresh Timer per call. A second call within 3 s can be cut short by the earlier task
        // resetting the flag.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                allowAppOpening = false;
            }
        }, 3000);
    }

    /**
     * Erzeugen und Setup des NFC-Adapters.
     */
    private void setupNFC() {
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

		/*
         * Create a PendingIntent object so the Android system can populate it with the details of the tag when it is scanned.
		 */
        pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        try {
            ndef.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException("fail", e);
        }
        mFilters = new IntentFilter[] { ndef, };

		/*
         * Declare a string array which holds the desired technology types to filter tag discoveries. Tag technology type is referenced by the class name
		 */
        mTechLists = new String[][] { new String[] { MifareClassic.class.getName() }, new String[] { IsoDep.class.getName() },
                new String[] { MifareUltralight.class.getName() }, new String[] { Ndef.class.getName() }, new String[] { NdefFormatable.class.getName() },
                new String[] { NfcA.class.getName() }, new String[] { NfcB.class.getName() }, new String[] { NfcF.class.getName() },
                new String[] { NfcV.class.getName() } };
    }
	
	/** Übergibt ein Runnable der Anwendung zur Ausführung */
	protected void startNewRunnable(Runnable runnable) {
		((AnalyticsApplication) getApplication()).submitRunnableTask(runnable);
	}
	
	private Context getContext() {
		return this;
	}
}
