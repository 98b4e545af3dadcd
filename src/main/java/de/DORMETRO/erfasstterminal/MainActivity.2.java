package de.DORMETRO.erfasstterminal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.LightingColorFilter;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dormetro.eins.zwei.drei.erfasst.sync.web.JsonRESTHandler;
import com.dormetro.eins.zwei.drei.erfasst.sync.webREST.RESTSyncFactory;
import de.DORMETRO.erfasstterminal.data.BaustellenErfassung;
import de.DORMETRO.erfasstterminal.data.ErfassungsModus;
import de.DORMETRO.erfasstterminal.data.Person;
import de.DORMETRO.erfasstterminal.data.SQLiteAdapterBase;
import de.DORMETRO.erfasstterminal.data.Taetigkeit;
import de.DORMETRO.erfasstterminal.util.CustomSettings;
import de.DORMETRO.erfasstterminal.util.GPSHelper;
import de.DORMETRO.erfasstterminal.util.GPSMode;
import de.DORMETRO.erfasstterminal.util.GPSTracker;
import de.DORMETRO.erfasstterminal.util.Loading;
import de.DORMETRO.erfasstterminal.util.NetworkStateReceiver;
import de.DORMETRO.erfasstterminal.util.NfcTagManager;
import de.DORMETRO.erfasstterminal.util.PersonManager;
import de.DORMETRO.erfasstterminal.util.Rights;
import de.DORMETRO.erfasstterminal.util.TagEditor;
import de.DORMETRO.erfasstterminal.util.TimePickerUtil;
import de.DORMETRO.erfasstterminal.util.UiFunctions;
import de.DORMETRO.erfasstterminal.util.VersionControl;
import de.eins.zwei.drei.erfasst.terminal.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseActivity implements NetworkStateReceiver.NetworkStateReceiverListener {

	//Verfügbarkeitsanzeigen
	private ImageView ivConnectivityState;
	private Timer apiCheckTimer;
	private boolean networkAvailable;

	private View layoutSyncInfo;
	/** True wenn die API zuletzt ohne Verbindung war. Wird vom Timer überprüft und löst dann eine Synchronisation aus.*/
	private boolean apiWasUnavailable;
	private int syncInfoVisibility;

	private Timer clockTimer;

	private GPSHelper helper;
	private View.OnClickListener originalBeginnClick;
	private View.OnClickListener originalEndeClick;
	private View.OnClickListener originalPauseClick;
	private Loading l;

	private void SetupAPICheck()
	{
		TimerTask t = new TimerTask() {
			// run on another thread
			@Override
			public void run() {
				RunAPITest(false);
			}
		};
		apiCheckTimer = new Timer();
		// First ping runs immediately, then every 60 s on the timer thread, so all view updates go
		// through runOnUiThread.
		apiCheckTimer.schedule(t, 0, 60000); // delay 0ms, repeat in 60000ms
	}

	/**
	 * Does nothing without network. Syncs only when forced or when the previous ping failed, so
	 * recovering from an outage syncs exactly once.
	 */
	private void RunAPITest(boolean forceRun) {
		if(networkAvailable == false)
			return;

		if(PingAPI())
		{
			NetworkAvailable();
			if(forceRun || apiWasUnavailable) {
				SQLiteAdapterBase adapter = SQLiteAdapterBase.getInstance(getContext());
				sync(adapter);
			}
			// Cleared only after a successful ping, so a failed sync attempt is not retried by the
			// next timer tick.
			apiWasUnavailable = false;
		}
		else {
			APIUnavailable();
			apiWasUnavailable = true;
			// With no API, unsynced local records may pile up, so the hint is refreshed on every
			// failed ping.
			CheckUnsyncedData();
		}
	}

	private void ShowNoSyncedData()
	{
		// Callers run on background threads, so the view change is posted to the UI thread.
		syncInfoVisibility = View.VISIBLE;
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				layoutSyncInfo.setVisibility(View.VISIBLE);
			}
		});

	}

	private void HideNoSyncedData()
	{
		// With the employee list shown the hint takes no space (GONE); otherwise it keeps its slot
		// (INVISIBLE).
		syncInfoVisibility = CustomSettings.getShowMitarbeiterList(getContext()) ? View.GONE : View.INVISIBLE;
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				layoutSyncInfo.setVisibility(CustomSettings.getShowMitarbeiterList(getContext()) ? View.GONE : View.INVISIBLE);
			}
		});
	}

	private void CheckUnsyncedData()
	{
		if(CustomSettings.getShowNoSyncedData(getContext())) {
			if (PersonManager.hasUnsyncedData(SQLiteAdapterBase.getInstance(getContext())))
				ShowNoSyncedData();
			else
				HideNoSyncedData();
		}
		else
			HideNoSyncedData();
	}

	@Override
	public void networkAvailable() {
		networkAvailable = true;
		// The ping does network I/O, so it runs off the callback thread; forceRun syncs on every
		// regained connection.
		startNewRunnable(new Runnable() {
			@Override
			public void run() {
				RunAPITest(true);
			}
		});
	}

	@Override
	public void networkUnavailable() {
		networkAvailable = false;
		// Red means no network, yellow means network but no API, green means the API answered.
		NetworkUnavailable();
		CheckUnsyncedData();
	}

	private void NetworkUnavailable()
	{
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ivConnectivityState.setImageResource(R.drawable.rot);
			}
		});
	}

	private void NetworkAvailable()
	{
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ivConnectivityState.setImageResource(R.drawable.gruen);
			}
		});
	}

	private void APIUnavailable()
	{
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ivConnectivityState.setImageResource(R.drawable.gelb);
			}
		});
	}

	private boolean PingAPI()
	{
		String serviceURL = CustomSettings.getServiceURL(getContext());
		// Adds the slash so "applicationinfo" becomes its own path segment: a base ending in "api"
		// yields "api/applicationinfo".
		if(!serviceURL.endsWith("/")) {
			serviceURL = serviceURL.trim();
			serviceURL = serviceURL.concat("/");
		}

		try {
			JsonRESTHandler handler = new JsonRESTHandler(getContext(), CustomSettings.getUsername(getContext()),CustomSettings.getPassword(getContext()), 2000);
			return handler.getJson(serviceURL + "applicationinfo").isSuccess();
		}
		catch (Exception ex)
		{
			// Any exception, including a bad URL or missing credentials, counts as the API being
			// unreachable.
			return false;
		}
	}

	private void startClock()
	{
        final TextView dateView = (TextView) findViewById(R.id.tvClockDate);
        final TextView clockView = (TextView) findViewById(R.id.tvClock);

		TimerTask t = new TimerTask() {
			// run on another thread
			@Override
			public void run() {
				Date date = new Date();
				// A new SimpleDateFormat each tick, because that class is not thread-safe and must
				// not be shared between ticks.
				SimpleDateFormat dateFormat = new SimpleDateFormat("EEE dd.MM.yyyy");
				final String dateString =  dateFormat.format(date);
				DateFormat clockFormat = SQLiteAdapterBase.getTimeFormatter();
				final String hourString = clockFormat.format(date);
				MainActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						restartOnTimeHandler(hourString);
						dateView.setText(dateString);
						clockView.setText(hourString);
					}
				});
			}
		};
		clockTimer = new Timer();
		// Ticks every second so restartOnTimeHandler sees every full minute.
		clockTimer.schedule(t, 0, 1000);
	}

    /**
     * Expects at least three colon-separated fields, as in "07:30:00". A formatter without seconds
     * would throw at split[2]. Only the tick at second "00" goes on, so each configured minute
     * fires once.
     */
    private void restartOnTimeHandler(String hour) {
		String[] split = hour.split(":");
		if(!split[2].equals("00"))
			return;

		bluetoothRestartOnTimeHandler(hour);
		wlanRestartOnTimeHandler(hour);
		terminalSuicideOnTimeHandler(hour);
	}

	private void bluetoothRestartOnTimeHandler(String hour) {
		if(CustomSettings.getBluetoothRestartTimeEnable(getContext()) && CustomSettings.getBluetoothRestartTime(getContext()).contains(hour))
		{
			Toast.makeText(this, "Bluetooth", Toast.LENGTH_LONG).show();
			if(CustomSettings.getBluetoothReaderAddress(getContext()) != null || CustomSettings.getUseExperimentalBle(getContext()))
				restartBluetooth();
		}
	}
	private void terminalSuicideOnTimeHandler(String hour)
	{
		if(CustomSettings.getTerminalSuicideTimeEnable(getContext()) && CustomSettings.getTerminalSuicideTime(getContext()).contains(hour))
		{
			Toast.makeText(this, "Terminal wird neu gestartet", Toast.LENGTH_LONG).show();
			// The activity starts a fresh copy of itself only when neither kiosk mode nor this app
			// as home launcher applies.
			if(!CustomSettings.getKioskModusEnabled(getContext()) && !isMyLauncherDefault())
				startActivity(new Intent(this, MainActivity.class));

			finish();
		}
	}

	/**
	 * True when a preferred HOME activity is registered for this package.
	 */
	private boolean isMyLauncherDefault() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_HOME);

		List<IntentFilter> filters = new ArrayList<IntentFilter>();
		filters.add(filter);

		final String myPackageName = getPackageName();
		List<ComponentName> activities = new ArrayList<ComponentName>();
		final PackageManager packageManager = getContext().getPackageManager();
		packageManager.getPreferredActivities(filters, activities, myPackageName);

		for(ComponentName temp : activities){
			if(myPackageName.equals(temp.getPackageName())){
				return true;
			}
		}
		return false;
	}

	private void wlanRestartOnTimeHandler(String hour) {
		if(CustomSettings.getWLanRestartTimeEnable(getContext()) && CustomSettings.getWLanRestartTime(getContext()).contains(hour))
		{
			Toast.makeText(this, "WLan wird neu gestartet", Toast.LENGTH_LONG).show();
			restartWLan();
		}
	}

	private void restartWLan() {
		startNewRunnable(new Runnable() {
			@Override
			public void run() {
				WifiManager wifi = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				wifi.disconnect();
				// Wi-Fi off, 1 s pause, on, reconnect. It runs outside the UI thread because of
				// the sleep.
				wifi.setWifiEnabled(false);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				wifi.setWifiEnabled(true);
				wifi.reconnect();
			}
		});
	}

	private void stopClock(){
		if(clockTimer != null)
			clockTimer.cancel();
	}

	private void handleIntent(final Intent intent) {
		// Until first-time setup is done, every intent opens the setup (request code 3) and NFC
		// tags are ignored.
		if(CustomSettings.getFirstTime(getContext())) {
			startActivityForResult(new Intent(this, FirstTimeSetup.class), 3);
			return;
		}
		// Only NFC tag intents go on; any other intent stops here.
		if (!NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction()) &&
				!NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction()))
			return;

		startNewRunnable(new Runnable() {
			@Override
			public void run() {
				if(CustomSettings.getShowNfcSettings(getContext())) {
					factory.block();
				}
				HandleByIntent(intent);
			}
		});
	}

	/**
	 * Testet die tagdaten, ob ein Benutzer existiert und startet die Ansicht für die Buchung
	 */
	private void HandleByManager(NfcTagManager manager) {

		String chipID = manager.getChipId();
		if (chipID != null) {

			Person per = PersonManager.getPersonFromChipId(getContext(), chipID, SQLiteAdapterBase.getInstance(getContext()));
			if (per == null) {
				// An empty chip ID only resets the screen. The read-error check comes before the
				// admin check, so a bad read never opens settings.
				if (chipID.equals("")) {
					reset();
				} else if(manager.hasError()) {
					UiFunctions.Toast(getContext(), "Lesefehler. Versuchen Sie es erneut.", true);
				} else if (manager.isAdminKey(chipID) || manager.isMasterKey()) {
					Intent settings = new Intent(MainActivity.this, Einstellungen.class);
					l.show();
					// Request code 7; the loading indicator is shown before settings start.
					startActivityForResult(settings, 7);
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							UiFunctions.Toast(getContext(),"unbekannter Chip");
							reset();
						}
					});
				}
			} else {
				// Enterprise authorization counts only for an error-free read.
				boolean isEnterpriseAuthorized = manager.hasError() == false && manager.isEnterpriseAuthorized();
				rights = new Rights(per.Ident, getContext());

				if(!VersionControl.useNewRights(getContext())) {
					rights.Arbeitszeitvorgabe = ErfassungsModus.toRights(de.DORMETRO.erfasstterminal.data.ErfassungsModus);
				}

				if(CustomSettings.getAlwaysShowLastProject(getContext()) && PersonManager.getLastProjectIdent(getContext(), per.Ident) != null)
				{
					BaustellenErfassung filter = CustomSettings.getMitarbeiterOhneBaustelle(getContext()) == BaustellenErfassung.Standard
							? BaustellenErfassung.Keine //Zeile rausnehmen, wenn man dem Mitarbeiter im Statusfenster seine letzte Baustelle anzeigen will
							: BaustellenErfassung.Alle;
					checkIn(per, filter, isEnterpriseAuthorized);
				}
				else if(PersonManager.checkBaustellenAvailable(getContext(), per.Ident, SQLiteAdapterBase.getInstance(getContext()))) {
					checkIn(per, BaustellenErfassung.Eigene, isEnterpriseAuthorized);
				} else {
					switch (CustomSettings.getMitarbeiterOhneBaustelle(getContext())) {
						case Keine:
							UiFunctions.AlertDialog(getContext(), "Achtung", "Mitarbeiter keinen Baustellen zugeordnet.");
							break;
						case Standard:
							checkIn(per, BaustellenErfassung.Standard, isEnterpriseAuthorized);
							break;
						case Alle:
							checkIn(per, BaustellenErfassung.Alle, isEnterpriseAuthorized);
							break;
					}
				}
			}
		} else {
			UiFunctions.Toast(getContext(), "Lesefehler. Versuchen Sie es erneut.", true);
		}
	}

	private void HandleByIntent(Intent intent) {
		NfcTagManager manager = new TagEditor(getContext(), intent, true);
		HandleByManager(manager);
	}

	private void startRunnableOnUiThread(Runnable runnable) {
		this.runOnUiThread(runnable);
	}

	private void setupGPSTracker() {
		if(tracker == null) {
			tracker = new GPSTracker(helper);
		}
	}
	private boolean isGPSRestricted(GPSMode mode) {
		return mode != GPSMode.NoGps && mode != GPSMode.GpsWhenAvailable;
	}

	/**
	 * Pause and end are checked against the last project's location, begin against the current
	 * one. Only visible buttons are changed.
	 */
	private void setGpsTracker(final Rights rights, final Button beginn, final Button pause, final Button ende) {
		tracker.setOnLocationUpdateListener(new GPSHelper.OnLocationUpdateListener() {
			@Override
			public void onUpdate(Location location) {
				if (tracker.canSave(rights.GpsMode,
						rights.ForcedAccuracy,
						lastProjectLocation,
						taetigkeit)) {
					if (isVisible(pause)) {
						// With multiply 0, LightingColorFilter replaces the colour with the add
						// value: 0xFFFF00 gives yellow. End uses red, begin uses green.
						enableButton(pause, new LightingColorFilter(0, 0x00FFFF00), originalPauseClick);
					}
					if (isVisible(ende)) {
						enableButton(ende, new LightingColorFilter(0, 0x00FF0000), originalEndeClick);
					}
				} else {
					if (isVisible(pause)) {
						disableButton(pause, rights, lastProjectLocation);
					}
					if (isVisible(ende)) {
						disableButton(ende, rights, lastProjectLocation);
					}
				}
				if (tracker.canSave(rights.GpsMode,
						rights.ForcedAccuracy,
						currentProjectLocation,
						taetigkeit)) {
					if (isVisible(beginn)) {
						enableButton(beginn, new LightingColorFilter(0, 0x0000FF00), originalBeginnClick);
					}
				} else {
					if (isVisible(beginn)) {
						disableButton(beginn, rights, currentProjectLocation);
					}
				}
			}
		});

		// Without location permission the listener is removed. Otherwise it fires once at once so
		// the buttons match the current state.
		if(!helper.hasLocationPermissionOrRequestIt()) {
			resetGpsTracker();
		}
		else
			tracker.triggerOnLocationUpdate();
	}

	private void resetGpsTracker() {
		tracker.setOnLocationUpdateListener(null);
	}

	private void enableButton(final Button button, final LightingColorFilter filter, View.OnClickListener listener) {
		startRunnableOnUiThread(new Runnable() {
			@Override
			public void run() {
				button.getBackground().setColorFilter(filter);
			}
		});
		button.setOnClickListener(listener);
	}

	private Location currentProjectLocation, lastProjectLocation;
	private Taetigkeit taetigkeit;
	private GPSTracker tracker;
	private void disableButton(final Button button, final Rights rights, final Location location) {
		startRunnableOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Multiply by white keeps the colour and adds 0x3A to each channel, which greys
				// the button out.
				button.getBackground().setColorFilter(new LightingColorFilter(0xFFFFFFFF, 0xFF3A3A3A));
			}
		});
		// A disabled button stays clickable and explains why booking is refused.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				GPSTracker.GPSInfo info =
						helper.hasLocationPermissionOrRequestIt()
								? tracker.getInfo(rights.GpsMode, rights.ForcedAccuracy, location)
								: new GPSTracker.GPSInfo() {{
									InfoBig = "Kein Recht für den Standort";
								}};
				UiFunctions.AlertDialog(getContext(), "Buchung nicht möglich", GetInfoText(info));
			}
		});
	}

	private Spanned GetInfoText(GPSTracker.GPSInfo info) {
		String html = info.InfoBig;

		// Value lines appear only when ValueBig is set.
		if (info.ValueBig != null) {
			html += ": <b>" + info.ValueBig + "</b><br/><br/>";
			html += info.InfoSmall + ": <b>" + info.ValueSmall + "</b>";
		}
		return Html.fromHtml(html);
	}

	private boolean isVisible(View view) {
		return view.getVisibility() == View.VISIBLE;
	}

	private enum ButtonAction {
		BEGIN,
		PAUSE,
		END
	}
	/**
	 * Employer-friendly rounds the start up and pause or end down; employee-friendly does the
	 * reverse. Any other mode returns the stamped time unrounded.
	 */
	private Date HandleRounding(Date buchungsZeit, Date gestempelt, Rights.Runden runden, int roundingOf, ButtonAction action) {
		switch (runden) {
			case ARBEITGEBERFREUNDLICH:
				if (action == ButtonAction.BEGIN) return TimePickerUtil.prepareTimeUp(buchungsZeit, roundingOf);
				else return TimePickerUtil.prepareTimeDown(buchungsZeit, roundingOf);
			case ARBEITNEHMERFREUNDLICH:
				if (action == ButtonAction.BEGIN) return TimePickerUtil.prepareTimeDown(buchungsZeit, roundingOf);
				else return TimePickerUtil.prepareTimeUp(buchungsZeit, roundingOf);
			default: return gestempelt;
		}
	}

	private Rights rights;

	private RESTSyncFactory factory;
}
