/*
 * Runs a time-recording terminal screen. A chip read, from an NFC intent or a card-reader
 * callback, is turned into a Person, and that person's booking status, Rights and rounding
 * settings decide which of the Beginn, Pause and Ende buttons appear in a check-in panel added to
 * the main layout. Button clicks write or update Personalzeit rows through SQLiteAdapter and then
 * upload. Background Timers and a single-thread scheduler keep a clock, ping the service every
 * minute and run periodic syncs. The selection fields (current* and currentActual*) are shared
 * between checkIn, the booking methods and onActivityResult, and setupStuff must have run before
 * any sync, upload or chip handling, because it creates the sync factory and registers the network
 * receiver.
 */
package de.DORMETRO.erfasstterminal;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.dormetro.eins.zwei.drei.erfasst.sync.web.JsonRESTHandler;
import com.dormetro.eins.zwei.drei.erfasst.sync.webREST.RESTSyncFactory;
import de.DORMETRO.erfasstterminal.data.AZKalender;
import de.DORMETRO.erfasstterminal.data.Arbeitszeit;
import de.DORMETRO.erfasstterminal.data.BaustellenErfassung;
import de.DORMETRO.erfasstterminal.data.ErfassungsModus;
import de.DORMETRO.erfasstterminal.data.KontrollInfo;
import de.DORMETRO.erfasstterminal.data.ListMitarbeiter;
import de.DORMETRO.erfasstterminal.data.MitarbeiterStatus;
import de.DORMETRO.erfasstterminal.data.Person;
import de.DORMETRO.erfasstterminal.data.Personalzeit;
import de.DORMETRO.erfasstterminal.data.Personalzeiten381Fixer;
import de.DORMETRO.erfasstterminal.data.PlanningDayEntryItem;
import de.DORMETRO.erfasstterminal.data.SQLiteAdapter;
import de.DORMETRO.erfasstterminal.data.SQLiteAdapterBase;
import de.DORMETRO.erfasstterminal.data.Taetigkeit;
import de.DORMETRO.erfasstterminal.util.ACR122U;
import de.DORMETRO.erfasstterminal.util.ACR122UManager;
import de.DORMETRO.erfasstterminal.util.ACR1255U;
import de.DORMETRO.erfasstterminal.util.ACR1255UBLE;
import de.DORMETRO.erfasstterminal.util.ACR1255UBLEManager;
import de.DORMETRO.erfasstterminal.util.ACR1255UManager;
import de.DORMETRO.erfasstterminal.util.AllocatedTimeHelper;
import de.DORMETRO.erfasstterminal.util.Appauswahl;
import de.DORMETRO.erfasstterminal.util.Appstarten;
import de.DORMETRO.erfasstterminal.util.AppstartenListAdapter;
import de.DORMETRO.erfasstterminal.util.AutoSync;
import de.DORMETRO.erfasstterminal.util.ChipScanLogger;
import de.DORMETRO.erfasstterminal.util.CustomSettings;
import de.DORMETRO.erfasstterminal.util.DateUtil;
import de.DORMETRO.erfasstterminal.util.DoubleTapChecker;
import de.DORMETRO.erfasstterminal.util.GPSHelper;
import de.DORMETRO.erfasstterminal.util.GPSMode;
import de.DORMETRO.erfasstterminal.util.GPSTracker;
import de.DORMETRO.erfasstterminal.util.HiddenPassTransformationMethod;
import de.DORMETRO.erfasstterminal.util.Loading;
import de.DORMETRO.erfasstterminal.util.NetworkStateReceiver;
import de.DORMETRO.erfasstterminal.util.NfcTagManager;
import de.DORMETRO.erfasstterminal.util.PersonManager;
import de.DORMETRO.erfasstterminal.util.PersonalzeitenCleanup;
import de.DORMETRO.erfasstterminal.util.PositionListener;
import de.DORMETRO.erfasstterminal.util.Rights;
import de.DORMETRO.erfasstterminal.util.SyncUtil;
import de.DORMETRO.erfasstterminal.util.TagEditor;
import de.DORMETRO.erfasstterminal.util.Time;
import de.DORMETRO.erfasstterminal.util.TimePickerUtil;
import de.DORMETRO.erfasstterminal.util.TimepickerButton;
import de.DORMETRO.erfasstterminal.util.Timespan;
import de.DORMETRO.erfasstterminal.util.TopAppManager;
import de.DORMETRO.erfasstterminal.util.UiFunctions;
import de.DORMETRO.erfasstterminal.util.VersionControl;
import de.DORMETRO.erfasstterminal.util.planningsv3;
import de.eins.zwei.drei.erfasst.terminal.R;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/*************************************************
 Mainactivity of the timereg App. Used for timerecording
 *************************************************/
public class MainActivity extends BaseActivity implements NetworkStateReceiver.NetworkStateReceiverListener {

    /**
     * Number of 2-second polls restartBluetooth allows after switching the adapter back on, so the
     * wait after the 1-second off/on pause is at most about 10 seconds before the reader is
     * reconnected anyway.
     */
    public static final int BT_CONNECTION_RETRIES = 5;

    /**
     * Root container of the screen; checkIn adds llCheckIn to it and reset removes llCheckIn and
     * llChip again.
     */
    private LinearLayout ll;
    /**
     * Inflated once in onCreate with no parent; reset removes it from ll on every return to the
     * welcome view.
     */
    private View llChip;
    /**
     * Check-in panel inflated once and reused for every scan. Because the same Button instances
     * live on, each checkIn rewires their listeners, weights and visibility instead of starting
     * from the layout defaults.
     */
    private View llCheckIn;
    /**
     * Welcome text view; onBackPressed uses its visibility to tell whether a panel is currently
     * open.
     */
    private TextView tv;
    /**
     * Created lazily by setupGPSTracker at the end of setupStuff; the booking methods call
     * tracker.getLocation, so it has to exist before the first check-in.
     */
    private GPSTracker tracker;
    /**
     * Field with the same name as its class. Within this class an expression such as
     * planningsv3.getTodaysProjectList resolves to this instance, because a variable name takes
     * precedence over a type name of the same spelling.
     */
    private planningsv3 planningsv3;
    /**
     * Activity loaded by getTaetigkeit for the current selection, or null when
     * setTaetigkeitenButton found none; the GPS listener passes it to tracker.canSave together
     * with the project location.
     */
    private Taetigkeit taetigkeit;
    private SQLiteAdapter mSQLiteAdapter;
    private GPSHelper helper;
    /**
     * Location of the project resolved by setBaustellenButton, or null when none was found. The
     * GPS listener checks Pause and Ende against this value, while Beginn is checked against
     * currentProjectLocation, so a project picked later changes the Beginn check only.
     */
    private Location lastProjectLocation;
    private Location currentProjectLocation; //location of the currently selected project
    private ArrayAdapter<String> mitarbeiterAdapter;
    /**
     * Replaced on each recognised chip scan in HandleByManager; checkIn, the rounding code and all
     * booking click handlers read it afterwards.
     */
    private Rights rights;

    /**
     * Inactivity Timer that returns the screen to the welcome view. A cancelled java.util.Timer
     * cannot schedule again, so startTimer always replaces it; the t.cancel calls elsewhere stop
     * the pending reset while a dialog, picker or child activity is open.
     */
    private Timer t = new Timer();

    /**
     * Created in setupStuff; every upload, sync and block/cancelBlock call goes through it, so
     * those paths need setupStuff to have run.
     */
    private RESTSyncFactory factory;
    private AutoSync as;

    private TextView tvAppVersion;
    private TextView tvAndroidVersion;
    private TextView tvModelName;
    private TextView tvTerminalUser;

    private View layoutSystemInfo;
    private View layoutSyncInfo;

    /**
     * Static guard set by sync and smallSync while a run is in progress, so a second run started
     * meanwhile returns at once; checkNetworkAndUpload reads it only to decide whether to drive
     * the button animation itself.
     */
    public static boolean busySyncing;

    private Button bSync;
    /**
     * Taken from the left compound drawable of the sync button in setupStuff; the cast requires
     * the layout to give that button an AnimationDrawable.
     */
    private AnimationDrawable buttonAnimation;
    private Button nfcButton;
    private ListView MitarbeiterListe;
    /**
     * Visibilities of Beginn, Ende and Pause captured in onActivityResult on the first picker
     * result of a check-in, and restored when the selection is changed back to the values that
     * were booked.
     */
    private int bBeginnVisibility;
    private int bEndeVisibility;
    private int bPauseVisibility;
    /**
     * Real click actions installed by checkIn. disableButton swaps a button's listener for an info
     * dialog, and enableButton puts these back when a later location update allows booking again.
     */
    private View.OnClickListener originalBeginnClick;
    private View.OnClickListener originalEndeClick;
    private View.OnClickListener originalPauseClick;

    private Button adminButton;

    /**
     * Baseline selection of the running check-in. checkIn clears these, onActivityResult fills any
     * that are still null from the current* values on the first picker result, and setPause,
     * setEnde and setStempeluhrInPauseEnde clear them again. Comparing current* against them
     * decides whether only Beginn is offered.
     */
    private String currentActualBaustelle = null;
    private String currentActualTaetigkeit = null;
    private String currentActualBauteil = null;
    private String currentActualBaubereich = null;
    private String currentText = null;
    /**
     * Selection that will be booked. setBaustellenButton, setTaetigkeitenButton,
     * setBaubereichButton, setBauteilButton and the picker results in onActivityResult set them,
     * and setBeginn reads the fields directly rather than only its parameters.
     */
    private String currentBaustelle;
    private String currentTaetigkeit;
    private String currentBauteil;
    private String currentBaubereich;

    /**
     * Request codes passed to startActivityForResult and switched on in onActivityResult;
     * requestKioskApp has no case there and falls through to default.
     */
    private final int requestBaustelle = 1;
    private final int requestTaetigkeit = 2;
    private final int requestFirstSetup = 3;
    private final int requestDailyOverview = 4;
    private final int requestBauteil = 5;
    private final int requestBaubereich = 6;
    private final int requestEinstellungen = 7;
    private final int requestAZKonto = 8;
    private final int requestAntraege = 9;
    private final int requestPlanung = 10;
    private final int requestKioskApp = 99;

    private final String emptyString = "";
    private final int UPDATE_INTERVAL = 15;

    private Loading l = new Loading(this, "Lädt", "Bitte warten");
    /**
     * One checker per action, so repeated taps are filtered for each button independently; a tap
     * on Beginn does not affect whether a tap on Ende is accepted.
     */
    private DoubleTapChecker chkBegin = new DoubleTapChecker();
    private DoubleTapChecker chkPause = new DoubleTapChecker();
    private DoubleTapChecker chkEnde = new DoubleTapChecker();
    private DoubleTapChecker chkBluetooth = new DoubleTapChecker(5000);

    /**
     * Created by SetupAPICheck and cancelled by initConnectivityInfo when neither the network
     * indicator nor the unsynced-data hint is enabled, and in onDestroy.
     */
    private Timer apiCheckTimer;

    /**
     * Started in onResume and cancelled in onPause, so the clock and the time-of-day restart
     * handlers run only while this activity is in the foreground.
     */
    private Timer clockTimer;

    /**
     * Handles of the periodic sync jobs, kept so setupAutoSync can cancel the previous schedule
     * before creating a new one.
     */
    private ScheduledFuture task1;
    private ScheduledFuture task2;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The BaseActivity setup runs first; the content view must be set before any findViewById
        // below.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        ll = findViewById(R.id.llMain);

        // Both panels are inflated with a null parent, so the layout params of their XML roots are
        // dropped; checkIn therefore sets MATCH_PARENT params itself after adding llCheckIn.
        llCheckIn = getLayoutInflater().inflate(
                R.layout.check_in, null);
        llChip = getLayoutInflater().inflate(
                R.layout.neuer_chip, null);

        // Wraps the shared SQLiteAdapterBase instance; onDestroy sets this field to null again.
        mSQLiteAdapter = new SQLiteAdapter(SQLiteAdapterBase.getInstance(getContext()), getContext());

        planningsv3 = new planningsv3(getContext());

        PositionListener listener = new PositionListener(getContext());

        ll.setOnTouchListener(listener);

        tv = (TextView) findViewById(R.id.tvNFCInfo);

        // The Bluetooth reader is initialised only when a reader address has been saved; the BLE
        // scan is controlled by its own separate setting.
        if(CustomSettings.getBluetoothReaderAddress(getContext()) != null) {
            ACR1255U.initialize(getContext());
        }

        if(CustomSettings.getUseExperimentalBle(getContext())){
            ACR1255UBLE.getInstance(getContext()).StartScan();
        }

        // GPS
        helper = GPSHelper.getInstance(getContext());

        // Starts the location listener when permission already exists, otherwise the helper asks
        // for it; onStart repeats this call.
        StartLocationListenerOrRequestPermissionForLocation();

        // On first start the setup activity runs first and setupStuff is deferred until
        // onActivityResult sees requestFirstSetup with RESULT_OK, so factory, the sync schedule
        // and the network receiver do not exist until then.
        if (CustomSettings.getFirstTime(getContext())) {
            Intent i = new Intent(this, FirstTimeSetup.class);
            startActivityForResult(i, requestFirstSetup);
        } else {
            setupStuff();
        }
        // Initialised in both branches, so the reader exists even while first-time setup is still
        // open.
        ACR122U.initialize(getContext());
    }

    @Override
    protected void onDestroy() {

        // Shutting the scheduler down cancels the pending periodic sync jobs; work already handed
        // to startNewRunnable is not affected.
        scheduleTaskExecutor.shutdown();
        t.cancel();
        if (apiCheckTimer != null) {
            apiCheckTimer.cancel();
        }

        // Clears the adapter reference; no method below checks it for null before use.
        if (mSQLiteAdapter != null) {
            mSQLiteAdapter = null;
        }

        super.onDestroy();

        // The receiver is only registered in setupStuff, so it is null when the activity is
        // destroyed before first-time setup completed.
        if(networkStateReceiver != null) {
            networkStateReceiver.removeListener(this);
            this.unregisterReceiver(networkStateReceiver);
        }
    }


    private NetworkStateReceiver networkStateReceiver;
	//Verfügbarkeitsanzeigen
    private ImageView ivConnectivityState;
    /**
     * Last visibility chosen for the unsynced-data hint, kept so showViews can restore it when the
     * welcome view comes back.
     */
    private int syncInfoVisibility;
    /**
     * Updated by the connectivity callbacks. RunAPITest returns at once while this is false, so no
     * ping is made before the first networkAvailable callback.
     */
    private boolean networkAvailable = false;
	/** True wenn die API zuletzt ohne Verbindung war. Wird vom Timer überprüft und löst dann eine Synchronisation aus.*/
    private boolean apiWasUnavailable = false;

    /**
     * Static list rebuilt by loadAppList with the installed, launchable apps whose package is
     * allowed; AppStarten removes duplicate packages before showing it.
     */
    public static ArrayList<Appstarten> Appstarten = new ArrayList<>();
    /**
     * Package names, each terminated by ';', matched by substring.
     * An empty string means no app may be started, and the app-start button is hidden.
     */
    public static String erlaubteApps = "";

    /**
     * Static so the item-click handler in AppStarten can look up the chosen app by its list
     * position.
     */
    public static AppstartenListAdapter AppstartenAdapter;



    /**
     * Single scheduler thread for the two sync jobs; each scheduled run only passes its work on to
     * startNewRunnable, so the sync itself does not execute on this thread.
     */
    private ScheduledExecutorService scheduleTaskExecutor = Executors.newScheduledThreadPool(1);

    /**
     * Previous jobs are cancelled with mayInterruptIfRunning false, so a run that is already under
     * way is allowed to finish.
     */
    private void setupAutoSync() {
        if (task1 != null) {
            task1.cancel(false);
        }

        if (task2 != null) {
            task2.cancel(false);
        }

        // With small sync enabled, a second job does the full sync once every 24 hours from the
        // next 22:00, while task1 below does the small sync every 15 minutes; without it, task1
        // does the full sync every 15 minutes.
        if (CustomSettings.getSmallSync(getContext())) {
            // full sync once a day at 22:00
            task2 = scheduleTaskExecutor.scheduleAtFixedRate(new Runnable() {
                public void run() {
                    startNewRunnable(new Runnable() {
                        @Override
                        public void run() {
                            // Errors of one run are discarded; the schedule continues, because the
                            // exception never reaches the scheduled task, which only hands this
                            // runnable on.
                            try {
                                bigSync();
                            } catch (Exception ignored) {

                            }
                        }
                    });
                }
            }, getMinutesToBigSync(), 24 * 60, TimeUnit.MINUTES);
        }

        // No delay, so the first sync starts as soon as setupStuff schedules it.
        long startdelay = 0;

        // The small-sync setting is read again on every run, so switching it changes the kind of
        // sync at the next 15-minute tick, but the 22:00 job exists only if the setting was on
        // when setupAutoSync last ran.
        task1 = scheduleTaskExecutor.scheduleAtFixedRate(new Runnable() {
            public void run() {
                startNewRunnable(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (CustomSettings.getSmallSync(MainActivity.this.getContext())) {
                                smallSync();
                            } else {
                                bigSync();
                            }
                        } catch (Exception ignored) {

                        }
                    }
                });
            }
        }, startdelay, 15, TimeUnit.MINUTES);
    }

    // minutes until the next 22:00
    private long getMinutesToBigSync() {
        // Builds 22:00:00.000 on today's date and measures the gap from now; a negative gap means
        // 22:00 has passed and one day is added.
        Calendar now = Calendar.getInstance();
        Calendar twentyTwo = (Calendar) now.clone();
        twentyTwo.set(Calendar.HOUR_OF_DAY, 22);
        twentyTwo.set(Calendar.MINUTE, 0);
        twentyTwo.set(Calendar.SECOND, 0);
        twentyTwo.set(Calendar.MILLISECOND, 0);
        long difference = twentyTwo.getTimeInMillis() - now.getTimeInMillis();
        // Example: at 23:10 the gap to today's 22:00 is -70 minutes; adding 24 hours gives 1370
        // minutes, the delay to tomorrow's 22:00.
        if (difference < 0) {
            difference += 24 * 60 * 60 * 1000;
        }
        // toMinutes truncates, so at 21:59:30 the 30,000 ms gap yields 0 and the full sync starts
        // at once.
        return TimeUnit.MILLISECONDS.toMinutes(difference);
    }

    /**
     * Upload plus planning sync without the wider synchronisation that sync performs; skipped
     * entirely while another sync is marked busy.
     */
    private void smallSync() {
        if (busySyncing) {
            return;
        }

        startSyncAnimation();

        busySyncing = true;
        SQLiteAdapterBase db = SQLiteAdapterBase.getInstance(getContext());

        // Lifts any block that handleIntent set with factory.block before uploading.
        factory.cancelBlock();
        factory.performUpload(db);
        factory.syncPlanung(db);

        busySyncing = false;

        CheckUnsyncedData();

        stopSyncAnimation();
    }

    /**
     * sync itself checks busySyncing and network availability, so this may do little more than the
     * employee and ticket updates; the animation is stopped in any case.
     */
    private void bigSync() {
        as.checkAndUpdateMitarbeiter();
        sync(SQLiteAdapterBase.getInstance(getContext()));
        as.updateTickets();

        stopSyncAnimation();

        CheckUnsyncedData();
    }

    private void setupStuff() {

        // Created first, because handleIntent, the sync jobs scheduled next and the sync button
        // all call factory.
        factory = new RESTSyncFactory(this);

        as = new AutoSync(SQLiteAdapterBase.getInstance(getContext()), getContext());
        setupAutoSync();

        // Handles the intent that launched the activity, which matters when the app was opened by
        // an NFC tag discovery.
        handleIntent(getIntent());

        erlaubteApps = CustomSettings.getErlaubteApps(getContext());
        // The installed-app scan runs off the UI thread; loadAppList posts its own visibility
        // changes back.
        startNewRunnable(new Runnable() {

            @Override
            public void run() {
                loadAppList();
            }
        });

        if ("".equals(erlaubteApps))
            findViewById(R.id.bAppStarten).setVisibility(View.GONE);
        else
            findViewById(R.id.bAppStarten).setVisibility(View.VISIBLE);

        findViewById(R.id.bAppStarten).setVisibility(View.VISIBLE);

        (findViewById(R.id.bAppStarten)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (!"".equals(erlaubteApps))
                    AppStarten();
                else
                    UiFunctions.Toast(getContext(), "Bitte in den Einstellungen Apps hinzufügen!");
            }
        });

        bSync = (Button) findViewById(R.id.bMainSync);

        // Index 0 of getCompoundDrawables is the left drawable of the button.
        Drawable background = bSync.getCompoundDrawables()[0];
        buttonAnimation = (AnimationDrawable) background;

        // cancelBlock runs on the click thread before the sync is handed to a background runnable.
        bSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                factory.cancelBlock();

                startNewRunnable(new Runnable() {
                    @Override
                    public void run() {
                        sync(SQLiteAdapterBase.getInstance(getContext()));
                    }
                });

            }
        });

        // Restart-time settings are normalised because bluetoothRestartOnTimeHandler matches them
        // with contains against the clock's hour:minute:second string. An empty value becomes
        // "00:00:00", and a value with two colon-separated parts and no '-' gets ":00" appended,
        // so "06:30" becomes "06:30:00".
        if (CustomSettings.getBluetoothReaderAddress(getContext()) != null || CustomSettings.getUseExperimentalBle(getContext())) {
            if (CustomSettings.getBluetoothRestartTime(getContext()) == null || CustomSettings.getBluetoothRestartTime(getContext()).equals("")) {
                CustomSettings.setBluetoothRestartTime(getContext(), "00:00:00");
            }

            if (!CustomSettings.getBluetoothRestartTime(getContext()).contains("-") && CustomSettings.getBluetoothRestartTime(getContext()).split(":").length == 2) {
                CustomSettings.setBluetoothRestartTime(getContext(), CustomSettings.getBluetoothRestartTime(getContext()) +":00");
            }

            Button btButton = findViewById(R.id.bBluetooth);
            btButton.setVisibility(View.VISIBLE);

            btButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The Bluetooth checker rejects taps that come too soon after the previous
                    // accepted one, so a second tap cannot start another restart.
                    if (!chkBluetooth.isValidTap()) {
                        return;
                    }

                    restartBluetooth();
                }
            });
        }

        // Same empty-value default for the WLAN and terminal restart times; these values are not
        // extended to seconds here.
        if (CustomSettings.getWLanRestartTime(getContext()) == null || CustomSettings.getWLanRestartTime(getContext()).equals("")) {
            CustomSettings.setWLanRestartTime(getContext(), "00:00:00");
        }

        if (CustomSettings.getTerminalSuicideTime(getContext()) == null || CustomSettings.getTerminalSuicideTime(getContext()).equals("")) {
            CustomSettings.setTerminalSuicideTime(getContext(), "00:00:00");
        }

        layoutSyncInfo = findViewById(R.id.layoutSyncInfo);
        // Tapping the unsynced-data hint runs a forced API test, which syncs at once if the ping
        // succeeds.
        layoutSyncInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startNewRunnable(new Runnable() {
                    @Override
                    public void run() {
                        RunAPITest(true);
                    }
                });
            }
        });

        layoutSystemInfo = findViewById(R.id.layoutSystemInfos);
        tvAndroidVersion = findViewById(R.id.tvAndroidVersion);
        tvAppVersion = findViewById(R.id.tvAppVersion);
        tvModelName = findViewById(R.id.tvModelName);
        tvTerminalUser = findViewById(R.id.tvTerminalUser);

        ivConnectivityState = findViewById(R.id.ivConnectivity);

        // Registered for connectivity broadcasts; the receiver reports back through
        // networkAvailable and networkUnavailable below, and onDestroy unregisters it.
        networkStateReceiver = new NetworkStateReceiver();
        networkStateReceiver.addListener(this);
        this.registerReceiver(networkStateReceiver, new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));

        // May start the once-a-minute API check, depending on the two indicator settings.
        this.initConnectivityInfo();

        setSystemInfos();

        MitarbeiterListe = (ListView) findViewById(R.id.lvMitarbeiter);

        adminButton = (Button) findViewById(R.id.bAdminMenu);
        adminButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAdminPrompt();
            }
        });

        setUpNfcButton();

        setAdminButton();

        setupGPSTracker();
    }

    /**
     * The button stays disabled until connectReaderAfterBluetoothRestart enables it again, which
     * happens on every path, including an interrupted sleep.
     */
    private void restartBluetooth() {
        final Button btButton = (Button) findViewById(R.id.bBluetooth);
        btButton.setEnabled(false);

        startNewRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                    if(mBluetoothAdapter != null) {
                        UiFunctions.Toast(getContext(), "Bluetooth wird neu gestartet");

                        // disable and enable only start the state change, hence the fixed pause
                        // and the polling loop that follow.
                        if(mBluetoothAdapter.isEnabled()) {
                            mBluetoothAdapter.disable();
                        }

                        Thread.sleep(1000);

                        if(!mBluetoothAdapter.isEnabled()) {
                            mBluetoothAdapter.enable();
                        }
                    }

                    int btRestartTries = BT_CONNECTION_RETRIES;

                    // wait until the adapter is on again or has bonded devices
                    while(btRestartTries > 0 && mBluetoothAdapter != null && mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON &&
                            mBluetoothAdapter.getBondedDevices().size() == 0){
                        Thread.sleep(2000);
                        btRestartTries--;
                    }
                    connectReaderAfterBluetoothRestart(btButton);
                } catch (InterruptedException e) {
                    // Even when the wait is interrupted, the readers are reconnected so the button
                    // does not stay disabled.
                    Log.e("Restart Bluetooth", e.getMessage());
                    connectReaderAfterBluetoothRestart(btButton);
                }
            }
        });
    }

    /**
     * Reconnects the configured reader and restarts the BLE scan in a new runnable, then enables
     * the button again on the UI thread.
     */
    private void connectReaderAfterBluetoothRestart(final Button btButton) {
        startNewRunnable(new Runnable() {
            @Override
            public void run() {
                if (CustomSettings.getBluetoothReaderAddress(getContext()) != null) {
                    ACR1255U.getInstance(getContext()).InitializeExternalReader(getContext());
                }

                if(CustomSettings.getUseExperimentalBle(getContext())) {
                    ACR1255UBLE.getInstance(getContext()).StartScan();
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btButton.setEnabled(true);
                    }
                });
            }
        });
    }

    /**
     * View and animation changes must happen on the UI thread, because callers include timer and
     * background threads.
     */
    private void startSyncAnimation() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bSync.setEnabled(false);
                buttonAnimation.start();
            }
        });
    }

    private void stopSyncAnimation() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                buttonAnimation.stop();

                // Already on the UI thread here, so Activity.runOnUiThread runs this inner
                // runnable immediately.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bSync.setEnabled(true);
                    }
                });
            }
        });
    }

    /**
     * Fills the user, app version, device model and Android release lines, or hides the block when
     * the setting is off.
     */
    private void setSystemInfos() {
        if (CustomSettings.getShowSystemInfos(getContext())) {
            layoutSystemInfo.setVisibility(View.VISIBLE);

            tvTerminalUser.setText("User: " + CustomSettings.getUsername(getContext()));
            try {
                String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                tvAppVersion.setText("Version: " + version);
            } catch (PackageManager.NameNotFoundException e) {
                tvAppVersion.setText("Unknown Version");
                e.printStackTrace();
            }

            tvModelName.setText("Model: " + Build.MODEL);

            tvAndroidVersion.setText("Android: " + Build.VERSION.RELEASE);
        } else {
            layoutSystemInfo.setVisibility(View.GONE);
        }
    }

    /**
     * Both indicators depend on the ping result, so the minute check runs when either is enabled
     * and is stopped when neither is.
     */
    private void initConnectivityInfo() {


        if (CustomSettings.getShowNetworkState(getContext())) {

            ivConnectivityState.setVisibility(View.VISIBLE);

        } else {
            ivConnectivityState.setVisibility(View.GONE);
        }

        if (CustomSettings.getShowNetworkState(getContext()) || CustomSettings.getShowNoSyncedData(getContext())) {
            SetupAPICheck();
        } else {
            if (apiCheckTimer != null) {
                apiCheckTimer.cancel();
                apiCheckTimer = null;
            }
        }
    }

	private void SetupAPICheck()
	{
		// This local TimerTask shadows the inactivity Timer field t; it is unrelated to it.
		TimerTask t = new TimerTask() {
			// run on another thread
			@Override
			public void run() {
				RunAPITest(false);
			}
		};
		// A previous check timer is cancelled first, so calling this again after a settings change
		// never leaves two pings running.
		if (apiCheckTimer != null) {
			apiCheckTimer.cancel();
		}
		apiCheckTimer = new Timer();
		// First ping immediately, then every 60,000 ms on the Timer's own thread.
		apiCheckTimer.schedule(t, 0, 60000); // delay 0ms, repeat in 60000ms
	}

	/**
	 * Called from the check Timer, the receiver callback and the hint tap. No network: nothing
	 * happens. Ping succeeds: the ready icon is shown and a sync runs if forced or if the previous
	 * ping failed. Ping fails: the API-down icon is shown and the unsynced hint is refreshed.
	 * Example: a failed ping at minute 1 sets apiWasUnavailable, and a successful one at minute 2
	 * syncs once and clears it.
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
			apiWasUnavailable = false;
		}
		else {
			APIUnavailable();
			apiWasUnavailable = true;
			CheckUnsyncedData();
		}
	}

	/**
	 * Stores VISIBLE for showViews and posts the change, because callers run on background
	 * threads.
	 */
	private void ShowNoSyncedData()
	{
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
		// INVISIBLE keeps the hint's space in the layout when no employee list is shown; with the
		// list shown the hint is GONE.
		syncInfoVisibility = CustomSettings.getShowMitarbeiterList(getContext()) ? View.GONE : View.INVISIBLE;
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				layoutSyncInfo.setVisibility(CustomSettings.getShowMitarbeiterList(getContext()) ? View.GONE : View.INVISIBLE);
			}
		});
	}

	/**
	 * Shows the hint only when the setting is on and PersonManager reports unsynced rows; in every
	 * other case it is hidden.
	 */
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

	/**
	 * Receiver callback. The flag must be set before RunAPITest runs, otherwise the test would
	 * return at once.
	 */
	@Override
	public void networkAvailable() {
		networkAvailable = true;
		startNewRunnable(new Runnable() {
			@Override
			public void run() {
				RunAPITest(true);
			}
		});
	}

	@Override
	public void networkUnavailable() {
		// No ping is attempted; the no-network icon is shown and the unsynced hint refreshed.
		networkAvailable = false;
		NetworkUnavailable();
		CheckUnsyncedData();
	}

	/**
	 * Three icons mark three states: no network here, network without a reachable API in
	 * APIUnavailable, and a reachable API in NetworkAvailable.
	 */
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

	/**
	 * Reachability test: a JSON GET of "applicationinfo" below the service base address with the
	 * stored credentials, counted as reachable when the handler reports success.
	 */
	private boolean PingAPI()
	{
		String serviceURL = CustomSettings.getServiceURL(getContext());
		// A slash is added when missing, so a base value ending in "/v1" becomes "/v1/" before
		// "applicationinfo" is appended; trimming happens only in this branch.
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
			return false;
		}
	}

	/**
	 * Once a second, formats the date and time on the Timer thread, then posts them to the two
	 * views together with the restart check.
	 */
	private void startClock()
	{
        final TextView dateView = (TextView) findViewById(R.id.tvClockDate);
        final TextView clockView = (TextView) findViewById(R.id.tvClock);

		TimerTask t = new TimerTask() {
			// run on another thread
			@Override
			public void run() {
				Date date = new Date();
				// EEE uses the device's default locale for the day name, followed by
				// day.month.year.
				SimpleDateFormat dateFormat = new SimpleDateFormat("EEE dd.MM.yyyy");
				final String dateString =  dateFormat.format(date);
				// The same time formatter supplies the string that restartOnTimeHandler splits on
				// ':'.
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
		clockTimer.schedule(t, 0, 1000);
	}

    /**
     * Acts only when the seconds part is "00", so each handler is checked once per minute.
     * Example: "06:30:00" passes and "06:30:17" returns. The string needs at least three
     * colon-separated parts.
     */
    private void restartOnTimeHandler(String hour) {
		String[] split = hour.split(":");
		if(!split[2].equals("00"))
			return;

		bluetoothRestartOnTimeHandler(hour);
		wlanRestartOnTimeHandler(hour);
		terminalSuicideOnTimeHandler(hour);
	}

	/**
	 * The setting is matched with contains against the full hour:minute:second string, so a stored
	 * value holding several times matches at each of them; a restart also needs a configured
	 * reader or BLE.
	 */
	private void bluetoothRestartOnTimeHandler(String hour) {
		if(CustomSettings.getBluetoothRestartTimeEnable(getContext()) && CustomSettings.getBluetoothRestartTime(getContext()).contains(hour))
		{
			Toast.makeText(this, "Bluetooth", Toast.LENGTH_LONG).show();
			if(CustomSettings.getBluetoothReaderAddress(getContext()) != null || CustomSettings.getUseExperimentalBle(getContext()))
				restartBluetooth();
		}
	}
	/**
	 * Finishes this activity at the configured time. When kiosk mode is on or this app is the
	 * default home app, no new instance is started here before finish.
	 */
	private void terminalSuicideOnTimeHandler(String hour)
	{
		if(CustomSettings.getTerminalSuicideTimeEnable(getContext()) && CustomSettings.getTerminalSuicideTime(getContext()).contains(hour))
		{
			Toast.makeText(this, "Terminal wird neu gestartet", Toast.LENGTH_LONG).show();
			if(!CustomSettings.getKioskModusEnabled(getContext()) && !isMyLauncherDefault())
				startActivity(new Intent(this, MainActivity.class));

			finish();
		}
	}

	/**
	 * getPreferredActivities adds the preferred components recorded for this package to
	 * activities; any entry belonging to this package makes the result true.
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

	/**
	 * Same contains matching as the Bluetooth handler, but with no reader precondition.
	 */
	private void wlanRestartOnTimeHandler(String hour) {
		if(CustomSettings.getWLanRestartTimeEnable(getContext()) && CustomSettings.getWLanRestartTime(getContext()).contains(hour))
		{
			Toast.makeText(this, "WLan wird neu gestartet", Toast.LENGTH_LONG).show();
			restartWLan();
		}
	}

	/**
	 * Disconnect and disable, wait one second, then enable and reconnect, all off the UI thread
	 * because of the sleep.
	 */
	private void restartWLan() {
		startNewRunnable(new Runnable() {
			@Override
			public void run() {
				WifiManager wifi = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				wifi.disconnect();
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

	/**
	 * First-time setup takes priority over any intent. Only tag discovery actions lead further;
	 * any other intent is ignored.
	 */
	private void handleIntent(final Intent intent) {
		if(CustomSettings.getFirstTime(getContext())) {
			startActivityForResult(new Intent(this, FirstTimeSetup.class), requestFirstSetup);
			return;
		}
		if (!NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction()) &&
				!NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction()))
			return;

		// The chip is processed off the UI thread; when NFC settings are shown, factory.block is
		// called before the tag is handled.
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

		// A null chip id is reported as a read error, while an empty id only resets the screen.
		String chipID = manager.getChipId();
		if (chipID != null) {

			Person per = PersonManager.getPersonFromChipId(getContext(), chipID, SQLiteAdapterBase.getInstance(getContext()));
			// No person matched the chip: read errors get a toast, admin or master keys open the
			// settings activity, and any other chip is reported as unknown.
			if (per == null) {
				if (chipID.equals("")) {
					reset();
				} else if(manager.hasError()) {
					UiFunctions.Toast(getContext(), "Lesefehler. Versuchen Sie es erneut.", true);
				} else if (manager.isAdminKey(chipID) || manager.isMasterKey()) {
					Intent settings = new Intent(MainActivity.this, Einstellungen.class);
					l.show();
					startActivityForResult(settings, requestEinstellungen);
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
				// The enterprise option requires a tag read without error as well as the
				// authorisation the manager reports.
				boolean isEnterpriseAuthorized = manager.hasError() == false && manager.isEnterpriseAuthorized();
				rights = new Rights(per.Ident, getContext());

				if(!VersionControl.useNewRights(getContext())) {
					// With the older rights model the recording mode of the person decides the
					// Arbeitszeitvorgabe right.
					rights.Arbeitszeitvorgabe = ErfassungsModus.toRights(per.ErfassungsModus);
				}

				// With "always show last project" and a known last project, the setting Standard
				// maps to Keine and every other value to Alle. Keine is not Standard, so checkIn
				// then calls setBaustellenButton with allLed false, and the default-project info
				// line stays hidden.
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
					// No assigned projects: Keine only warns and no check-in starts, Standard
					// books on the default project, and Alle lets the person choose from all
					// projects.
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
		// Wraps the intent's tag data in a manager so intent reads and reader callbacks share
		// HandleByManager.
		NfcTagManager manager = new TagEditor(getContext(), intent, true);
		HandleByManager(manager);
	}

	private void startRunnableOnUiThread(Runnable runnable) {
		this.runOnUiThread(runnable);
	}

	/**
	 * Created once and reused; setGpsTracker only replaces its listener.
	 */
	private void setupGPSTracker() {
		if(tracker == null) {
			tracker = new GPSTracker(helper);
		}
	}
	/**
	 * True for every mode except NoGps and GpsWhenAvailable, the modes for which checkIn insists
	 * on location permission.
	 */
	private boolean isGPSRestricted(GPSMode mode) {
		return mode != GPSMode.NoGps && mode != GPSMode.GpsWhenAvailable;
	}

	/**
	 * On each location update, decides per visible button whether booking is allowed: Pause and
	 * Ende against lastProjectLocation, Beginn against currentProjectLocation. Allowed buttons get
	 * their colour and original listener back; blocked ones get the grey tint and an explanation
	 * dialog.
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
						// A LightingColorFilter with multiplier 0 replaces every pixel with the
						// add colour, so the button becomes flat yellow, red or green.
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

		// Without permission the listener is removed, so no update replaces the button listeners;
		// with permission an update is triggered now instead of waiting for the next fix.
		if(!helper.hasLocationPermissionOrRequestIt()) {
			resetGpsTracker();
		}
		else
			tracker.triggerOnLocationUpdate();
	}

	private void resetGpsTracker() {
		tracker.setOnLocationUpdateListener(null);
	}

	/**
	 * The tint is posted to the UI thread while the listener is set on the calling thread; passing
	 * one of the original* fields restores the real action.
	 */
	private void enableButton(final Button button, final LightingColorFilter filter, View.OnClickListener listener) {
		startRunnableOnUiThread(new Runnable() {
			@Override
			public void run() {
				button.getBackground().setColorFilter(filter);
			}
		});
		button.setOnClickListener(listener);
	}

	/**
	 * Multiplier 0xFFFFFFFF keeps the button's colours and the add value raises each RGB channel
	 * by 0x3A. The replacement listener explains why booking is blocked instead of booking.
	 */
	private void disableButton(final Button button, final Rights rights, final Location location) {
		startRunnableOnUiThread(new Runnable() {
			@Override
			public void run() {
				button.getBackground().setColorFilter(new LightingColorFilter(0xFFFFFFFF, 0xFF3A3A3A));
			}
		});
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Without permission a GPSInfo carrying only InfoBig is built in place, and
				// GetInfoText then shows just that line unless ValueBig is set.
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

	/**
	 * Builds HTML: with ValueBig set, InfoBig "A", ValueBig "1", InfoSmall "B" and ValueSmall "2"
	 * give "A: <b>1</b><br/><br/>B: <b>2</b>"; with ValueBig null only InfoBig is shown.
	 */
	private Spanned GetInfoText(GPSTracker.GPSInfo info) {
		String html = info.InfoBig;

		if (info.ValueBig != null) {
			html += ": <b>" + info.ValueBig + "</b><br/><br/>";
			html += info.InfoSmall + ": <b>" + info.ValueSmall + "</b>";
		}
		return Html.fromHtml(html);
	}

	private boolean isVisible(View view) {
		return view.getVisibility() == View.VISIBLE;
	}

	/**
	 * Only the two direction-dependent modes round here; every other mode returns gestempelt,
	 * which checkIn has already rounded. Employer-friendly rounds a Beginn with prepareTimeUp and
	 * Pause or Ende with prepareTimeDown; employee-friendly is the reverse.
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

    /**
     * HandleRounding treats only BEGIN differently; PAUSE and END take the same branch.
     */
    private enum ButtonAction {
        BEGIN,
        PAUSE,
        END
    }

    private void checkIn(final Person per, BaustellenErfassung baustellenerfassungsmodus, final boolean isEnterpriseAuthorized) {
        // Captured as a final local so the many nested listeners below can use it.
        final String Name = per.Name;

        // Clears the baseline selection and text, so the first picker result of this check-in
        // records a fresh baseline in onActivityResult.
        currentActualBaustelle = null;
        currentActualTaetigkeit = null;
        currentActualBaubereich = null;
        currentActualBauteil = null;
        currentText = null;

        setSleepMode();

        // One logger per scan, passed to every Beginn handler and to the child activities opened
        // from this panel.
        final ChipScanLogger logger = new ChipScanLogger(per.Ident);

        logger.ChipScanned();

        // One-element array so the runnables can share the dialog. Creation is posted before any
        // dismiss, and runOnUiThread runs posts in order, so dialog[0] is set before it is
        // dismissed.
        final ProgressDialog[] dialog = new ProgressDialog[1];

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog[0] = new ProgressDialog(MainActivity.this.getContext());
                dialog[0].setTitle("Lädt");
                dialog[0].setMessage("Bitte warten...");
                dialog[0].setCancelable(false);
                dialog[0].show();
            }
        });

        startNewRunnable(new Runnable() {
            @Override
            public void run() {
                // Optional refresh of this person's times before the status is read, when the
                // sync-on-scan setting is on.
                if (CustomSettings.getSyncWhenChipIsScanned(MainActivity.this.getContext())) {
                    PersonManager.updatePeronalzeiten(MainActivity.this.getContext(), SQLiteAdapterBase.getInstance(MainActivity.this.getContext()), per.Ident);
                }

                // Stamp time used for rounding; the picker listener below changes this Date in
                // place.
                final Date originalZeitPunkt = PersonManager.GetUhrzeit(per.Ident, SQLiteAdapterBase.getInstance(MainActivity.this.getContext()), MainActivity.this.getContext());

                Date Zeitpunkt;
                final Rights.Runden rounding = MainActivity.this.rights.Rundung;
                final int roundingInterval = MainActivity.this.rights.Intervall;
                // First pass: the direction-independent modes are applied now, while the two
                // friendly modes are left unrounded because their direction depends on the status
                // read next.
                switch (MainActivity.this.rights.Rundung) {
                    case MATHEMATISCH:
                        Zeitpunkt = TimePickerUtil.prepareMathematical(originalZeitPunkt, MainActivity.this.rights.Intervall);
                        break;
                    case AUFRUNDEN:
                        Zeitpunkt = TimePickerUtil.prepareTimeUp(originalZeitPunkt, MainActivity.this.rights.Intervall);
                        break;
                    case ABRUNDEN:
                        Zeitpunkt = TimePickerUtil.prepareTimeDown(originalZeitPunkt, MainActivity.this.rights.Intervall);
                        break;
                    case ARBEITGEBERFREUNDLICH:
                    case ARBEITNEHMERFREUNDLICH:
                    default:
                        Zeitpunkt = originalZeitPunkt;
                        break;
                }

                // Status is read at the time rounded by the first pass.
                MitarbeiterStatus mitarbeiterStatus = SQLiteAdapter.getMitarbeiterStatus(SQLiteAdapterBase.getInstance(MainActivity.this.getContext()), per.Ident, per.ErfassungsModus, MainActivity.this.getContext(), Zeitpunkt);

                //Zwangsabmeldung
                if (per.ErfassungsModus == ErfassungsModus.Standard && MainActivity.this.rights.AutomatischePausenstempelung != null && mitarbeiterStatus == MitarbeiterStatus.Angemeldet) {
                    Date forcedEnd = PersonManager.getForcedEnd(per.Ident, Zeitpunkt, (int) Math.round(MainActivity.this.rights.AutomatischePausenstempelung.doubleValue() * 60.0), SQLiteAdapterBase.getInstance(MainActivity.this.getContext()), MainActivity.this.getContext());

                    if (forcedEnd != null) {
                        setPause(per.Ident, forcedEnd, rounding, roundingInterval);
                        UiFunctions.AlertDialog(MainActivity.this.getContext(), "Info", "Sie wurden zwangsabgemeldet");
                        mitarbeiterStatus = MitarbeiterStatus.Pause;
                    }
                }

                final MitarbeiterStatus status = mitarbeiterStatus;

                // Whether rows after Zeitpunkt already exist; in the non-Standard branch below it
                // keeps Beginn visible during a pause.
                final Boolean hasFollowingTimes = SQLiteAdapter.hasFollowingTimes(SQLiteAdapterBase.getInstance(MainActivity.this.getContext()), per.Ident, Zeitpunkt);

                Date newZeit;
                // Second pass for the friendly modes. Employer-friendly rounds up when the next
                // action is a begin (logged out or paused) and down while logged in;
                // employee-friendly rounds down only when logged out and up otherwise.
                switch (MainActivity.this.rights.Rundung) {
                    case ARBEITGEBERFREUNDLICH:
                        if (status == MitarbeiterStatus.Abgemeldet || status == MitarbeiterStatus.Pause) {
                            newZeit = TimePickerUtil.prepareTimeUp(Zeitpunkt, MainActivity.this.rights.Intervall);
                        } else {
                            newZeit = TimePickerUtil.prepareTimeDown(Zeitpunkt, MainActivity.this.rights.Intervall);
                        }
                        break;
                    case ARBEITNEHMERFREUNDLICH:
                        if (status == MitarbeiterStatus.Abgemeldet) {
                            newZeit = TimePickerUtil.prepareTimeDown(Zeitpunkt, MainActivity.this.rights.Intervall);
                        } else {
                            newZeit = TimePickerUtil.prepareTimeUp(Zeitpunkt, MainActivity.this.rights.Intervall);
                        }
                        break;
                    case MATHEMATISCH:
                    case AUFRUNDEN:
                    case ABRUNDEN:
                    default:
                        newZeit = Zeitpunkt;
                        break;
                }
                // Zeitpunkt1 and beginnZeit are final but mutable Dates; the picker and the click
                // handlers share these exact instances.
                final Date Zeitpunkt1 = newZeit;
                // Holds the Beginn stamp that the Beginn click objects receive; the picker writes
                // the picked time into it.
                final Date beginnZeit = new Date();

                final View noEdit = llCheckIn.findViewById(R.id.tvUhrzeit);
                final TimepickerButton edit = (TimepickerButton) llCheckIn.findViewById(R.id.bUhrzeit);
                final Button bBeginn = (Button) llCheckIn.findViewById(R.id.bBeginn);
                final Button bPause = (Button) llCheckIn.findViewById(R.id.bPause);
                final Button bEnde = (Button) llCheckIn.findViewById(R.id.bEnde);
                startRunnableOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A logged-out person may edit the time only with the
                        // ZeitpunktAnmeldenAenderbar right; any later booking needs
                        // ZeitpunktFolgebuchungAenderbar.
                        if (status == MitarbeiterStatus.Abgemeldet) {
                            if (MainActivity.this.rights.ZeitpunktAnmeldenAenderbar) {
                                noEdit.setVisibility(View.GONE);
                                edit.setVisibility(View.VISIBLE);
                            } else {
                                noEdit.setVisibility(View.VISIBLE);
                                edit.setVisibility(View.GONE);
                            }
                        } else {
                            if (MainActivity.this.rights.ZeitpunktFolgebuchungAenderbar) {
                                noEdit.setVisibility(View.GONE);
                                edit.setVisibility(View.VISIBLE);
                            } else {
                                noEdit.setVisibility(View.VISIBLE);
                                edit.setVisibility(View.GONE);
                            }
                        }

                        if (edit.getVisibility() == View.VISIBLE) {
                            edit.setIntervall(MainActivity.this.rights.Intervall);
                            // Opening the picker stops the inactivity reset; choosing a time
                            // restarts it.
                            edit.setOnOpenListener(new TimepickerButton.OnOpenListener() {
                                @Override
                                public void onOpen(TimepickerButton instance) {
                                    MainActivity.this.t.cancel();
                                }
                            });
                            edit.setOnChangeListener(new TimepickerButton.OnChangeListener() {
                                @Override
                                public void onChange(TimepickerButton instance, Time newTime) {
                                    // Hour and minute are written into the shared Dates in place,
                                    // so later Pause and Ende clicks, which call HandleRounding
                                    // with originalZeitPunkt, and the Beginn handler all use the
                                    // picked time.
                                    Zeitpunkt1.setHours(newTime.getHour());
                                    Zeitpunkt1.setMinutes(newTime.getMinutes());
                                    originalZeitPunkt.setTime(Zeitpunkt1.getTime());
                                    beginnZeit.setTime(Zeitpunkt1.getTime());
                                    MainActivity.this.startTimer();
                                }
                            });
                            edit.setTime(new Time(Zeitpunkt1.getHours(), Zeitpunkt1.getMinutes()));
                        }

                        // Already on the UI thread, so reset's posted runnable runs immediately
                        // and removes llCheckIn before it is added again; adding a view that still
                        // has a parent would throw.
                        reset();
                        tv.setVisibility(View.GONE);
                        showViews(false);

                        ll.addView(llCheckIn);
                        // The params are set here because llCheckIn was inflated without a parent.
                        llCheckIn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

                        // Locale.US keeps the displayed time in plain ASCII digits.
                        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss", Locale.US);

                        ((TextView) llCheckIn.findViewById(R.id.tvUhrzeit)).setText(formatter.format(Zeitpunkt1));

                        ((TextView) llCheckIn.findViewById(R.id.tvHallo)).setText("Hallo " + Name);

                        // The default-project info line is shown only in Standard capture mode,
                        // where setDefaultBaustelleInfo fills it.
                        llCheckIn.findViewById(R.id.tvBaustellenInfo).setVisibility(baustellenerfassungsmodus == BaustellenErfassung.Standard ? View.VISIBLE : View.GONE);

                        // Looked up through the activity, which works because llCheckIn is already
                        // attached to ll; bold type marks that a text is pending.
                        final Button bTextEingabe = (Button) findViewById(R.id.bTextEingabe);
                        bTextEingabe.setTypeface(null, Typeface.NORMAL);

                        if (CustomSettings.getShowTextEingabe(MainActivity.this.getContext())) {
                            bTextEingabe.setVisibility(View.VISIBLE);
                            bTextEingabe.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    final EditText input = new EditText(MainActivity.this.getContext());
                                    // The inactivity timer is stopped while the text dialog is
                                    // open; both dialog buttons restart it.
                                    MainActivity.this.t.cancel();
                                    input.setText(currentText);
                                    input.setSelection(input.getText().length());
                                    input.setMinLines(3);
                                    new AlertDialog.Builder(getContext())
                                        .setTitle("Text")
                                        .setView(input)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                String text = input.getText().toString();
                                                // An empty text clears the pending text. A non-empty
                                                // text leaves only Beginn visible, so the text is
                                                // booked with a new begin.
                                                if (TextUtils.isEmpty(text)) {
                                                    MainActivity.this.currentText = null;
                                                    bTextEingabe.setTypeface(null, Typeface.NORMAL);
                                                } else {
                                                    bTextEingabe.setTypeface(null, Typeface.BOLD);
                                                    MainActivity.this.currentText = text;
                                                }
                                                if (MainActivity.this.currentText != null) {
                                                    bBeginn.setVisibility(View.VISIBLE);
                                                    bPause.setVisibility(View.GONE);
                                                    bEnde.setVisibility(View.GONE);
                                                }
                                                startTimer();
                                            }
                                        })
                                        .setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                startTimer();
                                            }
                                        })
                                        .show();
                                }
                            });
                        } else {
                            bTextEingabe.setVisibility(View.GONE);
                        }

                        // Opens a launcher activity of another app when the person is authorised:
                        // the first package if installed, otherwise a second package that also
                        // receives the person's ident as "BenutzerIdent", otherwise a toast.
                        final Button enterpriseButton = (Button) findViewById(R.id.bEnterprise);
                        if (isEnterpriseAuthorized) {
                            enterpriseButton.setVisibility(View.VISIBLE);
                            enterpriseButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent mainIntent = new Intent("android.intent.action.MAIN");
                                    mainIntent.addCategory("android.intent.category.LAUNCHER");
                                    mainIntent.setPackage("de.erfasst.v3");
                                    PackageManager pm = MainActivity.this.getPackageManager();
                                    ResolveInfo rInfo = pm.resolveActivity(mainIntent, 0);
                                    if (rInfo != null) {
                                        Intent openKommiIntent = new Intent(mainIntent);
                                        openKommiIntent.setClassName(rInfo.activityInfo.applicationInfo.packageName, rInfo.activityInfo.name);
                                        openKommiIntent.setAction(Intent.ACTION_MAIN);
                                        openKommiIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                        MainActivity.this.startActivity(openKommiIntent);
                                    } else {
                                        Intent openPlayerIntent = new Intent("android.intent.action.MAIN");
                                        openPlayerIntent.addCategory("android.intent.category.LAUNCHER");
                                        openPlayerIntent.setPackage("com.eins.zwei.drei.erfasst");
                                        PackageManager playerPM = MainActivity.this.getPackageManager();
                                        ResolveInfo playerRInfo = playerPM.resolveActivity(openPlayerIntent, 0);
                                        if (playerRInfo != null) {
                                            Intent playerIntent = new Intent(openPlayerIntent);
                                            playerIntent.setClassName(playerRInfo.activityInfo.applicationInfo.packageName, playerRInfo.activityInfo.name);
                                            playerIntent.putExtra("BenutzerIdent", per.Ident);
                                            playerIntent.setAction(Intent.ACTION_MAIN);
                                            playerIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                            MainActivity.this.startActivity(playerIntent);
                                        } else {
                                            UiFunctions.Toast(MainActivity.this.getContext(), "Musterfirma-App nicht installiert");
                                        }
                                    }
                                }
                            });
                        } else {
                            enterpriseButton.setVisibility(View.GONE);
                        }

                        // 65280, 16776960 and 16711680 are 0x00FF00, 0xFFFF00 and 0xFF0000, the
                        // same add colours enableButton uses for Beginn, Pause and Ende.
                        bBeginn.getBackground().setColorFilter(new LightingColorFilter(0, 65280));
                        bPause.getBackground().setColorFilter(new LightingColorFilter(0, 16776960));
                        bEnde.getBackground().setColorFilter(new LightingColorFilter(0, 16711680));

                        ((ImageView) findViewById(R.id.ivStatus)).setImageResource(status.resource());

                        // Database lookups for the selection buttons run off the UI thread; their
                        // button updates are posted back.
                        startNewRunnable(new Runnable() {
                            @Override
                            public void run() {
                                boolean hasError = false;
                                // Outside Standard mode the project is resolved first and then
                                // activity, area and part for that project; Standard mode books on
                                // the default project.
                                if (baustellenerfassungsmodus != BaustellenErfassung.Standard) {
                                    try {
                                        if (!setBaustellenButton(per.Ident, baustellenerfassungsmodus == BaustellenErfassung.Alle, status, Zeitpunkt1)) {
                                            hasError = true;
                                        } else {
                                            // Assigned rather than OR-ed, which is fine because
                                            // this branch is reached only when the project step
                                            // succeeded.
                                            hasError = !setTaetigkeitenButton(per.Ident, currentBaustelle, status, Zeitpunkt1);
                                            if (CustomSettings.getShowBaubereiche(MainActivity.this.getContext()) && !setBaubereichButton(per.Ident, currentBaustelle, status, Zeitpunkt1)) {
                                                hasError = true;
                                            }
                                            if (CustomSettings.getShowBauteile(MainActivity.this.getContext()) && !setBauteilButton(per.Ident, currentBaustelle, status, Zeitpunkt1)) {
                                                hasError = true;
                                            }
                                        }
                                    } catch (Exception e) {
                                        UiFunctions.Toast(getContext(), e.getMessage());
                                        e.printStackTrace();
                                    }
                                } else {
                                    if (!setDefaultBaustelleInfo(per.Ident, Zeitpunkt1)) {
                                        hasError = true;
                                    }
                                }

                                // GPS gating: NoGps removes it; a mode requiring location without
                                // permission asks the person to grant it and resets the panel;
                                // GpsWhenAvailable without permission removes it; otherwise
                                // setGpsTracker applies it.
                                if (MainActivity.this.rights.GpsMode == GPSMode.NoGps) {
                                    resetGpsTracker();
                                } else if (isGPSRestricted(MainActivity.this.rights.GpsMode) && !helper.hasLocationPermission()) {
                                    UiFunctions.AlertDialog(MainActivity.this.getContext(), "Standorterlaubnis", "Es wird der Standort benötigt. Bitte erlauben Sie der Anwendung auf den Standort zuzugreifen!", "Abbrechen", "Einstellungen öffnen", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            reset();
                                        }
                                    }, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent();
                                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            Uri uri = Uri.fromParts("package", MainActivity.this.getPackageName(), null);
                                            intent.setData(uri);
                                            MainActivity.this.startActivity(intent);
                                            reset();
                                        }
                                    });
                                } else if (MainActivity.this.rights.GpsMode == GPSMode.GpsWhenAvailable && !helper.hasLocationPermission()) {
                                    resetGpsTracker();
                                } else {
                                    setGpsTracker(MainActivity.this.rights, bBeginn, bPause, bEnde);
                                }

                                // A missing project or activity aborts the check-in with a message
                                // and returns to the welcome view.
                                if (hasError) {
                                    UiFunctions.AlertDialog(getContext(), "Achtung", "Es ist ein Fehler aufgetreten.\r\n\r\nBitte Überprüfen Sie, ob allen auszuwählenden Baustellen Tätigkeiten zugewiesen sind und versuchen Sie es erneut.");
                                    MainActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialog[0].dismiss();
                                            reset();
                                        }
                                    });
                                } else {
                                    // Looks up the row running at today's date and Zeitpunkt1, so
                                    // the buttons show what is currently booked instead of the
                                    // last-used guesses.
                                    Personalzeit personalzeit = new Personalzeit();
                                    personalzeit.Datum = new Date();
                                    personalzeit.Beginn = Zeitpunkt1;

                                    Personalzeit currentPersonalzeit = PersonManager.getCurrentPersonalzeit(per.Ident, personalzeit.getFormattedDatum(), personalzeit.getFormattedBeginn(), SQLiteAdapterBase.getInstance(MainActivity.this.getContext()), MainActivity.this.getContext());

                                    if (currentPersonalzeit != null) {
                                        currentBaustelle = currentPersonalzeit.BaustelleIdent;
                                        currentProjectLocation = getBaustellenLocation(currentPersonalzeit.BaustelleIdent);
                                        currentTaetigkeit = currentPersonalzeit.TaetigkeitIdent;
                                        currentBauteil = currentPersonalzeit.BauteilIdent;

                                        // Names are read here off the UI thread and only the
                                        // setText calls are posted.
                                        final String tText = getTaetigkeitName(currentPersonalzeit.TaetigkeitIdent);
                                        final String bText = getBaustellenName(currentPersonalzeit.BaustelleIdent);
                                        final String bbText = CustomSettings.getShowBaubereiche(MainActivity.this.getContext()) ? getBaubereichName(currentPersonalzeit.BaubereichIdent) : null;
                                        final String btText = CustomSettings.getShowBauteile(MainActivity.this.getContext()) ? getBauteilName(currentPersonalzeit.BauteilIdent) : null;
                                        startRunnableOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    ((Button) findViewById(R.id.bTaetigkeit)).setText(tText);
                                                    ((Button) findViewById(R.id.bBaustelle)).setText(bText);
                                                    if (bbText != null) {
                                                        ((Button) findViewById(R.id.bBaubereiche)).setText(bbText);
                                                    }
                                                    if (btText != null) {
                                                        ((Button) findViewById(R.id.bBauteile)).setText(btText);
                                                    }
                                                } catch (Exception ignore) {

                                                }
                                            }
                                        });
                                    }

                                    startRunnableOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The weight is reset to 1 because this reused button
                                            // may still carry the weight 2 set for a paused person
                                            // on an earlier scan.
                                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bBeginn.getLayoutParams();
                                            params.weight = 1;
                                            bBeginn.setLayoutParams(params);

                                            // The Beginn time is computed once, while the buttons
                                            // are wired; a picker change made after this point
                                            // reaches it through beginnZeit. Pause and Ende call
                                            // HandleRounding again when clicked.
                                            final Date date = beginnZeit;
                                            // For modes other than the two friendly ones
                                            // HandleRounding returns Zeitpunkt1 unchanged.
                                            date.setTime(HandleRounding(originalZeitPunkt, Zeitpunkt1, rounding, roundingInterval, ButtonAction.BEGIN).getTime());

                                            // Standard and Vorgabe get Beginn, Pause and Ende with
                                            // their own handlers; every other mode uses
                                            // Beginn2Click or Beginn3Click and has no Pause
                                            // button.
                                            if ((per.ErfassungsModus == ErfassungsModus.Standard || per.ErfassungsModus == ErfassungsModus.Vorgabe)) {
                                                Beginn1Click beginnClick = new Beginn1Click(per, status, date, logger);
                                                originalBeginnClick = beginnClick;
                                                beginnClick.Register(bBeginn);

                                                originalPauseClick = new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        MainActivity.this.startNewRunnable(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // The tap check runs inside the runnable, so a
                                                                // rejected tap only costs the thread hand-off.
                                                                if (!chkPause.isValidTap()) return;

                                                                MainActivity.this.t.cancel();
                                                                setPause(per.Ident, HandleRounding(originalZeitPunkt, Zeitpunkt1, rounding, roundingInterval, ButtonAction.PAUSE), rounding, roundingInterval);
                                                                showConfirmation(MitarbeiterStatus.Pause, per.Ident, Name);
                                                            }
                                                        });
                                                    }
                                                };
                                                bPause.setOnClickListener(originalPauseClick);

                                                originalEndeClick = new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        MainActivity.this.startNewRunnable(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (!chkEnde.isValidTap()) return;

                                                                // The distance is checked before booking; a project
                                                                // without coordinates or radius yields null and no
                                                                // warning.
                                                                final Boolean inDistance = baustelleInDistance(currentBaustelle);
                                                                final Date endeDate = HandleRounding(originalZeitPunkt, Zeitpunkt1, rounding, roundingInterval, ButtonAction.END);

                                                                MainActivity.this.t.cancel();
                                                                // A paused Standard person ends through
                                                                // setStempeluhrInPauseEnde, which closes the paused
                                                                // row as it is instead of writing a new end time.
                                                                if (status == MitarbeiterStatus.Pause && per.ErfassungsModus == ErfassungsModus.Standard) {
                                                                    setStempeluhrInPauseEnde(per.Ident, endeDate);
                                                                } else {
                                                                    setEnde(per.Ident, endeDate, rounding, roundingInterval);
                                                                }

                                                                removePersonFromMitarbeiterList(per.Ident);
                                                                if (CustomSettings.getWarnDistanceEnde(getContext()) && inDistance != null && !inDistance) {
                                                                    UiFunctions.AlertDialog(MainActivity.this.getContext(), "Fehler", "Buchung erfolgte außerhalb der Baustelle.\r\nStunden konnten nicht korrekt erfasst werden.\r\nBitte beim Bauleiter melden!", "OK", new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                                            showConfirmation(MitarbeiterStatus.Abgemeldet, per.Ident, Name);
                                                                        }
                                                                    });
                                                                } else {
                                                                    showConfirmation(MitarbeiterStatus.Abgemeldet, per.Ident, Name);
                                                                }
                                                            }
                                                        });
                                                    }
                                                };
                                                bEnde.setOnClickListener(originalEndeClick);

                                                // Logged out shows only Beginn; logged in shows
                                                // Pause and Ende; paused shows Beginn at double
                                                // weight next to Ende.
                                                switch (status) {
                                                    case Abgemeldet:
                                                        bBeginn.setVisibility(View.VISIBLE);
                                                        bPause.setVisibility(View.GONE);
                                                        bEnde.setVisibility(View.GONE);
                                                        break;
                                                    case Angemeldet:
                                                        bBeginn.setVisibility(View.GONE);
                                                        bPause.setVisibility(View.VISIBLE);
                                                        bEnde.setVisibility(View.VISIBLE);
                                                        break;
                                                    case Pause:
                                                        bBeginn.setVisibility(View.VISIBLE);
                                                        bPause.setVisibility(View.GONE);
                                                        bEnde.setVisibility(View.VISIBLE);
                                                        params = (LinearLayout.LayoutParams) bBeginn.getLayoutParams();
                                                        params.weight = 2;
                                                        bBeginn.setLayoutParams(params);
                                                        break;
                                                }
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        dialog[0].dismiss();
                                                    }
                                                });
                                            } else {
                                                // Pause is never offered here. A logged-out person
                                                // gets the calendar-aware Beginn2Click; otherwise
                                                // Ende is shown and Beginn stays only for a paused
                                                // person with following rows.
                                                bPause.setVisibility(View.GONE);
                                                bBeginn.setVisibility(View.VISIBLE);
                                                if (status == MitarbeiterStatus.Abgemeldet) {
                                                    bEnde.setVisibility(View.GONE);
                                                    Beginn2Click beginnClick = new Beginn2Click(per, status, date, logger);
                                                    originalBeginnClick = beginnClick;
                                                    beginnClick.Register(bBeginn);
                                                } else {
                                                    bEnde.setVisibility(View.VISIBLE);
                                                    if (hasFollowingTimes && status == MitarbeiterStatus.Pause) {
                                                        bBeginn.setVisibility(View.VISIBLE);
                                                    } else {
                                                        bBeginn.setVisibility(View.GONE);
                                                    }

                                                    if (status == MitarbeiterStatus.Pause) {
                                                        params = (LinearLayout.LayoutParams) bBeginn.getLayoutParams();
                                                        params.weight = 2;
                                                        bBeginn.setLayoutParams(params);
                                                    }
                                                    Beginn3Click beginnClick = new Beginn3Click(per, status, date, logger);
                                                    originalBeginnClick = beginnClick;
                                                    beginnClick.Register(bBeginn);

                                                    // Unlike the Standard Ende handler, this one books
                                                    // directly on the thread that delivers the click.
                                                    originalEndeClick = new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            if (!chkEnde.isValidTap()) return;

                                                            final Boolean inDistance = baustelleInDistance(currentBaustelle);
                                                            setEnde(per.Ident, HandleRounding(originalZeitPunkt, Zeitpunkt1, rounding, roundingInterval, ButtonAction.END), rounding, roundingInterval);
                                                            removePersonFromMitarbeiterList(per.Ident);
                                                            if (CustomSettings.getWarnDistanceEnde(MainActivity.this.getContext()) && inDistance != null && !inDistance) {
                                                                UiFunctions.AlertDialog(MainActivity.this.getContext(), "Fehler", "Buchung erfolgte außerhalb der Baustelle.\r\nStunden konnten nicht korrekt erfasst werden.\r\nBitte beim Bauleiter melden!", "OK", new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                                        showConfirmation(MitarbeiterStatus.Abgemeldet, per.Ident, Name);
                                                                    }
                                                                });
                                                            } else {
                                                                showConfirmation(MitarbeiterStatus.Abgemeldet, per.Ident, Name);
                                                            }
                                                        }
                                                    };
                                                    bEnde.setOnClickListener(originalEndeClick);
                                                }
                                            }

                                            // Triggered after the original* listeners are set, so
                                            // the GPS check can re-enable the buttons with their
                                            // real actions.
                                            tracker.triggerOnLocationUpdate();

                                            // Opens the day overview with the person, the current
                                            // location and the scan logger; the result arrives
                                            // with requestDailyOverview.
                                            llCheckIn.findViewById(R.id.bCheckInOverview).setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    l.show();
                                                    Intent dailyOverviewIntent = new Intent(MainActivity.this, DailyOverview.class);
                                                    dailyOverviewIntent.putExtra("pID", per.Ident);
                                                    dailyOverviewIntent.putExtra("pName", Name);
                                                    dailyOverviewIntent.putExtra("location", tracker.getLocation(rights.GpsMode));
                                                    dailyOverviewIntent.putExtra("logger", logger);
                                                    MainActivity.this.t.cancel();
                                                    startActivityForResult(dailyOverviewIntent, requestDailyOverview);
                                                }
                                            });

                                            // The requests button is shown only with the Tickets
                                            // right; after it returns, onActivityResult refreshes
                                            // the tickets.
                                            Button antraegeButton = (Button) llCheckIn.findViewById(R.id.bAntraege);
                                            if (rights.Tickets) {
                                                antraegeButton.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        l.show();
                                                        Intent antraegeUebersichtIntent = new Intent(getContext(), AntragUebersicht.class);
                                                        antraegeUebersichtIntent.putExtra("personalIdent", per.Ident);
                                                        antraegeUebersichtIntent.putExtra("logger", logger);
                                                        MainActivity.this.t.cancel();
                                                        startActivityForResult(antraegeUebersichtIntent, requestAntraege);
                                                    }
                                                });
                                                antraegeButton.setVisibility(View.VISIBLE);
                                            } else {
                                                antraegeButton.setVisibility(View.GONE);
                                            }

                                            Button planungButton = (Button) llCheckIn.findViewById(R.id.bPlanung);
                                            if (rights.Planung) {
                                                planungButton.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        l.show();
                                                        Intent planningUebersichtIntent = new Intent(getContext(), PlanningOverviewActivity.class);
                                                        planningUebersichtIntent.putExtra("personalIdent", per.Ident);
                                                        MainActivity.this.t.cancel();
                                                        startActivityForResult(planningUebersichtIntent, requestPlanung);
                                                    }
                                                });
                                                planungButton.setVisibility(View.VISIBLE);
                                            } else {
                                                planungButton.setVisibility(View.GONE);
                                            }

                                            final Button azkButton = (Button) llCheckIn.findViewById(R.id.bAZKonto);
                                            // The account button needs account sync enabled,
                                            // either no working-time-calendar feature or the
                                            // matching right, and an account for this person.
                                            if (VersionControl.syncZeitkonto(MainActivity.this.getContext()) && (!VersionControl.arbeitszeitkalender(MainActivity.this.getContext()) || rights.Arbeitszeitkalender) && PersonManager.hasAZKonto(MainActivity.this.getContext(), per.Ident, MainActivity.this.rights.ArbeitszeitkalenderV4, VersionControl.currentAccountBalanceV4(MainActivity.this.getContext()))) {
                                                // V4 rights open CurrentAccountBalancesV4 or
                                                // WorkAccountBalancesV4 depending on
                                                // currentAccountBalanceV4; otherwise the older
                                                // Arbeitszeitkonto screen opens.
                                                final Class azk = MainActivity.this.rights.ArbeitszeitkalenderV4 ? (VersionControl.currentAccountBalanceV4(MainActivity.this.getContext()) ? CurrentAccountBalancesV4.class : WorkAccountBalancesV4.class) : Arbeitszeitkonto.class;

                                                azkButton.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        Intent azkIntent = new Intent(getContext(), azk);
                                                        azkIntent.putExtra("personalIdent", per.Ident);
                                                        azkIntent.putExtra("personalName", Name);
                                                        azkIntent.putExtra("logger", logger);
                                                        MainActivity.this.t.cancel();
                                                        startActivityForResult(azkIntent, requestAZKonto);
                                                    }
                                                });
                                                azkButton.setVisibility(View.VISIBLE);
                                            } else {
                                                azkButton.setVisibility(View.GONE);
                                            }

                                            // The inactivity countdown starts once all buttons are
                                            // wired.
                                            startTimer();

                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    dialog[0].dismiss();
                                                }
                                            });

                                            if (helper.hasLocationPermissionOrRequestIt()) {
                                                tracker.triggerOnLocationUpdate();
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Checks if the timepoint and the two times of a personalzeit intersect.
     * @param t the period of the Personalzeit
     * @param zeitpunkt The current date time
     * @return True if the period intersects with the time point, false otherwise
     */
    private boolean zeitpunktInBlock(Personalzeit t, Date zeitpunkt) {
        // Compares on hour and minute only; the seconds of zeitpunkt and the dates of all three
        // values are ignored.
        Time b = new Time(t.Beginn);
        Time e = new Time(t.Ende);
        Timespan timespan = new Timespan(b, e);
        Time end = new Time(zeitpunkt.getHours(), zeitpunkt.getMinutes());
        return timespan.intersects(end);
    }

    /**
     * Returns the blocks for the current timeregistration
     * @param bl The blocks of the hourmodel
     * @param personalIdent The ident of the person
     * @param zeitpunkt The currently set time
     * @param equalDistribution Passed on to the AllocatedTimeHelper
     * @return The blocks to be used for the currently started timeregistration
     */
    private AZKalender.Block[] getRelevantBloecke(AZKalender.Block[] bl, String personalIdent, Date zeitpunkt, boolean equalDistribution) {
        // Sets the seconds to 0 on the caller's Date itself, not on a copy.
        zeitpunkt.setSeconds(0);
        //Only blocks that have not ended yet at the given time are kept; the first kept block starts at that time
        List<AZKalender.Block> blocks = new ArrayList<>();
        Date beginDate = (Date) zeitpunkt.clone();
        Date endDate = (Date) zeitpunkt.clone();
        // Copied before the loop, because the loop overwrites Beginn of the first kept block,
        // while AllocatedTimeHelper must see the unmodified plan.
        AZKalender.Block[] origBloecke = CopyBloecke(bl);

        for (AZKalender.Block block : bl) {
            beginDate.setHours(block.Beginn.getHour());
            beginDate.setMinutes(block.Beginn.getMinutes());
            endDate.setHours(block.Ende.getHour());
            endDate.setMinutes(block.Ende.getMinutes());

            // Keeps blocks that have not started or are still running at zeitpunkt, and the first
            // kept block begins at zeitpunkt. Example with blocks 07:00-12:00 and 12:30-16:00: at
            // 10:15 both are kept and the first starts 10:15; at 12:10 the first is dropped and
            // the second starts 12:10.
            if (zeitpunkt.compareTo(beginDate) <= 0 || (zeitpunkt.compareTo(beginDate) > 0 && zeitpunkt.compareTo(endDate) < 0)) {
                if (blocks.size() == 0) {
                    block.Beginn = new Time(zeitpunkt);
                }
                blocks.add(block);
            } else if (block.Folgetag && VersionControl.isCorrectVersion(CustomSettings.getWebserviceVersion(getContext()), new int[]{3, 0, 8})) { //Folgetage can change over 24 o'clock (e.g. Day 1 9:00pm - Day 2 5:00am)
                if (blocks.size() == 0) {
                    block.Beginn = new Time(zeitpunkt);
                }
                blocks.add(block);
            }
        }

        AZKalender.Block[] bloecke = blocks.toArray(new AZKalender.Block[blocks.size()]);
        //Get already existing times and allocate them onto the blocks
        AllocatedTimeHelper helper = new AllocatedTimeHelper(equalDistribution, origBloecke);
        // Times already booked today are passed with the kept blocks so the helper can allocate
        // around them.
        return helper.Process(GetExistingTimes(personalIdent), bloecke);
    }

    /**
     * Clones each of the blocks
     * @param arr The blocks to be cloned
     * @return The cloned blocks
     */
    public AZKalender.Block[] CopyBloecke(AZKalender.Block[] arr) {
        // Element-wise clone; whether Block.clone copies its Time fields deeply depends on Block.
        AZKalender.Block[] retVal = new AZKalender.Block[arr.length];

        for (int i = 0; i < arr.length; ++i) {
            retVal[i] = arr[i].clone();
        }

        return retVal;
    }

    /**
     * Returns the already set times for the blocks query
     * @param personalIdent The ident of the person
     * @return The already set times for the blocks query
     */
    private AZKalender.Block[] GetExistingTimes(String personalIdent) {
        // Each daily-overview row becomes a Block carrying only its Beginn and Ende.
        Arbeitszeit[] data = SQLiteAdapter.getDailyOverview(SQLiteAdapterBase.getInstance(getContext()), personalIdent, getContext());
        AZKalender.Block[] alreadySetBlocks = new AZKalender.Block[data.length];

        for (int i = 0; i < data.length; ++i) {
            alreadySetBlocks[i] = new AZKalender.Block();
            alreadySetBlocks[i].Beginn = data[i].getBeginnTime();
            alreadySetBlocks[i].Ende = data[i].getEndeTime();
        }

        return alreadySetBlocks;
    }

    /**
     * Sets the default Baustelleninfo, if the user is not allocated to any project.
     * @param personalIdent The ident of the person
     * @param zeitpunkt The Datetime for which ProjectDay should be selected
     * @return true if setting was successful, false if one of the buttons could not be set.
     */
    private boolean setDefaultBaustelleInfo(final String personalIdent, final Date zeitpunkt) {
        // Used when the person has no projects: the project button is hidden and the default
        // project from the settings is booked instead.
        startRunnableOnUiThread(new Runnable() {
            @Override
            public void run() {
                llCheckIn.findViewById(R.id.bBaustelle).setVisibility(View.GONE);
            }
        });
        final TextView info = (TextView) llCheckIn.findViewById(R.id.tvBaustellenInfo);

        String defaultBaustelle = CustomSettings.getDefaultBaustelle(getContext());
        currentBaustelle = defaultBaustelle;

        currentProjectLocation = getBaustellenLocation(defaultBaustelle);

        // A null status makes the last-used lookups consider only activities, areas and parts
        // still assigned to the project.
        boolean success = setTaetigkeitenButton(personalIdent, currentBaustelle, null, zeitpunkt);
        //noinspection RedundantIfStatement
        if (!success) {
            return false;
        }

        if (CustomSettings.getShowBaubereiche(getContext())) {
            success = setBaubereichButton(personalIdent, currentBaustelle, null, zeitpunkt);
            if (!success) {
                return false;
            }
        }
        if (CustomSettings.getShowBauteile(getContext())) {
            success = setBauteilButton(personalIdent, currentBaustelle, null, zeitpunkt);
            if (!success) {
                return false;
            }
        }

        SQLiteDatabase db = SQLiteAdapterBase.getInstance(getContext()).getReadableDatabase();
        // With IDs enabled SQLite concatenates "[ID] Name", so ID 42 and name "Halle" display as
        // "[42] Halle".
        String query = "SELECT (";
        if (CustomSettings.getShowId(getContext())) {
            query += "'[' || ID || ']' || ' ' || ";
        }
        query += "Name) AS Name" +
                " FROM ST_Baustellen where Ident = ?";

        Cursor cursor = db.rawQuery(query, new String[]{defaultBaustelle});
        String out;
        if (cursor.moveToFirst()) {
            out = "Achtung, Sie sind keinen Projekten zugewiesen, Ihre Zeiten werden auf folgendes Projekt gebucht:\r\n" + cursor.getString(0);
        } else {
            out = "Fehler";
        }

        cursor.close();

        final String infoText = out;
        startRunnableOnUiThread(new Runnable() {
            @Override
            public void run() {
                info.setText(infoText);
            }
        });
        // Returns true even when the project row was missing; in that case the info text shows
        // "Fehler".
        return true;
    }

    /**
     * Sets the project menu button based on the selected project.
     * @param personalIdent The ident of the person
     * @param allLed Whether all projects may be selected
     * @param helper The status of the person
     * @param zeitpunkt The timepoint for the timerecording
     * @return true, if project field was set, false otherwise.
     */
    private boolean setBaustellenButton(final String personalIdent, final Boolean allLed, final MitarbeiterStatus helper, final Date zeitpunkt) {
        //First we get the last selected project of the user.
        String prevProject = getLastBaustelle(personalIdent, helper, zeitpunkt);

        SQLiteDatabase db = SQLiteAdapterBase.getInstance(getContext()).getReadableDatabase();
        currentProjectLocation = getBaustellenLocation(personalIdent);

        // For a given date, a UNION adds the projects the person is planned on that day, with
        // Status 0; its two parameters are the date and the person.
        String planningUnion = "";
        String[] planningParams = new String[0];

        if (zeitpunkt != null) {
            String datum = SQLiteAdapterBase.getDateFormatterISO().format(zeitpunkt);
            planningParams = new String[]{datum, personalIdent};
            planningUnion = "UNION SELECT (";

            if(CustomSettings.getShowId(getContext())){
                planningUnion += "'[' || b.ID || ']' || ' ' || ";
            }
            planningUnion += "b.Name) as Name, b.Ident as Ident" +
                    " FROM ST_Baustellen AS b INNER JOIN PL_Personalplanung AS pp ON pp.BaustelleIdent = b.Ident AND pp.Datum = ?" +
                    " WHERE b.Status = 0" +
                    " AND pp.PersonalIdent = ? ";
        }

        String query = "SELECT (";
        String[] queryParams = {personalIdent};
        // allLed with a previous project selects that project; without one it selects the first
        // Status-0 project by name, or a planned project if that sorts first.
        if (allLed) {
            if (prevProject != null) {
                if (CustomSettings.getShowId(getContext())) {
                    query += "'[' || ID || ']' || ' ' || ";
                }
                query += "Name) AS Name, Ident from ST_Baustellen where Ident = ?";
                queryParams = new String[]{prevProject};
            } else {
                if (CustomSettings.getShowId(getContext())) {
                    query += "'[' || b.ID || ']' || ' ' || ";
                }
                query += "b.Name) AS Name, b.Ident AS Ident" +
                        " FROM ST_Baustellen as b " +
                        "WHERE b.Status = 0 " + planningUnion + " ORDER BY Name LIMIT 1";
                // When no date was given there are no planning parameters and null is passed as
                // the argument array.
                queryParams = planningParams.length > 0 ? planningParams : null;
            }
        } else {
            // Own projects only: without a previous project, the first Status-0 project assigned
            // directly or through a team that has activities, or any project if a special activity
            // exists. Parameters run person, person, then date and person for the planning UNION.
            if (prevProject != null) {
                if (CustomSettings.getShowId(getContext())) {
                    query += "'[' || ID || ']' || ' ' || ";
                }
                query += "Name) AS Name, Ident from ST_Baustellen where Ident = ?";
                queryParams = new String[]{prevProject};
            } else {
                query = "SELECT DISTINCT (";
                if (CustomSettings.getShowId(getContext())) {
                    query += "'[' || b.ID || ']' || ' ' || ";
                }
                query += "b.Name) AS Name, b.Ident AS Ident" +
                        " FROM ST_Baustellen as b " +
                        "LEFT JOIN ST_BaustellenPersonal as bp on bp.BaustelleIdent = b.Ident " +
                        "LEFT JOIN ST_BaustellenTeams as bt on bt.BaustelleIdent = b.Ident " +
                        "where b.Status = 0 AND (bp.PersonalIdent = ? OR bt.TeamIdent in (select TeamIdent from ST_TeamPersonal where PersonalIdent = ?)) AND " +
                        "(b.Ident in (Select BaustelleIdent from ST_BaustellenTaetigkeiten) OR EXISTS(SELECT 1 FROM ST_Taetigkeiten where Sondertaetigkeit = 1)) " +
                        planningUnion + " " +
                        "ORDER BY Name COLLATE NOCASE LIMIT 1";
                queryParams = new String[2 + planningParams.length];
                queryParams[0] = personalIdent;
                queryParams[1] = personalIdent;
                System.arraycopy(planningParams, 0, queryParams, 2, planningParams.length);
            }
        }

        Cursor cursor = db.rawQuery(query, queryParams);

        boolean success = false;
        String project = null;
        String projectName = null;

        if (cursor.moveToFirst()) {
            project = cursor.getString(1);
            projectName = cursor.getString(0);
        }

        cursor.close();

        // No match in the tables: fall back to today's planning list sorted by display name and
        // take the first entry dated today.
        if (project == null) {
            List<PlanningDayEntryItem> projects = planningsv3.getTodaysProjectList(personalIdent);
            Collections.sort(projects, new Comparator<PlanningDayEntryItem>() {
                @Override
                public int compare(PlanningDayEntryItem o1, PlanningDayEntryItem o2) {

                    String projectId1 = "";
                    String projectId2 = "";

                    // Uses the same "[ID] " prefix as the SQL queries, so sort order matches the
                    // displayed names.
                    if (CustomSettings.getShowId(getContext()) && o1.ProjectId != null && !o1.ProjectId.equals("")) {
                        projectId1 = "[" + o1.ProjectId + "] ";
                    }
                    if (CustomSettings.getShowId(getContext()) && o2.ProjectId != null && !o2.ProjectId.equals("")) {
                        projectId2 = "[" + o2.ProjectId + "] ";
                    }

                    return ((projectId1 + o1.ProjectName).compareTo(projectId2 + o2.ProjectName));
                }
            });

            for (PlanningDayEntryItem h : projects) {
                if (DateUtil.isSameDay(h.Datum.getTime(), new Date())) {
                    project = h.ProjectIdent;
                    projectName = "";
                    if (CustomSettings.getShowId(getContext()) && h.ProjectId != null && !h.ProjectId.equals("")) {
                        projectName += "[" + h.ProjectId + "] ";
                    }
                    projectName += h.ProjectName;
                    break;
                }
            }
        }

        // On success the button opens the picker in Mode 1 with the date, person, current project
        // and stamp time; the result comes back as requestBaustelle.
        if (project != null) {
            success = true;

            final Button bBaustelle = (Button) llCheckIn.findViewById(R.id.bBaustelle);
            currentBaustelle = project;
            currentProjectLocation = getBaustellenLocation(project);

            final Boolean finalAllLed = allLed;
            final Date finalZeitpunkt = zeitpunkt;
            bBaustelle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent myIntent = new Intent(MainActivity.this, SelectBaustelleTaetigkeit.class);
                    myIntent.putExtra("Datum", SQLiteAdapterBase.getDateFormatterISO().format(finalZeitpunkt));
                    myIntent.putExtra("pID", personalIdent);
                    myIntent.putExtra("Mode", 1);
                    myIntent.putExtra("alleBaustellen", finalAllLed);
                    myIntent.putExtra("btID", currentBaustelle);
                    myIntent.putExtra("ZeitpunktTime", finalZeitpunkt.getTime());
                    l.show();
                    t.cancel();
                    MainActivity.this.startActivityForResult(myIntent, requestBaustelle);
                }
            });
            final String bText = projectName;
            startRunnableOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bBaustelle.setVisibility(View.VISIBLE);
                    bBaustelle.setText(bText);
                }
            });

            // Recomputed from the resolved project; the GPS listener checks Pause and Ende against
            // it.
            lastProjectLocation = getBaustellenLocation(currentBaustelle);
        } else {
            lastProjectLocation = null;
        }

        return success;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the baseline selection is saved; the current* selection and the pending text are
        // not.
        super.onSaveInstanceState(outState);
        outState.putString("taetigkeit", currentActualTaetigkeit);
        outState.putString("baustelle", currentActualBaustelle);
        outState.putString("baubereich", currentActualBaubereich);
        outState.putString("bauteil", currentActualBauteil);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        currentActualTaetigkeit = inState.getString("taetigkeit");
        currentActualBaustelle = inState.getString("baustelle");
        currentActualBaubereich = inState.getString("baubereich");
        currentActualBauteil = inState.getString("bauteil");
    }

    /**
     * This Method gets the last selected project for the given person from the time entries in EZ_Personalzeiten.
     * @param personalIdent The ident of the person
     * @param zeitpunkt The reference time, the current date if null
     * @return The ident of the last project, or null if none was found
     */
    private String getLastBaustelle(String personalIdent, MitarbeiterStatus helper, Date zeitpunkt) {
        // The setting short-circuits the history search and uses PersonManager's stored last
        // project.
        if (CustomSettings.getAlwaysShowLastProject(getContext())) {
            return PersonManager.getLastProjectIdent(getContext(), personalIdent);
        }

        Date refDate = null;

        // use the given time if there is one, otherwise the current Date
        if (zeitpunkt != null) {
            refDate = (Date) zeitpunkt.clone();
        } else {
            refDate = new Date();
        }

        SQLiteDatabase db = SQLiteAdapterBase.getInstance(getContext()).getReadableDatabase();

        //Projects the person is planned for on that date
        String query = "UNION SELECT * FROM (SELECT b.Ident as BaustelleIdent FROM ST_Baustellen AS b INNER JOIN PL_Personalplanung AS pp ON pp.BaustelleIdent = b.Ident AND pp.Datum = ?" +
                " WHERE b.Status = 0" +
                " AND pp.PersonalIdent = ?)";

        List<String> planningProjects = getPlanningProjects(personalIdent);
        // Argument order must match the '?' order: person for the time rows, direct assignment and
        // team assignment, then date and person for the planning UNION, one ident per planned
        // project, and the cutoff last. With two planned projects that is 8 arguments.
        List<String> args = new ArrayList<>();
        args.add(personalIdent);
        args.add(personalIdent);
        args.add(personalIdent);
        args.add(SQLiteAdapterBase.getDateFormatter().format(refDate));
        args.add(personalIdent);
        args.addAll(planningProjects);
        args.add(SQLiteAdapterBase.getSQLDateTimeFormatter().format(refDate));

        // Newest non-deleted row at or before the cutoff whose project is still assigned or
        // planned, joined to keep only Status-0 projects; strftime('%s') compares both sides as
        // epoch seconds.
        Cursor cursor = db.rawQuery("SELECT * FROM (SELECT BaustelleIdent FROM EZ_Personalzeiten WHERE PersonalIdent = ? " +
                "AND " +
                "( BaustelleIdent IN (SELECT * FROM (SELECT BaustelleIdent FROM ST_BaustellenPersonal WHERE PersonalIdent = ?) " +
                "UNION " +
                "SELECT * FROM (SELECT BaustelleIdent FROM ST_BaustellenTeams WHERE TeamIdent IN (SELECT TeamIdent FROM ST_TeamPersonal WHERE PersonalIdent = ?)) " + query + getUnionPlanningProjectString(planningProjects) + "))" +
                " AND Geloescht = 0 AND strftime('%s', Datum || ' ' || Beginn) <= strftime('%s', ?) ORDER BY Datum DESC, Beginn DESC,  Ende DESC) AS data INNER JOIN ST_Baustellen AS bs ON data.BaustelleIdent = bs.Ident " +
                "WHERE bs.Status = 0 " +
                "LIMIT 1", args.toArray(new String[args.size()]));

        if (cursor.moveToFirst()) {
            String projectIdent = cursor.getString(0);
            cursor.close();
            return projectIdent;
        } else {
            cursor.close();

            // When everyone may book on all projects, the newest row on any Status-0 project is
            // accepted as well.
            if (CustomSettings.getMitarbeiterOhneBaustelle(getContext()) == BaustellenErfassung.Alle) {
                cursor = db.rawQuery("SELECT ez.BaustelleIdent" +
                        " FROM EZ_Personalzeiten as ez" +
                        " INNER JOIN ST_Baustellen AS b ON b.Ident = ez.BaustelleIdent AND b.Status = 0" +
                        " WHERE ez.Geloescht = 0 AND ez.PersonalIdent = ? AND strftime('%s', ez.Datum || ' ' || ez.Beginn) <= strftime('%s', ?)" +
                        " ORDER BY ez.Datum DESC, ez.Beginn DESC, ez.Ende DESC" +
                        " LIMIT 1", new String[]{personalIdent, SQLiteAdapterBase.getSQLDateTimeFormatter().format(refDate)});

                if (cursor.moveToFirst()) {
                    String projectIdent = cursor.getString(0);
                    cursor.close();
                    return projectIdent;
                }
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Get all projects where this person is planned for today
     * @param personalIdent The personal ident of the person
     * @return Returns the project list
     */
    private List<String> getPlanningProjects(String personalIdent) {
        // Collects the distinct project idents of today's planning entries; entries dated another
        // day are skipped.
        List<PlanningDayEntryItem> now = planningsv3.getTodaysPlanningsByPersonIdent(personalIdent);
        List<String> l = new ArrayList<>();

        for (PlanningDayEntryItem k : now) {
            if (DateUtil.isSameDay(k.Datum.getTime(), new Date())) {
                if (l.indexOf(k.ProjectIdent) == -1) {
                    l.add(k.ProjectIdent);
                }
            }
        }

        return l;
    }

    /**
     * Create the sql union query for todays planning projects
     * @param personalIdent The personal ident of the person
     *
     * @return The union part of the sql statement.
     */
    private String getUnionPlanningProjectString(String personalIdent) {
        List<String> projectIdents = getPlanningProjects(personalIdent);

        return getUnionPlanningProjectString(projectIdents);
    }

    /**
     * One " UNION SELECT ? " per ident, so two planned projects add two placeholders, bound from
     * args in the same order.
     */
    private String getUnionPlanningProjectString(List<String> projectIdents) {
        String s = "";
        for (int i = 0; i < projectIdents.size(); ++i) {
            s += " UNION SELECT ? ";
        }

        return s;
    }

    /**
     * Returns the name of the Baubereich for an ident
     * @param baubereichIdent The ident of the Baubereich
     * @return The name, or a prompt text if none was found
     */
    private String getBaubereichName(String baubereichIdent) {
        // The ID prefix follows the show-ID setting; a missing row yields the prompt text that
        // asks the user to choose.
        SQLiteDatabase db = SQLiteAdapterBase.getInstance(getContext()).getReadableDatabase();
        String query = "SELECT (";
        if (CustomSettings.getShowId(getContext())) {
            query += "'[' || ID || ']' || ' ' || ";
        }
        query += "Name) AS Name" +
                " FROM ST_Baubereiche WHERE Ident = ?";
        Cursor cursor = db.rawQuery(query, new String[]{baubereichIdent});
        if (cursor.moveToFirst()) {
            String baubereichName = cursor.getString(0);
            cursor.close();
            return baubereichName;
        } else {
            cursor.close();
        }
        return "Baubereich wählen";
    }

    /**
     * Returns the name of the Bauteil for an ident
     * @param bauteilIdent The ident of the Bauteil
     * @return The name, or a prompt text if none was found
     */
    private String getBauteilName(String bauteilIdent) {
        SQLiteDatabase db = SQLiteAdapterBase.getInstance(getContext()).getReadableDatabase();
        String query = "SELECT (";
        if (CustomSettings.getShowId(getContext())) {
            query += "'[' || ID || ']' || ' ' || ";
        }
        query += "Name) AS Name" +
                " FROM ST_Bauteile WHERE Ident = ?";
        Cursor cursor = db.rawQuery(query, new String[]{bauteilIdent});
        if (cursor.moveToFirst()) {
            String bauteilName = cursor.getString(0);
            cursor.close();
            return bauteilName;
        } else {
            cursor.close();
        }
        return "Bauteil wählen";
    }

    private String getTaetigkeitName(String selectedT) {
        String neededFields = "Name";
        // Name
        if (CustomSettings.getShowId((getContext()))) {
            //ID und Name
            neededFields = "'[' || ID || ']' || ' ' || Name";
        }
        // Only activities with Zeiterfassung = 1 are found, so an activity not enabled for time
        // recording shows the prompt text.
        String query = "SELECT (" + neededFields + ") AS Name FROM ST_Taetigkeiten where Ident = ? AND Zeiterfassung = 1 ";

        Cursor cursor = SQLiteAdapterBase.getInstance(getContext()).getReadableDatabase().rawQuery(query, new String[]{selectedT});

        if (cursor.moveToFirst()) {
            String tname = cursor.getString(0);
            cursor.close();
            return tname;
        }
        cursor.close();
        return "Tätigkeit wählen";
    }

    private Taetigkeit getTaetigkeit(String selectedT) {
        String neededFields = "Name";
        // Name
        if (CustomSettings.getShowId((getContext()))) {
            //ID und Name
            neededFields = "'[' || ID || ']' || ' ' || Name";
        }
        // Same filter as getTaetigkeitName, additionally reading the special and exceptional flags
        // as non-zero integers.
        String query = "SELECT (" + neededFields + ") AS Name, Sondertaetigkeit AS Special, Ausnahmetaetigkeit AS Extraordinary FROM ST_Taetigkeiten where Ident = ? AND Zeiterfassung = 1 ";

        Cursor cursor = SQLiteAdapterBase.getInstance(getContext()).getReadableDatabase().rawQuery(query, new String[]{selectedT});

        if (cursor.moveToFirst()) {
            String tname = cursor.getString(0);
            Boolean isSpecial = cursor.getInt(1) != 0;
            Boolean isExtraordinary = cursor.getInt(2) != 0;
            Taetigkeit taetigkeit = new Taetigkeit(tname, selectedT, isSpecial, isExtraordinary);
            cursor.close();
            return taetigkeit;
        }
        cursor.close();
        return null;
    }

    private String getBaustellenName(String selectedPB) {
        String neededFields = "Name";
        // Name
        if (CustomSettings.getShowId((getContext()))) {
            //ID und Name
            neededFields = "'[' || ID || ']' || ' ' || Name";
        }
        String query = "SELECT (" + neededFields + ") AS Name FROM ST_Baustellen where Ident = ?";

        Cursor cursor = SQLiteAdapterBase.getInstance(getContext()).getReadableDatabase().rawQuery(query, new String[]{selectedPB});
        if (cursor.moveToFirst()) {
            String bsname = cursor.getString(0);
            cursor.close();
            return bsname;
        }
        cursor.close();
        return "Baustelle wählen";
    }

    /**
     * Last-used area for this project, otherwise the first assigned area by Ident. Returns true in
     * both cases; with no area the button is hidden and currentBaubereich is cleared inside the
     * posted runnable.
     */
    private boolean setBaubereichButton(String pID, String bID, MitarbeiterStatus pStatus, Date dZeit) {
        String baubereichIdent = getLastBaubereich(bID, pID, pStatus, dZeit);
        SQLiteDatabase dbReadable = SQLiteAdapterBase.getInstance(getContext()).getReadableDatabase();
        Cursor bbCursor;
        if(baubereichIdent != null) {
            // Baubereich finden über Ident
            String neededFields = "Name";
            // Name
            if (CustomSettings.getShowId((getContext()))) {
                //ID und Name
                neededFields = "'[' || ID || ']' || ' ' || Name";
            }

            bbCursor = dbReadable.rawQuery("SELECT (" + neededFields + ") as Name, Ident FROM ST_Baubereiche WHERE Ident = ?", new String[]{baubereichIdent});

        }
        else {
            // Fallback: Baubereich irgendein von der Baustelle
            // Hole alle Baubereiche der Auswahl
            String neededFields = "bb.Name";
            // Name
            if (CustomSettings.getShowId((getContext()))) {
                //ID und Name
                neededFields = "'[' || bb.ID || ']' || ' ' || bb.Name";
            }
            bbCursor = dbReadable.rawQuery("SELECT (" + neededFields + ") as Name, bb.Ident AS Ident FROM ST_BaustellenBaubereiche AS bsbb LEFT JOIN ST_Baubereiche AS bb ON bsbb.BaubereichIdent = bb.Ident WHERE bsbb.BaustelleIdent = ? ORDER BY bb.Ident LIMIT 1", new String[]{bID});
        }
        // Button fetchen für Listener und Text
        Button bBaubereich = llCheckIn.findViewById(R.id.bBaubereiche);
        // Baubereiche gefunden
        if (bbCursor.moveToFirst()) {
            String bText = bbCursor.getString(0);
            bBaubereich.setOnClickListener(new View.OnClickListener() {
                // Oeffnen der Auswahl
                public void onClick(View view) {
                    Intent intent = new Intent(MainActivity.this, SelectBaustelleTaetigkeit.class);
                    // The extra named "pID" carries the project ident here, and Mode 4 selects the
                    // area list in the picker.
                    intent.putExtra("pID", bID);
                    intent.putExtra("Mode", 4);
                    intent.putExtra("btID", currentBaubereich);
                    l.show();
                    t.cancel();
                    startActivityForResult(intent, requestBaubereich);
                }
            });
            currentBaubereich = bbCursor.getString(1);
            bbCursor.close();
            // Änderung auf dem Button vor zeichnen
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    bBaubereich.setText(bText);
                    bBaubereich.setVisibility(View.VISIBLE);
                }
            };
            startRunnableOnUiThread(runnable);
        } else {
            bbCursor.close();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    bBaubereich.setVisibility(View.GONE);
                    currentBaubereich = null;
                }
            };
            startRunnableOnUiThread(runnable);
        }
        return true;
    }

    /**
     * Rows count when they are on the same day with Beginn at or before the time, or on an earlier
     * day, newest first by date and then creation time. At 10:00, a row from 09:30 today
     * qualifies, one from 11:00 today does not, and any earlier day does.
     */
    private String getLastBaubereich(String bID, String pID, MitarbeiterStatus pStatus, Date dZeit) {
        SQLiteDatabase dbReadable = SQLiteAdapterBase.getInstance(getContext()).getReadableDatabase();
        Cursor bbCursor;
        if(dZeit == null)
            dZeit = new Date();
        else
            dZeit = (Date)dZeit.clone();
        // A logged-in person gets the last area used on this project; otherwise only areas still
        // assigned to the project are considered.
        if(pStatus != null && pStatus == MitarbeiterStatus.Angemeldet) {
            bbCursor = dbReadable.rawQuery("SELECT BaubereichIdent FROM EZ_Personalzeiten WHERE BaustelleIdent = ? AND PersonalIdent = ? AND Geloescht = 0 AND ((Datum = ? AND Beginn <= ?) OR Datum < ?) ORDER BY Datum DESC, ErZeitpunkt DESC",
                    new String[]{bID, pID, SQLiteAdapterBase.getDateFormatter().format(dZeit), SQLiteAdapterBase.getTimeFormatter().format(dZeit), SQLiteAdapterBase.getDateFormatter().format(dZeit)});
        }
        else {
            // Hole den letzten Baubereich mit zugehörigkeit der Baustelle
            bbCursor = dbReadable.rawQuery("SELECT BaubereichIdent FROM EZ_Personalzeiten WHERE BaustelleIdent = ? AND (BaubereichIdent in (SELECT BaubereichIdent FROM ST_BaustellenBaubereiche WHERE BaustelleIdent = ?)) AND PersonalIdent = ? AND Geloescht = 0 AND ((Datum = ? AND Beginn <= ?) OR Datum < ?) ORDER BY Datum DESC, ErZeitpunkt DESC",
                    new String[]{bID, bID, pID, SQLiteAdapterBase.getDateFormatter().format(dZeit), SQLiteAdapterBase.getTimeFormatter().format(dZeit), SQLiteAdapterBase.getDateFormatter().format(dZeit)});
        }
        // Top weil sortiert nach Erstellzeitpunkt
        if (bbCursor.moveToFirst()) {
            // last used
            String baubereichIdent = bbCursor.getString(0);
            bbCursor.close();
            return baubereichIdent;
        } else
            bbCursor.close();
        return null;
    }

    /**
     * Same pattern as setBaubereichButton, with the fallback part ordered by name and
     * currentBauteil cleared right away rather than on the UI thread.
     */
    private boolean setBauteilButton(String pID, String bID, MitarbeiterStatus pStatus, Date dZeit) {
        String bauteilIdent = getLastBauteil(bID, pID, pStatus, dZeit);
        SQLiteDatabase dbReadable = SQLiteAdapterBase.getInstance(getContext()).getReadableDatabase();
        Cursor bbCursor;
        if(bauteilIdent != null) {
            // Bauteile finden
            String neededFields = "Name";
            // Name
            if (CustomSettings.getShowId((getContext()))) {
                //ID und Name
                neededFields = "'[' || ID || ']' || ' ' || Name";
            }
            bbCursor = dbReadable.rawQuery("SELECT (" + neededFields+ ") as Name, Ident FROM ST_Bauteile WHERE Ident = ?", new String[]{bauteilIdent});

        }
        else {
            // Fallback: Bauteil irgendeines von der Baustelle
            // Hole alle Bauteil der Auswahl
            String neededFields = "bt.Name";
            // Name
            if (CustomSettings.getShowId((getContext()))) {
                //ID und Name
                neededFields = "'[' || bt.ID || ']' || ' ' || bt.Name";
            }
            // The picker opens in Mode 3 with the project ident as "pID".
            bbCursor = dbReadable.rawQuery("SELECT (" + neededFields + ") as Name, bt.Ident AS Ident FROM ST_BaustellenBauteile AS btt LEFT JOIN ST_Bauteile AS bt ON btt.BauteilIdent = bt.Ident WHERE btt.BaustelleIdent = ? ORDER BY Name LIMIT 1", new String[]{bID});
        }
        // Button fetchen für Listener und Text
        Button bBauteil = llCheckIn.findViewById(R.id.bBauteile);
        // Bauteile gefunden
        if (bbCursor.moveToFirst()) {
            String bText = bbCursor.getString(0);
            bBauteil.setOnClickListener(new View.OnClickListener() {
                // Öffnen der Auswahl
                public void onClick(View view) {
                    Intent intent = new Intent(MainActivity.this, SelectBaustelleTaetigkeit.class);
                    intent.putExtra("pID", bID);
                    intent.putExtra("Mode", 3);
                    intent.putExtra("btID", currentBauteil);
                    l.show();
                    t.cancel();
                    startActivityForResult(intent, requestBauteil);
                }
            });
            currentBauteil = bbCursor.getString(1);
            bbCursor.close();
            // Änderung auf dem Button vor zeichnen
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    bBauteil.setText(bText);
                    bBauteil.setVisibility(View.VISIBLE);
                }
            };
            startRunnableOnUiThread(runnable);
        } else {
            currentBauteil = null;
            bbCursor.close();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    bBauteil.setVisibility(View.GONE);
                }
            };
            startRunnableOnUiThread(runnable);
        }
        return true;
    }

    /**
     * Same cutoff and ordering as getLastBaubereich; the assignment filter applies unless the
     * person is logged in.
     */
    private String getLastBauteil(String bID, String pID, MitarbeiterStatus pStatus, Date dZeit) {
        SQLiteDatabase dbReadable = SQLiteAdapterBase.getInstance(getContext()).getReadableDatabase();
        Cursor btCursor;
        if(dZeit == null)
            dZeit = new Date();
        else
            dZeit = (Date)dZeit.clone();
        if(pStatus != null && pStatus == MitarbeiterStatus.Angemeldet) {
            // Hole alle dem MA letzten Bauteile
            btCursor = dbReadable.rawQuery("SELECT BauteilIdent FROM EZ_Personalzeiten WHERE BaustelleIdent = ? AND PersonalIdent = ? AND Geloescht = 0 AND ((Datum = ? AND Beginn <= ?) OR Datum < ?) ORDER BY Datum DESC, ErZeitpunkt DESC",
                    new String[]{bID, pID, SQLiteAdapterBase.getDateFormatter().format(dZeit), SQLiteAdapterBase.getTimeFormatter().format(dZeit), SQLiteAdapterBase.getDateFormatter().format(dZeit)});
        }
        else {
            // Hole das letzte Bauteil mit zugehörigkeit der Baustelle
            btCursor = dbReadable.rawQuery("SELECT BauteilIdent FROM EZ_Personalzeiten WHERE BaustelleIdent = ? AND (BauteilIdent in (SELECT BauteilIdent FROM ST_BaustellenBauteile WHERE BaustelleIdent = ?)) AND PersonalIdent = ? AND Geloescht = 0 AND ((Datum = ? AND Beginn <= ?) OR Datum < ?) ORDER BY Datum DESC, ErZeitpunkt DESC",
                    new String[]{bID, bID, pID, SQLiteAdapterBase.getDateFormatter().format(dZeit), SQLiteAdapterBase.getTimeFormatter().format(dZeit), SQLiteAdapterBase.getDateFormatter().format(dZeit)});
        }
        // Top weil sortiert nach Erstellzeitpunkt
        if (btCursor.moveToFirst()) {
            // last used
            String bauteilIdent = btCursor.getString(0);
            btCursor.close();
            return bauteilIdent;
        } else
            btCursor.close();
        return null;
    }

    /**
     * Three steps: the last-used activity, then the first activity of the project or any special
     * activity through a LEFT JOIN, then the same through an INNER JOIN. Returns false only when
     * all three find nothing, which also sets taetigkeit to null.
     */
    private boolean setTaetigkeitenButton(String pID, String bID, MitarbeiterStatus pStatus, Date dZeit) {
        String taetigkeitIdent = getLastTaetigkeit(bID, pID, pStatus, dZeit);
        SQLiteDatabase dbReadable = SQLiteAdapterBase.getInstance(getContext()).getReadableDatabase();
        Cursor tCursor;
        if(taetigkeitIdent != null) {
            // Tätigkeit finden über Ident
            String neededFields = "Name";
            // Name
            if (CustomSettings.getShowId((getContext()))) {
                //ID und Name
                neededFields = "'[' || ID || ']' || ' ' || Name";
            }

            tCursor = dbReadable.rawQuery("SELECT (" + neededFields+ ") as Name, Ident from ST_Taetigkeiten where Ident = ? AND Zeiterfassung = 1 ", new String[]{taetigkeitIdent});

        }
        else {
            // Fallback: Es wird irgendeine Tätigkeit von der Baustelle draufgesetzt.
            String neededFields = "t.Name";
            // Name
            if (CustomSettings.getShowId((getContext()))) {
                //ID und Name
                neededFields = "'[' || t.ID || ']' || ' ' || t.Name";
            }
            tCursor = dbReadable.rawQuery("SELECT (" + neededFields+ ") as Name, t.Ident AS Ident FROM ST_Taetigkeiten as t LEFT JOIN ST_BaustellenTaetigkeiten as bt on bt.TaetigkeitIdent = t.Ident where (bt.BaustelleIdent = ? OR t.Sondertaetigkeit = 1) AND t.Zeiterfassung = 1 ORDER by Name LIMIT 1", new String[]{bID});
        }
        // Tätigkeit nicht gefunden, Fallback: nehme irgendeine Tätigkeit von der Baustelle
        if(!tCursor.moveToFirst()) {
            tCursor.close();
            // Hole alle Tätigkeiten der Auswahl
            String neededFields = "t.Name";
            // Name
            if (CustomSettings.getShowId((getContext()))) {
                //ID und Name
                neededFields = "'[' || t.ID || ']' || ' ' || t.Name";
            }

            tCursor = dbReadable.rawQuery("SELECT (" + neededFields+ ") as Name, t.Ident AS Ident FROM ST_BaustellenTaetigkeiten as bt INNER JOIN ST_Taetigkeiten as t on bt.TaetigkeitIdent = t.Ident where (bt.BaustelleIdent = ? OR t.Sondertaetigkeit = 1) AND t.Zeiterfassung = 1 ORDER by Name LIMIT 1", new String[]{bID});
        }
        // Tätigkeiten gefunden
        if (tCursor.moveToFirst()) {
            Button bTaetigkeit = llCheckIn.findViewById(R.id.bTaetigkeit);
            String bText = tCursor.getString(0);
            currentTaetigkeit = tCursor.getString(1);
            // Oeffnen der Auswahl
            bTaetigkeit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(MainActivity.this, SelectBaustelleTaetigkeit.class);
                    intent.putExtra("pID", bID);
                    // Mode 2 opens the activity list; the current activity is passed as "btID" to
                    // mark the selection.
                    intent.putExtra("Mode", 2);
                    intent.putExtra("btID", currentTaetigkeit);
                    l.show();
                    t.cancel();
                    startActivityForResult(intent, requestTaetigkeit);
                }
            });
            tCursor.close();
            // Änderung auf dem Button vor zeichnen
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    bTaetigkeit.setText(bText);
                }
            };
            startRunnableOnUiThread(runnable);
            // Loaded after the text update is posted; the GPS listener uses it for the next
            // canSave check.
            this.taetigkeit = getTaetigkeit(currentTaetigkeit);
        } else {
            tCursor.close();
            this.taetigkeit = null;
            return false;
        }
        return true;
    }

    private String getLastTaetigkeit(String bID, String pID, MitarbeiterStatus pStatus, Date dZeit) {
        SQLiteDatabase dbReadable = SQLiteAdapterBase.getInstance(getContext()).getReadableDatabase();
        Cursor tCursor;
        if(dZeit == null)
            dZeit = new Date();
        else
            dZeit = (Date)dZeit.clone();
        // A logged-in person gets the last activity used on this project even if it is no longer
        // assigned; otherwise the project's activity list filters the history.
        if(pStatus != null && pStatus == MitarbeiterStatus.Angemeldet) {
            // Hole die letzte genutzte Tätigkeit
            tCursor = dbReadable.rawQuery("SELECT TaetigkeitIdent FROM EZ_Personalzeiten WHERE BaustelleIdent = ? AND PersonalIdent = ? AND Geloescht = 0 AND ((Datum = ? AND Beginn <= ?) OR Datum < ?) ORDER BY Datum DESC, ErZeitpunkt DESC",
                    new String[]{bID, pID, SQLiteAdapterBase.getDateFormatter().format(dZeit), SQLiteAdapterBase.getTimeFormatter().format(dZeit), SQLiteAdapterBase.getDateFormatter().format(dZeit)});
        }
        else {
            tCursor = dbReadable.rawQuery("SELECT TaetigkeitIdent FROM EZ_Personalzeiten WHERE BaustelleIdent = ? AND (TaetigkeitIdent in (SELECT TaetigkeitIdent FROM ST_BaustellenTaetigkeiten WHERE BaustelleIdent = ?)) AND PersonalIdent = ? AND Geloescht = 0 AND ((Datum = ? AND Beginn <= ?) OR Datum < ?) ORDER BY Datum DESC, ErZeitpunkt DESC",
                    new String[]{bID, bID, pID, SQLiteAdapterBase.getDateFormatter().format(dZeit), SQLiteAdapterBase.getTimeFormatter().format(dZeit), SQLiteAdapterBase.getDateFormatter().format(dZeit)});
        }
        // Top weil sortiert nach Erstellzeitpunkt
        if (tCursor.moveToFirst()) {
            // last used
            String taetigkeitIdent = tCursor.getString(0);
            tCursor.close();
            return taetigkeitIdent;
        } else
            tCursor.close();
        return null;
    }

    /*
    Hole von dem Block den die PB an seinen AZK hat die jeweiligen Anmelde- und Abmelde Zeiten
    */
    private Personalzeit getPersonalzeitBlock(String personalIdent, String baustelleIdent, String taetigkeitIdent, String baubereichIdent, String bauteilIdent, AZKalender.Block block, boolean mitKolonne, String komment, Location lastLocation) {
        // Turns a calendar block into a row dated today (new Date, not the stamp time), with both
        // control entries marked as coming from the working-time calendar. Only the block passed
        // with mitKolonne true is flagged Angemeldet.
        Personalzeit pzBlock = new Personalzeit();
        pzBlock.setBeginn(block.Beginn.toString());
        pzBlock.setEnde(block.Ende.toString());
        pzBlock.Folgetag = block.Folgetag;
        pzBlock.Datum = new Date();
        pzBlock.BaustelleIdent = baustelleIdent;
        pzBlock.BaubereichIdent = baubereichIdent;
        pzBlock.BauteilIdent = bauteilIdent;
        pzBlock.TaetigkeitIdent = taetigkeitIdent;
        pzBlock.PersonalIdent = personalIdent;
        pzBlock.Feierabend = false;
        pzBlock.Angemeldet = mitKolonne;
        pzBlock.Pause = false;
        pzBlock.Text = komment;
        pzBlock.setBeginnKontrollInfo(personalIdent, new Date(), lastLocation, false, KontrollInfo.HerkunftTyp.ARBEITSZEITKALENDER);
        pzBlock.setEndeKontrollInfo(personalIdent, new Date(), lastLocation, false, KontrollInfo.HerkunftTyp.ARBEITSZEITKALENDER);

        return pzBlock;
    }

    private boolean isSameTime(final Date d1, final Date d2)
    {
        Calendar innerBeginn = Calendar.getInstance();
        innerBeginn.setTime(d1);
        Calendar beginn = Calendar.getInstance();
        beginn.setTime(d2);
        // Compares only Calendar.HOUR_OF_DAY (0 to 23), minute and second, so the date is
        // ignored. For example, the same time on two different days counts as equal.
        return (innerBeginn.get(Calendar.HOUR_OF_DAY) == beginn.get(Calendar.HOUR_OF_DAY) && innerBeginn.get(Calendar.MINUTE) == beginn.get(Calendar.MINUTE) && innerBeginn.get(Calendar.SECOND) == beginn.get(Calendar.SECOND));

    }

    /**
     *
     * @param employeeId Mitarbeiter ID
     * @param taetigkeitsIdent Taetigkeiten ID
     * @param baustellenIdent Baustelle ID
     * @param baubereich Baubereich (can be null)
     * @param bauteil Bauteil (can be null)
     * @param timeStamp Startzeitpunkt
     * @param status Mitarbeiterstatus
     * @param mode Erfassungsmodus
     * @param text Text der Personalzeit (can be null)
     * @param sollzeitNachKalender Flag to honor given sollzeit or to enforce sollzeit from kalender
     * @param employeeName Name des Mitarbeiter
     */
    private void setBeginn(final String employeeId, final String taetigkeitsIdent, final String baustellenIdent, final String baubereich, final String bauteil, final Date timeStamp, final MitarbeiterStatus status, final ErfassungsModus mode, final String text, final Boolean sollzeitNachKalender, final String employeeName) {
        // Date and time of the stamp identify the row running at that moment.
        String d = SQLiteAdapterBase.getDateFormatter().format(timeStamp);
        String t = SQLiteAdapterBase.getTimeFormatter().format(timeStamp);
        Personalzeit lastActual = PersonManager.getCurrentPersonalzeit(employeeId, d, t, SQLiteAdapterBase.getInstance(getContext()), getContext());

        // No running row, or the person is logged out: a new row starts at the stamp, with Ende
        // equal to Beginn until a later booking sets it.
        if (lastActual == null || status == MitarbeiterStatus.Abgemeldet) {
            Personalzeit pz = new Personalzeit();
            pz.Text = text;
            pz.BaustelleIdent = baustellenIdent;
            pz.TaetigkeitIdent = taetigkeitsIdent;
            pz.PersonalIdent = employeeId;
            pz.BaubereichIdent = baubereich;
            pz.BauteilIdent = bauteil;
            pz.Datum = timeStamp;
            pz.Beginn = timeStamp;
            pz.Ende = timeStamp;
            // Bei der Vorgabe wird die Endzeit direkt aus der Sollzeit bestimmt
            if (mode == ErfassungsModus.Vorgabe) {
                float sollZeit = CustomSettings.getDefaultHoursOfWork(getContext());

                // Bestimme das Vorgabeende: Startzeit plus Sollzeit (*60 minuten)
                Calendar cEnd = Calendar.getInstance();
                cEnd.setTime(pz.Ende);
                // Vorgabe end is start plus target hours in whole minutes: 8.0 gives 480 and 07:00
                // becomes 15:00; the int cast truncates, so 7.99 gives 479.
                int minutes = (int) (sollZeit * 60f);
                cEnd.add(Calendar.MINUTE, minutes);
                Date endTime = cEnd.getTime();
                pz.Ende = endTime;

                pz.setEndeKontrollInfo(employeeId, new Date(), tracker.getLocation(this.rights.GpsMode),true , KontrollInfo.HerkunftTyp.ANMELDEN);
            }
            // In Kalender mode both control entries are stored with false, and the end is marked
            // as coming from the working-time calendar.
            pz.setBeginnKontrollInfo(employeeId, new Date(), tracker.getLocation(this.rights.GpsMode), mode != ErfassungsModus.Kalender, KontrollInfo.HerkunftTyp.ANMELDEN);
            pz.setEndeKontrollInfo(employeeId, new Date(), tracker.getLocation(this.rights.GpsMode), mode != ErfassungsModus.Kalender, mode == ErfassungsModus.Kalender ? KontrollInfo.HerkunftTyp.ARBEITSZEITKALENDER : KontrollInfo.HerkunftTyp.ANMELDEN);
            pz.Angemeldet = true;
            pz.Feierabend = false;
            pz.Pause = false;
            this.mSQLiteAdapter.addPersonalZeitenEZ(pz, getContext(), tracker.getLocation(this.rights.GpsMode));

        } else {

            // With a running row there are three cases: same clock time as its Beginn (only its
            // references are updated and no row is added), a stamp inside its span (the row is
            // split), or a stamp outside it (following rows decide).
            Personalzeit pz = new Personalzeit();
            Personalzeit[] subs = PersonManager.getSubsequentPersonalzeiten(lastActual, SQLiteAdapterBase.getInstance(getContext()));
            boolean doUpdate = true;
            // Zeitpunkt entspricht dem Beginn der letzten Personalzeit: nur deren Bezug wird aktualisiert
            if (isSameTime(lastActual.Beginn, timeStamp))
            {
                lastActual.BaustelleIdent = this.currentBaustelle;
                lastActual.TaetigkeitIdent = this.currentTaetigkeit;
                lastActual.BaubereichIdent = this.currentBaubereich;
                lastActual.BauteilIdent = this.currentBauteil;
                lastActual.Text = this.currentText != null ? this.currentText : lastActual.Text;
                pz = null;

            }
            else if (zeitpunktInBlock(lastActual, timeStamp)) {
                // Split: the new row starts at the stamp, ends there too in Standard mode or keeps
                // the running row's end otherwise, and the running row is closed at the stamp.
                pz.Beginn = timeStamp;
                pz.Datum = timeStamp;
                // Wenn zuvor eine Endzeit gesetzt war, so wird diese uebernommen
                pz.Ende = mode == ErfassungsModus.Standard ? timeStamp : lastActual.Ende;
                pz.Angemeldet = true;
                pz.Feierabend = false;
                pz.Pause = false;
                pz.Text = this.currentText;
                pz.PersonalIdent = employeeId;
                pz.BaustelleIdent = this.currentBaustelle;
                pz.TaetigkeitIdent = this.currentTaetigkeit;
                pz.BaubereichIdent = this.currentBaubereich;
                pz.BauteilIdent = this.currentBauteil;
                pz.setBeginnKontrollInfo(employeeId, new Date(), tracker.getLocation(this.rights.GpsMode), true, KontrollInfo.HerkunftTyp.WECHSEL);

                lastActual.Ende = timeStamp;
                lastActual.Angemeldet = false;
                lastActual.setEndeKontrollInfo(employeeId, new Date(), tracker.getLocation(this.rights.GpsMode), true, KontrollInfo.HerkunftTyp.WECHSEL);
            }
            else {

                // Zeitstempel liegt nicht zwischen dem Beginn und Ende der letzten Personalzeit UND es existieren bereits Folgebuchungen
                if (subs.length != 0) {

                    // Outside Standard mode, existing following rows prevent closing the running
                    // row and adding a new one; for the calendar modes those rows are rebuilt or
                    // moved instead.
                    if (mode != ErfassungsModus.Standard) {
                        // Erfasste Zeit ist nacheinander in Tätigkeiten aufteilbar, sofern es sich nicht um die Basisvariante handelt

                        if (subs.length > 0 && (mode == ErfassungsModus.Kalender || mode == ErfassungsModus.Baustelle || mode == ErfassungsModus.BaustelleVorKalender))
                        {
                            // Target time from the calendar: following rows are deleted and
                            // rebuilt from the relevant blocks from the stamp on; with no blocks
                            // left this method is called again with the same stamp.
                            if(sollzeitNachKalender)
                            {
                                PersonManager.removeSubsequentPersonalzeiten(d, t, employeeId, SQLiteAdapterBase.getInstance(getContext()));
                                AZKalender.Block[] aztagesplan = this.GetAzKalender(mode, employeeId, timeStamp);
                                aztagesplan = this.getRelevantBloecke(aztagesplan, employeeId, timeStamp, true);

                                if(aztagesplan.length > 0)
                                {

                                    Location l = tracker.getLocation(this.rights.GpsMode);

                                    for(int i = 0; i < aztagesplan.length; i++)
                                    {
                                        AZKalender.Block block = aztagesplan[i];
                                        Personalzeit neu = this.getPersonalzeitBlock(employeeId, this.currentBaustelle, this.currentTaetigkeit, this.currentBaubereich, this.currentBauteil, block, i == 0, this.currentText, l);

                                        this.mSQLiteAdapter.addPersonalZeitenEZ(neu, getContext(), l);
                                    }

                                    addPersonToMitarbeiterList(employeeId, employeeName, timeStamp);
                                }
                                else
                                {
                                    setBeginn(employeeId, this.currentTaetigkeit, this.currentBaustelle, this.currentBaubereich, this.currentBauteil, timeStamp, status, mode, this.currentText, rights.SollzeitNachKalender, employeeName);
                                    addPersonToMitarbeiterList(employeeId, employeeName, timeStamp);
                                }

                            }
                            else
                            {
                                // Die frueheste Folgebuchung beginnt zum erfassten Zeitpunkt
                                Personalzeit first = null;
                                // Picks the earliest following row, preferring same-day rows over
                                // next-day rows. Rows at 12:00, 14:00 and a next-day 01:00 select
                                // 12:00, whose Beginn moves to the stamp.
                                for (Personalzeit pze : subs) {
                                    if(first == null || (first.Folgetag && !pze.Folgetag) || (first.Beginn.after(pze.Beginn) && pze.Folgetag == first.Folgetag))
                                    {
                                        first = pze;
                                    }
                                }
                                if(first != null)
                                {
                                    first.Beginn = timeStamp;
                                    first.setBeginnKontrollInfo(employeeId, new Date(), tracker.getLocation(this.rights.GpsMode), true, KontrollInfo.HerkunftTyp.ANMELDEN);
                                }

                            }
                        }

                        doUpdate = false;
                    }

                }


                if (doUpdate) {

                    // The running row is closed at the stamp when it still has zero length or the
                    // mode is not Standard; a Standard row that already has its own end keeps it.
                    if(isSameTime(lastActual.Beginn, lastActual.Ende) || mode != ErfassungsModus.Standard)
                    {
                        lastActual.Ende = timeStamp;
                        lastActual.setEndeKontrollInfo(employeeId, new Date(), tracker.getLocation(this.rights.GpsMode), true, KontrollInfo.HerkunftTyp.ABMELDEN);
                    }

                    pz.Beginn = timeStamp;
                    pz.Datum = timeStamp;
                    pz.Ende = timeStamp;
                    pz.Angemeldet = true;
                    pz.Feierabend = false;
                    pz.Pause = false;
                    pz.Text = this.currentText;
                    pz.PersonalIdent = employeeId;
                    pz.BaustelleIdent = this.currentBaustelle;
                    pz.TaetigkeitIdent = this.currentTaetigkeit;
                    pz.BaubereichIdent = this.currentBaubereich;
                    pz.BauteilIdent = this.currentBauteil;
                    pz.setBeginnKontrollInfo(employeeId, new Date(), tracker.getLocation(this.rights.GpsMode), true, KontrollInfo.HerkunftTyp.ANMELDEN);
                    pz.setEndeKontrollInfo(employeeId, new Date(), tracker.getLocation(this.rights.GpsMode), true, KontrollInfo.HerkunftTyp.ANMELDEN);
                }

            }

            Location l = tracker.getLocation(this.rights.GpsMode);
            if(doUpdate)
            {
                // The running row is written back except for a paused Standard person, whose
                // paused row stays as it is.
                if(status != MitarbeiterStatus.Pause || mode != ErfassungsModus.Standard)
                {
                    this.mSQLiteAdapter.updatePersonalZeitenEZ(lastActual, false, getContext(), l);
                }

                // Eine neue Personalzeit wird nur angelegt, wenn die letzte nicht selbst aktualisiert wurde
                if (pz != null) {
                    this.mSQLiteAdapter.addPersonalZeitenEZ(pz, getContext(), l);
                }
            }

            // Every row in subs, which was fetched before any deletion above, is re-pointed to the
            // current selection and text; area and part follow only when those fields are shown.
            for (Personalzeit zeit : subs) {
                zeit.TaetigkeitIdent = this.currentTaetigkeit;
                zeit.BaustelleIdent = this.currentBaustelle;
                zeit.Text = this.currentText;
                if(CustomSettings.getShowBaubereiche(getContext())){ zeit.BaubereichIdent = this.currentBaubereich;}
                if(CustomSettings.getShowBauteile(getContext())){ zeit.BauteilIdent = this.currentBauteil;}
                this.mSQLiteAdapter.updatePersonalZeitenEZ(zeit, false, getContext(),l);
            }

        }

        // Every path ends with an upload attempt, which also cancels the inactivity timer.
        checkNetworkAndUpload();

    }

    /**
     *
     * @param erfassungsModus Aktueller Erfassungsmodus
     * @param employeeId Mitarbeiter ID (nur im Fall von Mitarbeiterkalender)
     * @param zeitPunkt Zeitpunkt der Personalzeiterfassung
     * @return Arbeitszeitkalenderbloecke
     */
    private AZKalender.Block[] GetAzKalender(ErfassungsModus erfassungsModus, String employeeId, Date zeitPunkt) {
        // Kalender reads the person's calendar, Baustelle reads the calendar of the currently
        // selected project field, and BaustelleVorKalender falls back to the person when the
        // project has no blocks. Any other mode returns null.
        AZKalender.Block[] kalenderBlocks = null;

        switch (erfassungsModus) {
            case Kalender:
                kalenderBlocks = PersonManager.getKalenderZeiten(employeeId, zeitPunkt, SQLiteAdapterBase.getInstance(getContext()));
                break;
            case Baustelle:
                kalenderBlocks = PersonManager.getBaustellenZeiten(this.currentBaustelle, zeitPunkt, SQLiteAdapterBase.getInstance(getContext()));
                break;
            case BaustelleVorKalender:
                kalenderBlocks = PersonManager.getBaustellenZeiten(this.currentBaustelle, zeitPunkt, SQLiteAdapterBase.getInstance(getContext()));
                // Sofern im Baustellen-Kalender nichts vorgesehen sind, wird auf den Mitarbeiter-Kalender umgeschaltet
                if (kalenderBlocks.length == 0) {
                    kalenderBlocks = PersonManager.getKalenderZeiten(employeeId, zeitPunkt, SQLiteAdapterBase.getInstance(getContext()));
                }
                break;
        }
        return kalenderBlocks;
    }

    /**
     * Setzt eine Pause mit entsprechendem Ende und speichert das Ergebnis
     *
     * @param employeeId Mitarbeiter ID
     * @param timeStamp Zeitpunkt des Pausenbeginns
     * @param runden Aufrundungs-Mechanismus für den Endzeitpunkt
     * @param runstep Minuten Aufrundungsschritte
     */
    private void setPause(final String employeeId, final Date timeStamp, final Rights.Runden runden, final int runstep)
    {
        // The row is looked up with today's date but the time of the stamp.
        String d = SQLiteAdapterBase.getDateFormatter().format(new Date());
        String t = SQLiteAdapterBase.getTimeFormatter().format(timeStamp);
        Personalzeit lastActual = PersonManager.getCurrentPersonalzeit(employeeId, d, t, SQLiteAdapterBase.getInstance(getContext()), getContext());
        lastActual.setEndeKontrollInfo(lastActual.PersonalIdent,new Date(), this.tracker.getLocation(this.rights.GpsMode), false, KontrollInfo.HerkunftTyp.PAUSE);

        lastActual.setEnde(t);

        // Bei arbeitgeberfreundlicher Rundung auf den Folgetag wird das Ende auf den Beginn gesetzt
        if(this.isRoundedToNextDayByEmployerFriendlyRounding(lastActual.Beginn, lastActual.Ende, runden, runstep))
        {
            lastActual.setEnde(lastActual.getFormattedBeginn());
        }


        lastActual.Pause = true;
        lastActual.Angemeldet = false;
        this.currentActualBaustelle = null;
        this.currentActualTaetigkeit = null;
        this.currentActualBaubereich = null;
        this.currentActualBauteil = null;

        // Saved with the flag false, whereas setEnde and setStempeluhrInPauseEnde pass true.
        this.mSQLiteAdapter.updatePersonalZeitenEZ(lastActual, false, getContext(), this.tracker.getLocation(this.rights.GpsMode));
        checkNetworkAndUpload();
    }

    /**
     * Leaves the paused row's times as they are; only the baseline is cleared and the row is saved
     * with the flag true.
     */
    private void setStempeluhrInPauseEnde(final String employeeId, final Date timeStamp) {
        String d = SQLiteAdapterBase.getDateFormatter().format(timeStamp);
        String t = SQLiteAdapterBase.getTimeFormatter().format(timeStamp);
        Personalzeit lastActual = PersonManager.getCurrentPersonalzeit(employeeId, d, t, SQLiteAdapterBase.getInstance(getContext()), getContext());
        this.currentActualBaustelle = null;
        this.currentActualTaetigkeit = null;
        this.currentActualBaubereich = null;
        this.currentActualBauteil = null;
        this.mSQLiteAdapter.updatePersonalZeitenEZ(lastActual, true, getContext(), this.tracker.getLocation(this.rights.GpsMode));
        checkNetworkAndUpload();
    }

    private boolean isRoundedToNextDayByEmployerFriendlyRounding(final Date newDate, final Date oldDate, final Rights.Runden runden, final int runstep)
    {
        // Arbeitgeberfreundliche Rundung, bei der die Differenz in Minuten genau dem Rundungsschritt entspricht
        boolean extendedRounding = runden == Rights.Runden.ARBEITGEBERFREUNDLICH;
        // convert truncates toward zero, so a positive result needs newDate after oldDate; Beginn
        // 08:00 and Ende 07:45 give 15, equal to a runstep of 15.
        return extendedRounding && TimeUnit.MINUTES.convert(newDate.getTime() - oldDate.getTime(), TimeUnit.MILLISECONDS) == runstep;

    }

    /**
     * Closes the running row at the stamp, applies the same zero-length rule as setPause, then
     * deletes every row after this row's begin for the day.
     */
    private void setEnde(final String employeeId, final Date timeStamp, final Rights.Runden runden, final int runstep) {
        String d = SQLiteAdapterBase.getDateFormatter().format(timeStamp);
        String t = SQLiteAdapterBase.getTimeFormatter().format(timeStamp);
        Personalzeit pz = PersonManager.getCurrentPersonalzeit(employeeId, d, t, SQLiteAdapterBase.getInstance(getContext()), getContext());
        this.currentActualBaustelle = null;
        this.currentActualTaetigkeit = null;
        this.currentActualBaubereich = null;
        this.currentActualBauteil = null;
        pz.setEnde(t);

        if(this.isRoundedToNextDayByEmployerFriendlyRounding(pz.Beginn, pz.Ende, runden, runstep))
        {
            pz.setEnde(pz.getFormattedBeginn());
        }

        pz.setEndeKontrollInfo(pz.PersonalIdent, new Date(), this.tracker.getLocation(this.rights.GpsMode), false, KontrollInfo.HerkunftTyp.FEIERABEND);

        this.mSQLiteAdapter.updatePersonalZeitenEZ(pz, true, getContext(), this.tracker.getLocation(this.rights.GpsMode));

        PersonManager.removeSubsequentPersonalzeiten(pz.getFormattedDatum(), pz.getFormattedBeginn(), pz.PersonalIdent, SQLiteAdapterBase.getInstance(getContext()));

        checkNetworkAndUpload();
    }

    /**
     * Shows the day overview with the new status; a result code other than OK and other than
     * CANCELED with data returns to the welcome view via the requestDailyOverview case.
     */
    private void showConfirmation(MitarbeiterStatus ms, String employeeId, String employeeName) {
        l.show();
        Intent i = new Intent(this, DailyOverview.class);
        i.putExtra("pID", employeeId);
        i.putExtra("pName", employeeName);
        i.putExtra("pStatus", ms);
        i.putExtra("location", tracker.getLocation(this.rights.GpsMode));
        startActivityForResult(i, requestDailyOverview);
    }

    /**
     * View changes are posted to the UI thread while cancelBlock runs on the caller's thread;
     * factory is null when setupStuff has not run yet.
     */
    private void reset() {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                ll.removeView(llCheckIn);
                ll.removeView(llChip);
                MainActivity.this.tv.setText("Willkommen");

                MainActivity.this.tv.setVisibility(View.VISIBLE);

                setUpNfcButton();
                showViews(true);
            }

        });

        if (factory != null) {
            factory.cancelBlock();
        }

    }

    /**
     * Cancels the inactivity timer, then off the UI thread pings, which may itself sync after an
     * outage, and uploads. The animation is driven here only while no sync owns it.
     */
    private void checkNetworkAndUpload() {
        t.cancel();
        if (SyncUtil.isNetworkAvailable(this.getContext())) {
            startNewRunnable(new Runnable() {
                @Override
                public void run() {
                    if (!busySyncing)
                        startSyncAnimation();
                    RunAPITest(false);
                    factory.performUpload(SQLiteAdapterBase.getInstance(getContext()));
                    if (!busySyncing)
                        stopSyncAnimation();
                    CheckUnsyncedData();
                }
            });
        } else {
            UiFunctions.Toast(getContext(), "Keine Internetverbindung, bitte Daten später synchronisieren");
            CheckUnsyncedData();
        }
    }

    // blendet die Views der Hauptansicht ein oder aus
    private void showViews(boolean showAllViews) {
        findViewById(R.id.vHideMe1).setVisibility(showAllViews ? View.VISIBLE : View.GONE);
        findViewById(R.id.vHideMe2).setVisibility(showAllViews ? View.VISIBLE : View.GONE);
        findViewById(R.id.vHideMe3).setVisibility(showAllViews ? View.VISIBLE : View.GONE);
        findViewById(R.id.ivLogo).setVisibility(showAllViews ? View.VISIBLE : View.GONE);
        findViewById(R.id.tvClock).setVisibility(showAllViews ? View.VISIBLE : View.GONE);
        findViewById(R.id.llMitarbeiterListe).setVisibility(CustomSettings.getShowMitarbeiterList(getContext()) ? (showAllViews ? View.VISIBLE : View.GONE) : View.GONE);
        // Returning to the welcome view restores the hint's stored visibility; hiding uses GONE or
        // INVISIBLE depending on whether the employee list is shown.
        layoutSyncInfo.setVisibility(showAllViews ? (syncInfoVisibility) : (CustomSettings.getShowMitarbeiterList(getContext()) ? View.GONE : View.INVISIBLE));
        layoutSystemInfo.setVisibility((showAllViews && CustomSettings.getShowSystemInfos(getContext())) ? View.VISIBLE : View.GONE);
    }

    /**
     * Every child activity start cancels the inactivity reset, so the panel is not cleared while
     * another screen is in front.
     */
    @Override
    public void startActivity(Intent intent) {
        t.cancel();
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        t.cancel();
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * On OK the timer restarts and the extras decide first: cIntent re-handles a carried intent,
     * reset clears the panel, runOnRead re-registers and triggers the readers. After that, the
     * selection cases update the buttons and settings-dependent parts are reapplied.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        l.hide();
        if (resultCode == RESULT_OK) {
            startTimer();
            Button bBeginn = (Button) (findViewById(R.id.bBeginn));
            Button bPause = (Button) (findViewById(R.id.bPause));
            Button bEnde = (Button) (findViewById(R.id.bEnde));

            if (data == null) {
                startTimer();
            } else if (data.hasExtra("cIntent")) {
                reset();
                handleIntent((Intent) data.getParcelableExtra("cIntent"));
                return;
            } else if (data.hasExtra("reset") && data.getBooleanExtra("reset", false)) {
                reset();
            } else if (data.hasExtra("runOnRead")) {
                reset();
                setOnRead();
                ACR122U.getInstance(this.getContext()).runOnRead();
                if (CustomSettings.getBluetoothReaderAddress(this.getContext()) != null) {
                    ACR1255U.getInstance(this.getContext()).runOnRead();
                }
                if (CustomSettings.getUseExperimentalBle(this.getContext())) {
                    ACR1255UBLE.getInstance(getContext()).runOnRead();
                }
                return;
            } else {
                startTimer();
            }

            // bisherige Auswahl und Sichtbarkeit der Buttons festhalten
            if (requestCode == requestBaustelle
                    || requestCode == requestTaetigkeit
                    || requestCode == requestBaubereich
                    || requestCode == requestBauteil) {
                if ((currentActualBaustelle == null || currentActualTaetigkeit == null
                        || (CustomSettings.getShowBaubereiche(getContext()) && currentActualBaubereich == null)
                        || (CustomSettings.getShowBauteile(getContext()) && currentActualBauteil == null))) {
                    bBeginnVisibility = bBeginn.getVisibility();
                    bPauseVisibility = bPause.getVisibility();
                    bEndeVisibility = bEnde.getVisibility();
                }

                if (currentActualBaustelle == null) {
                    currentActualBaustelle = currentBaustelle;
                }
                if (currentActualTaetigkeit == null) {
                    currentActualTaetigkeit = currentTaetigkeit;
                }
                if (currentActualBaubereich == null) {
                    currentActualBaubereich = currentBaubereich;
                }

                if (currentActualBauteil == null) {
                    currentActualBauteil = currentBauteil;
                }
            }

            // case 1 = Baustelle; case 2 = Tätigkeit; case 3 = setupStuff; case 5 = Bauteile; case 6 = Baubereiche;
            switch (requestCode) {
                case requestFirstSetup: {
                    setupStuff();
                    break;
                }
                // A new project reloads activity, area and part for it, with no status so the
                // project's assignments apply. Any difference from the baseline shows only Beginn;
                // a match restores the saved buttons unless a text is pending. A logged-in person
                // who switches projects sees only Beginn, and switching back brings Pause and Ende
                // back.
                case requestBaustelle: {
                    String bsName = data.getStringExtra("bsName");
                    String bsID = data.getStringExtra("bsID");
                    String personIdent = data.getStringExtra("personIdent");

                    Button bBaustelle = (Button) findViewById(R.id.bBaustelle);
                    bBaustelle.setText(bsName);
                    currentBaustelle = bsID;
                    currentProjectLocation = getBaustellenLocation(currentBaustelle);

                    Date toastDate = null;
                    if (data.hasExtra("ZeitpunktTime")) {
                        // Without the extra, the follow-up lookups get a null date and use the
                        // current time.
                        toastDate = new Date(data.getLongExtra("ZeitpunktTime", new Date().getTime()));
                    }

                    setTaetigkeitenButton(personIdent, currentBaustelle, null, toastDate);

                    if (CustomSettings.getShowBaubereiche(getContext())) {
                        setBaubereichButton(personIdent, currentBaustelle, null, toastDate);
                    }

                    if (CustomSettings.getShowBauteile(getContext())) {
                        setBauteilButton(personIdent, currentBaustelle, null, toastDate);
                    }

                    if (currentActualBaustelle == null || currentActualTaetigkeit == null
                            || !currentBaustelle.matches(currentActualBaustelle)
                            || !currentTaetigkeit.matches(currentActualTaetigkeit)
                            || (CustomSettings.getShowBaubereiche(getContext()) && (currentActualBaubereich == null || (currentBaubereich == null || !currentBaubereich.matches(currentActualBaubereich))))
                            || (CustomSettings.getShowBauteile(getContext()) && (currentActualBauteil == null || (currentBauteil == null || !currentBauteil.matches(currentActualBauteil))))
                            ) {
                        bBeginn.setVisibility(View.VISIBLE);
                        bPause.setVisibility(View.GONE);
                        bEnde.setVisibility(View.GONE);
                    } else {
                        if (currentText == null) {
                            bBeginn.setVisibility(bBeginnVisibility);
                            bPause.setVisibility(bPauseVisibility);
                            bEnde.setVisibility(bEndeVisibility);
                        } else {
                            bBeginn.setVisibility(View.VISIBLE);
                            bPause.setVisibility(View.GONE);
                            bEnde.setVisibility(View.GONE);
                        }
                    }
                    tracker.triggerOnLocationUpdate();
                    break;
                }
                case requestTaetigkeit: {
                    String bsName = data.getStringExtra("bsName");
                    String bsID = data.getStringExtra("bsID");

                    Button bTaetigkeit = (Button) findViewById(R.id.bTaetigkeit);
                    bTaetigkeit.setText(bsName);
                    currentTaetigkeit = bsID;
                    // Reloads the activity object as well, because the GPS check below uses it.
                    taetigkeit = getTaetigkeit(currentTaetigkeit);
                    if (currentActualBaustelle == null || currentActualTaetigkeit == null
                            || !currentBaustelle.matches(currentActualBaustelle)
                            || !currentTaetigkeit.matches(currentActualTaetigkeit)
                            || (CustomSettings.getShowBaubereiche(getContext()) && (currentActualBaubereich == null || (currentBaubereich == null || !currentBaubereich.matches(currentActualBaubereich))))
                            || (CustomSettings.getShowBauteile(getContext()) && (currentActualBauteil == null || (currentBauteil == null || !currentBauteil.matches(currentActualBauteil))))
                            ) {
                        bBeginn.setVisibility(View.VISIBLE);
                        bPause.setVisibility(View.GONE);
                        bEnde.setVisibility(View.GONE);
                    } else {
                        if (currentText == null) {
                            bBeginn.setVisibility(bBeginnVisibility);
                            bPause.setVisibility(bPauseVisibility);
                            bEnde.setVisibility(bEndeVisibility);
                        } else {
                            bBeginn.setVisibility(View.VISIBLE);
                            bPause.setVisibility(View.GONE);
                            bEnde.setVisibility(View.GONE);
                        }
                    }
                    tracker.triggerOnLocationUpdate();
                    break;
                }
                // Same comparison as for project and activity, but the GPS check is not triggered
                // again.
                case requestBauteil: {
                    String bsName = data.getStringExtra("bsName");
                    String bsID = data.getStringExtra("bsID");

                    Button bBauteil = (Button) findViewById(R.id.bBauteile);
                    bBauteil.setText(bsName);
                    currentBauteil = bsID;
                    if (currentActualBaustelle == null || currentActualTaetigkeit == null
                            || !currentBaustelle.matches(currentActualBaustelle)
                            || !currentTaetigkeit.matches(currentActualTaetigkeit)
                            || (CustomSettings.getShowBaubereiche(getContext()) && (currentActualBaubereich == null || (currentBaubereich == null || !currentBaubereich.matches(currentActualBaubereich))))
                            || (CustomSettings.getShowBauteile(getContext()) && (currentActualBauteil == null || (currentBauteil == null || !currentBauteil.matches(currentActualBauteil))))
                            ) {
                        bBeginn.setVisibility(View.VISIBLE);
                        bPause.setVisibility(View.GONE);
                        bEnde.setVisibility(View.GONE);
                    } else {
                        if (currentText == null) {
                            bBeginn.setVisibility(bBeginnVisibility);
                            bPause.setVisibility(bPauseVisibility);
                            bEnde.setVisibility(bEndeVisibility);
                        } else {
                            bBeginn.setVisibility(View.VISIBLE);
                            bPause.setVisibility(View.GONE);
                            bEnde.setVisibility(View.GONE);
                        }
                    }
                    break;
                }
                case requestBaubereich: {
                    String bsName = data.getStringExtra("bsName");
                    String bsID = data.getStringExtra("bsID");

                    Button bBaubereich = (Button) findViewById(R.id.bBaubereiche);
                    bBaubereich.setText(bsName);
                    currentBaubereich = bsID;
                    if (currentActualBaustelle == null || currentActualTaetigkeit == null
                            || !currentBaustelle.matches(currentActualBaustelle)
                            || !currentTaetigkeit.matches(currentActualTaetigkeit)
                            || (CustomSettings.getShowBaubereiche(getContext()) && (currentActualBaubereich == null || (currentBaubereich == null || !currentBaubereich.matches(currentActualBaubereich))))
                            || (CustomSettings.getShowBauteile(getContext()) && (currentActualBauteil == null || (currentBauteil == null || !currentBauteil.matches(currentActualBauteil))))
                            ) {
                        bBeginn.setVisibility(View.VISIBLE);
                        bPause.setVisibility(View.GONE);
                        bEnde.setVisibility(View.GONE);
                    } else {
                        if (currentText == null) {
                            bBeginn.setVisibility(bBeginnVisibility);
                            bPause.setVisibility(bPauseVisibility);
                            bEnde.setVisibility(bEndeVisibility);
                        } else {
                            bBeginn.setVisibility(View.VISIBLE);
                            bPause.setVisibility(View.GONE);
                            bEnde.setVisibility(View.GONE);
                        }
                    }
                    break;
                }
                case requestAZKonto:
                case requestPlanung: {
                    startTimer();
                    break;
                }
                // Returning from requests refreshes the tickets before the countdown restarts.
                case requestAntraege: {
                    as.updateTickets();
                    startTimer();
                    break;
                }
                // Settings may have changed, so the NFC button, location listener, connectivity
                // checks and system info are applied again.
                case requestEinstellungen: {
                    if ("".equals(erlaubteApps))
                        findViewById(R.id.bAppStarten).setVisibility(View.GONE);
                    else findViewById(R.id.bAppStarten).setVisibility(View.VISIBLE);

                    setUpNfcButton();
                    startHelperLocationListener();
                    initConnectivityInfo();
                    setSystemInfos();
                    break;
                }
                default:
                    break;
            }
            // Kiosk mode needs usage-data access; without it the user may switch kiosk mode off or
            // open the security settings.
            if ((requestCode == requestFirstSetup || requestCode == requestEinstellungen) &&
                    CustomSettings.getKioskModusEnabled(getContext()) && !TopAppManager.PermissionGranted(getContext())) {
                UiFunctions.AlertDialog(
                        getContext(),
                        "Zugriff auf Nutzungsdaten nicht gewährt",
                        "Um den Kiosk-Modus nutzen zu können, müssen Sie der 123terminal-Anwendung den Zugriff auf Nutzungsdaten gewähren. Der Zugriff wird ausschließlich dafür verwendet, zu gewährleisten, dass keine nicht freigegebenen Anwendungen geöffnet werden können.",
                        "Deaktivieren",
                        "Einstellungen",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                CustomSettings.setKioskModusEnabled(getContext(), false);
                                UiFunctions.Toast(getContext(), "Kiosk-Modus deaktiviert");
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                CustomSettings.setSettingsOpen(getContext(), true);
                                startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
                            }
                        }
                );
            }

        } else if (resultCode == RESULT_CANCELED && data != null) {
            if (data.hasExtra("timeout") && data.getBooleanExtra("timeout", false)) {
                reset();
            } else if (data.hasExtra("EXIT") && data.getBooleanExtra("EXIT", false)) {
                finish();
            }
        } else {
            startTimer();
            if (requestCode == requestDailyOverview)
                reset();
            else
                startTimer();
        }
    }

    /**
     * Uses the stored default timeout; the value is passed to Timer.schedule, which takes
     * milliseconds.
     */
    private void startTimer() {
        startTimer(CustomSettings.getDefaultTimeout(getContext()));
    }

    private void startTimer(int timeOut) {
        // A cancelled Timer cannot be reused, so a new one is created for every countdown.
        t.cancel();
        t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                MainActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        reset();
                    }
                });
            }
        }, timeOut);

    }

    // <editor-fold defaultstate="collapsed" desc="SyncMethoden, nur Program Logik">
    public boolean sync(final SQLiteAdapterBase sqLiteAdapterBase){
        // Cleanup runs even when the sync is skipped because one is already running or there is no
        // network.
        Cleanup();
        if(!busySyncing && SyncUtil.isNetworkAvailable(getContext())){
            startSyncAnimation();
            final View ivHint = findViewById(R.id.ivSyncHint);
            busySyncing = true;

            // The fixer runs on every sync while the version flag is still false.
            if (!CustomSettings.getVersion381Fixed(getContext())) {
                Personalzeiten381Fixer fixer = new Personalzeiten381Fixer(SQLiteAdapterBase.getInstance(getContext()), getContext());
                fixer.FixIt();
            }

            Boolean ticketsSyncSuccessful = as.updateTickets();
            // && short-circuits, so personnel times are not refreshed when the main
            // synchronisation fails.
            Boolean rightsSyncSuccessful = factory.performSynchronization() && PersonManager.updatePeronalzeiten(getContext(), sqLiteAdapterBase, null);
            Boolean uploadSuccessful = factory.performUpload(sqLiteAdapterBase);
            if(rightsSyncSuccessful && uploadSuccessful && ticketsSyncSuccessful)
            {
                //Sync war erfolgreich, Verbindungs-Symbol ausblenden, Zeit merken
                runOnUiThread(new Runnable() {
                    public void run() {
                        ivHint.setVisibility(View.GONE);
                    };
                });
                CustomSettings.setLastSuccessfulSync(getContext(),new Date());
                setAdminButton();
            } else {
                Date lastSync = CustomSettings.getLastSuccessfulSync(getContext());
                // After a failure, the hint is shown only when the last success is more than
                // 86,400,000 ms, one day, old.
                if(new Date().getTime() - lastSync.getTime() > 24*60*60*1000)
                {
                    //Letzter erfolgreicher Sync ist länger als einen Tag her: Warnung anzeigen
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ivHint.setVisibility(View.VISIBLE);
                        };
                    });
                }
            }
            busySyncing = false;
            CheckUnsyncedData();
            stopSyncAnimation();
            // The ticket result affects the hint but not the return value.
            return rightsSyncSuccessful && uploadSuccessful;
        }
        return false;
    }

    /**
     * Runs the personnel-time cleanup before every sync attempt.
     */
    private void Cleanup() {
        PersonalzeitenCleanup cleanup = new PersonalzeitenCleanup(getContext());
        cleanup.Cleanup();
    }
    // </editor-fold>

    private Boolean nfcIsAvailable(){
        Boolean blnRC = false;

        try {
            // Returns false when the feature query itself throws.
            blnRC = getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
        } catch (Exception ex) {
            Log.v("FEHLER", "nfcIsAvailable");
        }

        return blnRC;
    }

    /**
     * Back only closes an open panel; on the welcome view nothing happens, because super is never
     * called.
     */
    @Override
    public void onBackPressed() {
        if(tv.getVisibility() != View.VISIBLE)
        {
            reset();
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        // Stops the clock, and with it the time-of-day restart checks, while the activity is not
        // in the foreground.
        stopClock();
    }

    @Override
    public void onResume() {
        super.onResume();

        setUpNfcButton();

        // The employee list exists only after setupStuff, hence the null check before pruning it.
        if(MitarbeiterListe != null)
            checkMitarbeiter();

        startClock();
    }

    // <editor-fold defaultstate="collapsed" desc="Erlaubnis abfragen">
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request 0 returns early on denial; granting leads to no further action here either.
        switch (requestCode) {
            case 0: {
                if (grantResults.length > 0 && //Wenn eine Berechtigung nicht erteilt wurde, dann wird hier abgebrochen
                        grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    return;
                }
            }
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="CardListener setzen">
    @Override
    protected void setOnRead() {
        ACR122U.getInstance(getContext()).setOnRead(new ACR122U.OnACR122URead() {
            @Override
            public void onRead(ACR122UManager tagManager) {
                HandleByManager(tagManager);
            }
        });

        if (CustomSettings.getBluetoothReaderAddress(getContext()) != null)
        {
            ACR1255U.getInstance(getContext()).setOnRead(new ACR1255U.OnACR1255UURead() {
                @Override
                public void onRead(ACR1255UManager tagManager) {
                    HandleByManager(tagManager);
                }
            });
        }

        if (CustomSettings.getUseExperimentalBle(getContext()))
        {
            ACR1255UBLE.getInstance(getContext()).setOnRead(new ACR1255UBLE.OnACR1255UUBLERead() {
                @Override
                public void onRead(ACR1255UBLEManager tagManager) {
                    HandleByManager(tagManager);
                }
            });
        }



    }
    // </editor-fold>


    public void setUpNfcButton() {
        // The listener is attached once; visibility is re-evaluated on every call because the
        // setting can change.
        if (nfcButton == null) {
            nfcButton = (Button) findViewById(R.id.bNfcSettings);
            nfcButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openNfcSettings();
                }
            });
        }

        if (CustomSettings.getShowNfcSettings(getContext()))
            nfcButton.setVisibility(View.VISIBLE);
        else
            nfcButton.setVisibility(View.GONE);
    }

    /**
     * Returns a Location whose accuracy holds the project radius, so radius 150 gives accuracy
     * 150. Null when the row is missing or latitude, longitude or radius is null.
     */
    private Location getBaustellenLocation(String baustellenID) {
        String query = "SELECT GeoLat, GeoLong, GeoRadius FROM ST_Baustellen WHERE Ident = ?";
        Cursor c = SQLiteAdapterBase.getInstance(getContext()).getReadableDatabase().rawQuery(query, new String[]{ baustellenID });

        if (c.moveToFirst()) {
            int latCol = c.getColumnIndex("GeoLat");
            int longCol = c.getColumnIndex("GeoLong");
            if (!c.isNull(latCol) && !c.isNull(longCol)) {
                double lat = c.getDouble(latCol);
                double lon = c.getDouble(longCol);
                int radiusCol = c.getColumnIndex("GeoRadius");
                if (c.isNull(radiusCol)) {
                    c.close();
                    return null;
                }

                float radius = c.getFloat(radiusCol);
                c.close();
                Location bLocation = new Location("LocationBaustelle");
                bLocation.setLatitude(lat);
                bLocation.setLongitude(lon);
                bLocation.setAccuracy(radius);
                return bLocation;
            }
            c.close();
            return null;
        }
        c.close();
        return null;
    }

    /**
     * Null means no answer: no project geodata or no helper. The callers warn only on an explicit
     * false.
     */
    private Boolean baustelleInDistance(String baustellenId) {
        Location bLocation = getBaustellenLocation(baustellenId);
        if (bLocation != null)
            if (helper != null)
                return helper.IsInRange(bLocation, bLocation.getAccuracy());
        return null;
    }

    /**
     * The back key is routed to onBackPressed here and false is returned.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }

        return false;
    }

    // <editor-fold defaultstate="collapsed" desc="Activity Events">
    @Override
    public void onNewIntent(Intent intent) {
        // A new tag intent restarts the countdown before it is handled.
        startTimer();
        handleIntent(intent);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="LocationListener">
    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Repeats the location start or permission request each time the activity becomes visible.
        StartLocationListenerOrRequestPermissionForLocation();
    }

    public void StartLocationListenerOrRequestPermissionForLocation() {
        if (helper != null && helper.hasLocationPermissionOrRequestIt()) {
            startHelperLocationListener();
        }
    }


    /**
     * Fetches the helper when it was not created yet; the listener starts only when permission
     * exists.
     */
    public void startHelperLocationListener() {
        if (helper == null)
            helper = GPSHelper.getInstance(getContext());

        if (helper.hasLocationPermissionOrRequestIt()) {
            helper.startLocationListener();
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="App Starten">

    private void loadAppList() {
        // The start button is hidden while the static lists are rebuilt from scratch.
        runOnUiThread(new Runnable() {
            public void run() {
                findViewById(R.id.bAppStarten).setVisibility(View.GONE);
            };
        });
        Einstellungen.Appauswahl.clear();
        Appstarten.clear();
        erlaubteApps = CustomSettings.getErlaubteApps(this);
        final PackageManager pm = getPackageManager();
        List<ApplicationInfo> packages = pm
                .getInstalledApplications(PackageManager.GET_META_DATA);
        // Sorted case-insensitively by label, so both the selection list and the start list appear
        // alphabetically.
        Collections.sort(packages, new Comparator<ApplicationInfo>() {
            @Override
            public int compare(ApplicationInfo pFirst, ApplicationInfo pSecond) {
                String tFirst = pFirst.loadLabel( pm ).toString();
                String tSecond = pSecond.loadLabel( pm ).toString();
                return tFirst.compareToIgnoreCase( tSecond );
            }
        });
        for (ApplicationInfo packageInfo : packages) {
            String label = pm.getApplicationLabel(packageInfo).toString();
            String packname = packageInfo.packageName.toString();
            Drawable icon = pm.getApplicationIcon(packageInfo);
            // Membership is a substring test on the package name followed by ';', so
            // "p.one;p.two;" allows p.one and p.two.
            boolean selected = erlaubteApps.contains(packname + ";");
            // Only packages with a launch intent are listed; this app's own package is left out of
            // the selection list.
            if(pm.getLaunchIntentForPackage(packname) != null) {
                // App für die Liste der erlaubten Apps
                if(!packname.contains("de.eins.zwei.drei.erfasst.terminal")) // Nicht die App selbst hinzufügen
                {
                    Einstellungen.Appauswahl.add(new Appauswahl(icon, label, packname, selected));
                }
                // App für die App-Starten-Liste
                if(erlaubteApps.contains(packname + ";")) {
                    Appstarten.add(new Appstarten(icon, label, packname));
                }
            }
        }
        runOnUiThread(new Runnable() {
            public void run() {
                if("".equals(erlaubteApps)) {
                    findViewById(R.id.bAppStarten).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.bAppStarten).setVisibility(View.VISIBLE);
                }
            };
        });
    }

    /**
     * Shows the allowed apps with duplicate packages removed, then opens the chosen one for
     * requestKioskApp after allowApp.
     */
    private void AppStarten() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("App starten");
        // Get the layout inflater
        LayoutInflater inflater = this.getLayoutInflater();
        View dialog = inflater.inflate(R.layout.dialog_appstarten, null);
        ListView lv = (ListView) dialog.findViewById(R.id.lvAppStart);
        ArrayList<Appstarten> list = new ArrayList<Appstarten>();
        List<String> itemAdded = new ArrayList<String>();
        for (Appstarten app: Appstarten) {
            if(!itemAdded.contains(app.packageName)) {
                list.add(app);
                itemAdded.add(app.packageName);
            }
        }
        AppstartenAdapter = new AppstartenListAdapter(this, list);
        lv.setAdapter(AppstartenAdapter);

        builder.setView(dialog)
                .setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Appstarten app = AppstartenAdapter.getAppstarten(position);
                alertDialog.cancel();
                Intent i = getPackageManager().getLaunchIntentForPackage(app.packageName);
                if (i != null) {
                    try {
                        allowApp();
                        startActivityForResult(i, requestKioskApp);
                    } catch (ActivityNotFoundException e) {
                        UiFunctions.Toast(getApplicationContext(), "App nicht gefunden!");
                    }
                }
            }
        });
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="MitarbeiterListe & Timer">
    private void addPersonToMitarbeiterList(String Ident, String Name, Date Zeitpunkt) {
        // Persisted in the settings first, then the visible list is pruned and redrawn.
        CustomSettings.addMitarbeiterToList(getContext(), new ListMitarbeiter(Ident, Name, Zeitpunkt));
        checkMitarbeiter();
    }

    private void removePersonFromMitarbeiterList(String Ident) {
        CustomSettings.removeMitarbeiterFromList(getContext(), Ident);
        checkMitarbeiter();
    }

    /**
     * Rebuilt from the stored list on every call, showing only names.
     */
    private void updateMitarbeiterList() {
        mitarbeiterAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1);
        List<ListMitarbeiter> meArray = CustomSettings.getMitarbeiterList(this);
        for (ListMitarbeiter mitarbeiter : meArray) {
            mitarbeiterAdapter.add(mitarbeiter.Name);
        }
        MitarbeiterListe.setAdapter(mitarbeiterAdapter);
    }

    /**
     * Prunes stored entries by a night threshold in hours. Before the threshold has passed today,
     * entries from today stay, as do those from yesterday made less than the threshold ago;
     * afterwards only today's stay. With 4 hours at 02:00, yesterday 23:00 stays and 21:00 goes;
     * at 05:00 both go.
     */
    private void checkMitarbeiter(){
        startRunnableOnUiThread(new Runnable() {
            public void run() {

                List<ListMitarbeiter> meArray = CustomSettings.getMitarbeiterList(getContext());
                if (meArray.size() > 0) {

                    int visibility = CustomSettings.getShowMitarbeiterList(getContext()) ? View.VISIBLE : View.INVISIBLE;

                    int count = 0; // Anzahl entfernter Mitarbeiter, um nachher zu prüfen, ob alle entfernt wurden

                    Calendar now = Calendar.getInstance(); // Jetzt
                    long nowMilis = now.getTimeInMillis();
                    now.set(Calendar.HOUR_OF_DAY, 0);
                    now.set(Calendar.MINUTE, 0);
                    now.set(Calendar.SECOND, 0);
                    now.set(Calendar.MILLISECOND, 0);
                    // Long division happens before the float conversion, so the seconds since
                    // midnight are truncated.
                    float diffInSecondsFromMidnight = (nowMilis - now.getTimeInMillis()) / 1000; // Differenz zwischen 0:00 und jetzt

                    float schwellwertInSekunden = CustomSettings.getSchwellwert(getContext()) * 3600.0F; // Schwellwert

                    now.setTimeInMillis(nowMilis); // Auf Jetzt wieder zurücksetzen

                    for (ListMitarbeiter mitarbeiter : meArray) {
                        Calendar c2 = Calendar.getInstance(); // c2 wird mit dem Zeitpunkt des Mitarbeiters gefüllt
                        long fromDatabase = mitarbeiter.Zeitpunkt.getTimeInMillis();
                        c2.setTimeInMillis(fromDatabase);

                        if (schwellwertInSekunden > diffInSecondsFromMidnight)
                        { // Wenn der Schwellwert noch nicht abgelaufen ist

                            Calendar yesterday = (Calendar)now.clone();
                            yesterday.add(Calendar.DAY_OF_YEAR, -1);

                            // Heute oder gestern innerhalb des Schwellwerts: Mitarbeiter bleibt in der Liste
                            if (c2.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)
                                    || yesterday.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR)
                                    && (now.getTimeInMillis() - c2.getTimeInMillis()) / 1000 < schwellwertInSekunden) {
                                continue;
                            }
                            CustomSettings.removeMitarbeiterFromList(getContext(), mitarbeiter.Ident); // Sonst soll er gelöscht werden
                        } else {
                            // Mitarbeiter bleibt nur, wenn der Zeitpunkt heute ist
                            if (c2.get(Calendar.YEAR) == now.get(Calendar.YEAR) && c2.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
                                continue;
                            }
                            CustomSettings.removeMitarbeiterFromList(getContext(), mitarbeiter.Ident);
                        }
                        count++;
                    }

                    // When every entry was removed the list and its heading are hidden; otherwise
                    // they follow the show-list setting.
                    MitarbeiterListe.setVisibility(count == meArray.size() ? View.GONE : visibility);
                    findViewById(R.id.tvMitarbeiterAngemeldet).setVisibility(count == meArray.size() ? View.GONE : visibility);

                    updateMitarbeiterList();
                }
                else
                {
                    MitarbeiterListe.setVisibility(View.GONE);
                    findViewById(R.id.tvMitarbeiterAngemeldet).setVisibility(View.GONE);
                }
            }
        });
    }


    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="AdminPrompt">
    private void showAdminPrompt() {
        // The positive button's listener is replaced after show, because a listener given to the
        // builder would close the dialog even on a wrong password.
        final AlertDialog.Builder builder = getAlertDialogBuilder("Adminbereich");
        View dialogLayout = getAdminPromptView();
        builder.setView(dialogLayout);

        final AlertDialog d = builder.create();
        d.setOnShowListener(new DialogInterface.OnShowListener(){
            @Override
            public void onShow(DialogInterface p1){
                Button positiveBtn = d.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EditText get = (EditText)getViewFromAlertDialog(d, R.id.etAdminPrompt);
                        String eingabe = get.getText().toString();
                        if(isCorrectAdminPasswort(eingabe)){
                            startSettingsActivity();
                            d.dismiss();
                        } else
                            UiFunctions.Toast(getContext(), "Falsches Passwort");
                    }
                });
            }
        });
        d.show();
    }

    private void startSettingsActivity() {
        Intent i = new Intent(getContext(), Einstellungen.class);
        startActivityForResult(i, requestEinstellungen);
    }

    private View getViewFromAlertDialog(AlertDialog d, int id) {
        return d.findViewById(id);
    }

    private boolean isCorrectAdminPasswort(String eingabe) {
        // Compared for exact equality with the stored admin password.
        return eingabe.equals(CustomSettings.getAdminPassword(getContext()));
    }

    private AlertDialog.Builder getAlertDialogBuilder(String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(title);
        builder.setNegativeButton("Abbrechen", null);
        // Null listeners here; showAdminPrompt installs the real positive handler once the dialog
        // is shown.
        builder.setPositiveButton("OK", null);
        return builder;
    }

    private View getAdminPromptView() {
        LayoutInflater i = getLayoutInflater();
        View promptView = i.inflate(R.layout.adminprompt, null);
        EditText passwordInput = (EditText)promptView.findViewById(R.id.etAdminPrompt);
        // Masks the typed characters in the admin prompt.
        passwordInput.setTransformationMethod(new HiddenPassTransformationMethod());
        return promptView;
    }
    // </editor-fold>

    private void setAdminButton() {
        // Posted to the UI thread because sync calls this from a background thread.
        runOnUiThread(new Runnable() {
            public void run() {
                if (CustomSettings.getShowAdminButton(getContext())) {
                    adminButton.setVisibility(View.VISIBLE);
                } else{
                    adminButton.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Returns the activity, giving inner and anonymous classes a short way to reach the context.
     */
    private Context getContext(){
        return this;
    }

	/**
	 * Beginn for non-Standard, non-Vorgabe modes when the person is not logged out. After the tap
	 * filter and logging, the distance is checked off the UI thread; outside the range a dialog
	 * asks before booking, otherwise setBeginn, the employee list and the confirmation follow
	 * directly. Zeitpunkt is the shared Date that picker changes update.
	 */
	private class Beginn3Click implements View.OnClickListener {
		private Person per;
		private MitarbeiterStatus status;
		private Date Zeitpunkt;
		private ChipScanLogger logger;
		
		public Beginn3Click(Person per, MitarbeiterStatus status, Date Zeitpunkt, ChipScanLogger logger)
		{
			this.per = per;
			this.status = status;
			this.Zeitpunkt = Zeitpunkt;
			this.logger = logger;
		}
		
		public void Register(Button btn)
		{
			btn.setOnClickListener(this);
		}
		
		public void onClick(View v) {
			if (!chkBegin.isValidTap()) {
				return;
			}
			logger.BeginPressed();
			logger.Log(getContext());
			startNewRunnable(new Runnable() {
				public void run() {
					Boolean inDistance = MainActivity.this.baustelleInDistance(MainActivity.this.currentBaustelle);
					if (CustomSettings.getWarnDistanceBeginn(getContext()) && inDistance != null && !inDistance) {
						MainActivity.this.startTimer();
						UiFunctions.AlertDialog(MainActivity.this.getContext(), "Achtung", "Baustelle nicht in der Nähe, trotzdem beginnen?", "Nein",
								"Ja",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										MainActivity.this.startTimer();
									}
								},
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										setBeginn(per.Ident, MainActivity.this.currentTaetigkeit, MainActivity.this.currentBaustelle, MainActivity.this.currentBaubereich,
												MainActivity.this.currentBauteil, Zeitpunkt, status, per.ErfassungsModus, MainActivity.this.currentText,
												MainActivity.this.rights.SollzeitNachKalender, per.Name);
										MainActivity.this.addPersonToMitarbeiterList(per.Ident, per.Name, Zeitpunkt);
										showConfirmation(MitarbeiterStatus.Angemeldet, per.Ident, per.Name);
									}
								}
						);
					} else {
						setBeginn(per.Ident, MainActivity.this.currentTaetigkeit, MainActivity.this.currentBaustelle, MainActivity.this.currentBaubereich,
								MainActivity.this.currentBauteil, Zeitpunkt, status, per.ErfassungsModus,
								MainActivity.this.currentText, MainActivity.this.rights.SollzeitNachKalender, per.Name);
						MainActivity.this.addPersonToMitarbeiterList(per.Ident, per.Name, Zeitpunkt);
						showConfirmation(MitarbeiterStatus.Angemeldet, per.Ident, per.Name);
					}
				}
			});
		}
	}

	/**
	 * Beginn for Standard and Vorgabe modes. Same flow as Beginn3Click, except that the inactivity
	 * timer is cancelled right before setBeginn on both paths.
	 */
	private class Beginn1Click implements View.OnClickListener {
		private Person per;
		private MitarbeiterStatus status;
		private Date Zeitpunkt;
		private ChipScanLogger logger;

		
		public Beginn1Click(Person per, MitarbeiterStatus status, Date Zeitpunkt, ChipScanLogger logger)
		{
			this.per = per;
			this.status = status;
			this.Zeitpunkt = Zeitpunkt;
			this.logger = logger;
		}
		
		public void Register(Button btn)
		{
			btn.setOnClickListener(this);
		}
		
		public void onClick(View v) {
			if (!chkBegin.isValidTap()) {
				return;
			}
			logger.BeginPressed();
			logger.Log(getContext());

			startNewRunnable(new Runnable() {
				public void run() {
					Boolean inDistance = MainActivity.this.baustelleInDistance(MainActivity.this.currentBaustelle);
					if(CustomSettings.getWarnDistanceBeginn(getContext()) && inDistance != null && inDistance == false) {
						MainActivity.this.startTimer();
						UiFunctions.AlertDialog(MainActivity.this.getContext(), "Achtung", "Baustelle nicht in der Nähe, trotzdem beginnen?", "Nein",
							"Ja",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									MainActivity.this.startTimer();
								}
							},
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									t.cancel();
									setBeginn(per.Ident, MainActivity.this.currentTaetigkeit, MainActivity.this.currentBaustelle,
											MainActivity.this.currentBaubereich, MainActivity.this.currentBauteil, Zeitpunkt, status,
											per.ErfassungsModus, MainActivity.this.currentText, MainActivity.this.rights.SollzeitNachKalender,
											per.Name);
									MainActivity.this.addPersonToMitarbeiterList(per.Ident, per.Name, Zeitpunkt);
									showConfirmation(MitarbeiterStatus.Angemeldet, per.Ident, per.Name);
								}
							}
							);
					}
					else
					{
						t.cancel();
						setBeginn(per.Ident, MainActivity.this.currentTaetigkeit, MainActivity.this.currentBaustelle, MainActivity.this.currentBaubereich,
								MainActivity.this.currentBauteil, Zeitpunkt, status, per.ErfassungsModus,
								MainActivity.this.currentText, MainActivity.this.rights.SollzeitNachKalender, per.Name);
						MainActivity.this.addPersonToMitarbeiterList(per.Ident, per.Name, Zeitpunkt);
						showConfirmation(MitarbeiterStatus.Angemeldet, per.Ident, per.Name);
					}
				}
			});
		}
	}

	/**
	 * Beginn for a logged-out person outside Standard and Vorgabe. Calendar blocks from the stamp
	 * on become separate rows, the first flagged Angemeldet; with no calendar or no relevant
	 * blocks, setBeginn books instead. setBeginn uploads by itself, while the block path relies on
	 * the checkNetworkAndUpload call after the loop.
	 */
	private class Beginn2Click implements View.OnClickListener {
		private Person per;
		private final MitarbeiterStatus status;
		private final Date Zeitpunkt;
		private ChipScanLogger logger;

		
		public Beginn2Click(Person per, MitarbeiterStatus status, Date Zeitpunkt, ChipScanLogger logger)
		{
			this.per = per;
			this.status = status;
			this.Zeitpunkt = Zeitpunkt;
			this.logger = logger;
		}
		
		public void Register(Button btn)
		{
			btn.setOnClickListener(this);
		}
		
		public void onClick(View v) {
			if (!chkBegin.isValidTap()) {
				return;
			}
			logger.BeginPressed();
			logger.Log(getContext());

			startNewRunnable(new Runnable() {
				public void run() {
					Boolean inDistance = MainActivity.this.baustelleInDistance(currentBaustelle);
					if(CustomSettings.getWarnDistanceBeginn(getContext()) && inDistance != null && inDistance == false) {
						MainActivity.this.startTimer();
						UiFunctions.AlertDialog(MainActivity.this.getContext(), "Achtung", "Baustelle nicht in der Nähe, trotzdem beginnen?", "Nein",
								"Ja",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										MainActivity.this.startTimer();
									}
								},
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										AZKalender.Block[] b;
										b = GetAzKalender(per.ErfassungsModus, per.Ident, Zeitpunkt);

										if (b.length > 0) {
											b = getRelevantBloecke(b, per.Ident, Zeitpunkt, MainActivity.this.rights.SollzeitNachKalender);

											if (b.length > 0) {
												Location location = tracker.getLocation(MainActivity.this.rights.GpsMode);

												for (int i = 0; i < b.length; i++) {
													Personalzeit pz = getPersonalzeitBlock(per.Ident, MainActivity.this.currentBaustelle,
															MainActivity.this.currentTaetigkeit, MainActivity.this.currentBaubereich,
															MainActivity.this.currentBauteil, b[i], i == 0, MainActivity.this.currentText,
															location);
													mSQLiteAdapter.addPersonalZeitenEZ(pz, getContext(), location);
												}

												MainActivity.this.addPersonToMitarbeiterList(per.Ident, per.Name, Zeitpunkt);
											} else {
												setBeginn(per.Ident, MainActivity.this.currentTaetigkeit, MainActivity.this.currentBaustelle,
														MainActivity.this.currentBaubereich, MainActivity.this.currentBauteil, Zeitpunkt, status,
														per.ErfassungsModus, MainActivity.this.currentText, MainActivity.this.rights.SollzeitNachKalender,
														per.Name);
												MainActivity.this.addPersonToMitarbeiterList(per.Ident, per.Name, Zeitpunkt);
											}// end if
											checkNetworkAndUpload();
										} else {
											setBeginn(per.Ident, MainActivity.this.currentTaetigkeit, MainActivity.this.currentBaustelle,
													MainActivity.this.currentBaubereich, MainActivity.this.currentBauteil, Zeitpunkt, status,
													per.ErfassungsModus, MainActivity.this.currentText, MainActivity.this.rights.SollzeitNachKalender,
													per.Name);
											MainActivity.this.addPersonToMitarbeiterList(per.Ident, per.Name, Zeitpunkt);
										}
										showConfirmation(MitarbeiterStatus.Angemeldet, per.Ident, per.Name);
									}
								}
						);
					} else {
						// Alle Bloecke zum Zeitpunkt holen
						AZKalender.Block[] b;
						b = GetAzKalender(per.ErfassungsModus, per.Ident, Zeitpunkt);

						if (b.length > 0) {
							b = getRelevantBloecke(b, per.Ident, Zeitpunkt, MainActivity.this.rights.SollzeitNachKalender);

							if (b.length > 0) {
								Location location = tracker.getLocation(MainActivity.this.rights.GpsMode);

								for (int i = 0; i < b.length; i++) {
									Personalzeit pz = getPersonalzeitBlock(per.Ident, MainActivity.this.currentBaustelle,
											MainActivity.this.currentTaetigkeit, MainActivity.this.currentBaubereich, MainActivity.this.currentBauteil,
											b[i], i == 0, MainActivity.this.currentText, location);
									mSQLiteAdapter.addPersonalZeitenEZ(pz, getContext(), location);
								}

								addPersonToMitarbeiterList(per.Ident, per.Name, Zeitpunkt);
							} else {
								setBeginn(per.Ident, MainActivity.this.currentTaetigkeit, MainActivity.this.currentBaustelle,
										MainActivity.this.currentBaubereich, MainActivity.this.currentBauteil, Zeitpunkt,
										status, per.ErfassungsModus, MainActivity.this.currentText,
										MainActivity.this.rights.SollzeitNachKalender, per.Name);
												addPersonToMitarbeiterList(per.Ident, per.Name, Zeitpunkt);
							}// end if
							checkNetworkAndUpload();
						} else {
							setBeginn(per.Ident, MainActivity.this.currentTaetigkeit, MainActivity.this.currentBaustelle,
									MainActivity.this.currentBaubereich, MainActivity.this.currentBauteil, Zeitpunkt, status,
									per.ErfassungsModus, MainActivity.this.currentText, MainActivity.this.rights.SollzeitNachKalender,
									per.Name);
							MainActivity.this.addPersonToMitarbeiterList(per.Ident, per.Name, Zeitpunkt);
						}
						showConfirmation(MitarbeiterStatus.Angemeldet, per.Ident, per.Name);
					}
				}
			});
		}
	}

}
