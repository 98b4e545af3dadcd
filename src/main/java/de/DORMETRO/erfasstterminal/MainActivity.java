package de.DORMETRO.erfasstterminal;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.dormetro.eins.zwei.drei.erfasst.sync.webREST.RESTSyncFactory;
import de.DORMETRO.erfasstterminal.data.SQLiteAdapter;
import de.DORMETRO.erfasstterminal.data.SQLiteAdapterBase;
import de.DORMETRO.erfasstterminal.data.Taetigkeit;
import de.DORMETRO.erfasstterminal.util.ACR122U;
import de.DORMETRO.erfasstterminal.util.ACR1255U;
import de.DORMETRO.erfasstterminal.util.ACR1255UBLE;
import de.DORMETRO.erfasstterminal.util.Appstarten;
import de.DORMETRO.erfasstterminal.util.AppstartenListAdapter;
import de.DORMETRO.erfasstterminal.util.AutoSync;
import de.DORMETRO.erfasstterminal.util.CustomSettings;
import de.DORMETRO.erfasstterminal.util.DoubleTapChecker;
import de.DORMETRO.erfasstterminal.util.GPSHelper;
import de.DORMETRO.erfasstterminal.util.GPSTracker;
import de.DORMETRO.erfasstterminal.util.Loading;
import de.DORMETRO.erfasstterminal.util.NetworkStateReceiver;
import de.DORMETRO.erfasstterminal.util.PositionListener;
import de.DORMETRO.erfasstterminal.util.Rights;
import de.DORMETRO.erfasstterminal.util.UiFunctions;
import de.DORMETRO.erfasstterminal.util.planningsv3;
import de.eins.zwei.drei.erfasst.terminal.R;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class MainActivity extends BaseActivity implements NetworkStateReceiver.NetworkStateReceiverListener {

    /**
     * Number of 2-second waits for the adapter after a Bluetooth restart.
     */
    public static final int BT_CONNECTION_RETRIES = 5;

    private LinearLayout ll;
    private View llChip;
    private View llCheckIn;
    private TextView tv;
    private GPSTracker tracker;
    private planningsv3 planningsv3;
    private Taetigkeit taetigkeit;
    private SQLiteAdapter mSQLiteAdapter;
    private GPSHelper helper;
    private Location lastProjectLocation;
    private Location currentProjectLocation;
    private ArrayAdapter<String> mitarbeiterAdapter;
    private Rights rights;

    private Timer t = new Timer();

    private RESTSyncFactory factory;
    private AutoSync as;

    private TextView tvAppVersion;
    private TextView tvAndroidVersion;
    private TextView tvModelName;
    private TextView tvTerminalUser;

    private View layoutSystemInfo;
    private View layoutSyncInfo;

    public static boolean busySyncing;

    private Button bSync;
    private AnimationDrawable buttonAnimation;
    private Button nfcButton;
    private ListView MitarbeiterListe;
    private int bBeginnVisibility;
    private int bEndeVisibility;
    private int bPauseVisibility;
    private View.OnClickListener originalBeginnClick;
    private View.OnClickListener originalEndeClick;
    private View.OnClickListener originalPauseClick;

    private Button adminButton;

    private String currentActualBaustelle = null;
    private String currentActualTaetigkeit = null;
    private String currentActualBauteil = null;
    private String currentActualBaubereich = null;
    private String currentText = null;
    private String currentBaustelle;
    private String currentTaetigkeit;
    private String currentBauteil;
    private String currentBaubereich;

    /**
     * Request codes must stay distinct so results from the started activities can be told apart.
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
    private DoubleTapChecker chkBegin = new DoubleTapChecker();
    private DoubleTapChecker chkPause = new DoubleTapChecker();
    private DoubleTapChecker chkEnde = new DoubleTapChecker();
    private DoubleTapChecker chkBluetooth = new DoubleTapChecker(5000);

    private Timer apiCheckTimer;

    private Timer clockTimer;

    private ScheduledFuture task1;
    private ScheduledFuture task2;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        ll = findViewById(R.id.llMain);

        llCheckIn = getLayoutInflater().inflate(
                R.layout.check_in, null);
        llChip = getLayoutInflater().inflate(
                R.layout.neuer_chip, null);

        mSQLiteAdapter = new SQLiteAdapter(SQLiteAdapterBase.getInstance(getContext()), getContext());

        planningsv3 = new planningsv3(getContext());

        PositionListener listener = new PositionListener(getContext());

        ll.setOnTouchListener(listener);

        tv = (TextView) findViewById(R.id.tvNFCInfo);

        // The classic Bluetooth reader is only set up when an address is stored, and the BLE scan
        // only when its setting is on. ACR122U is initialized in every case.
        if(CustomSettings.getBluetoothReaderAddress(getContext()) != null) {
            ACR1255U.initialize(getContext());
        }

        if(CustomSettings.getUseExperimentalBle(getContext())){
            ACR1255UBLE.getInstance(getContext()).StartScan();
        }

        // GPS
        helper = GPSHelper.getInstance(getContext());

        StartLocationListenerOrRequestPermissionForLocation();

        // On first start setupStuff is not called here. Until it runs, factory, as, the sync
        // schedules and the network receiver do not exist.
        if (CustomSettings.getFirstTime(getContext())) {
            Intent i = new Intent(this, FirstTimeSetup.class);
            startActivityForResult(i, requestFirstSetup);
        } else {
            setupStuff();
        }
        ACR122U.initialize(getContext());
    }

    @Override
    protected void onDestroy() {

        if (mSQLiteAdapter != null) {
            mSQLiteAdapter = null;
        }

        super.onDestroy();

        // The receiver is only created in setupStuff, so it is null if that never ran.
        if(networkStateReceiver != null) {
            networkStateReceiver.removeListener(this);
            this.unregisterReceiver(networkStateReceiver);
        }
    }


    private NetworkStateReceiver networkStateReceiver;
    private ImageView ivConnectivityState;
    private int syncInfoVisibility;
    private boolean networkAvailable = false;
    private boolean apiWasUnavailable = false;

    public static ArrayList<Appstarten> Appstarten = new ArrayList<>();
    public static String erlaubteApps = "";

    public static AppstartenListAdapter AppstartenAdapter;



    private ScheduledExecutorService scheduleTaskExecutor = Executors.newScheduledThreadPool(1);

    /**
     * Cancelling with false lets a running sync finish. Calling this again replaces both schedules
     * instead of adding a second set.
     */
    private void setupAutoSync() {
        if (task1 != null) {
            task1.cancel(false);
        }

        if (task2 != null) {
            task2.cancel(false);
        }

        // The daily task exists only in small-sync mode. The 15-minute task then does small syncs
        // and this adds one full sync a day. Without small sync every 15-minute run is already a
        // full sync.
        if (CustomSettings.getSmallSync(getContext())) {
            // full sync once a day at 22:00
            task2 = scheduleTaskExecutor.scheduleAtFixedRate(new Runnable() {
                public void run() {
                    startNewRunnable(new Runnable() {
                        @Override
                        public void run() {
                            // A failed sync is swallowed, and the next scheduled run acts as the
                            // retry.
                            try {
                                bigSync();
                            } catch (Exception ignored) {

                            }
                        }
                    });
                }
            }, getMinutesToBigSync(), 24 * 60, TimeUnit.MINUTES);
        }

        // A start delay of 0 runs the first sync right after setupStuff.
        long startdelay = 0;

        task1 = scheduleTaskExecutor.scheduleAtFixedRate(new Runnable() {
            public void run() {
                startNewRunnable(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The mode is read on every run, so a changed setting takes effect at
                            // the next tick. The daily task is only created or dropped when
                            // setupAutoSync runs again.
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
        Calendar now = Calendar.getInstance();
        Calendar twentyTwo = (Calendar) now.clone();
        twentyTwo.set(Calendar.HOUR_OF_DAY, 22);
        twentyTwo.set(Calendar.MINUTE, 0);
        twentyTwo.set(Calendar.SECOND, 0);
        twentyTwo.set(Calendar.MILLISECOND, 0);
        // Worked example: at 23:30 the 22:00 of today lies 90 minutes back, so a day is added and
        // 1350 minutes remain. At 21:15 the result is 45. At exactly 22:00:00.000 the difference
        // is 0, which is not negative, so the first full sync starts at once.
        long difference = twentyTwo.getTimeInMillis() - now.getTimeInMillis();
        if (difference < 0) {
            difference += 24 * 60 * 60 * 1000;
        }
        // The conversion truncates, so at 21:59:30 the 30 seconds left become 0 minutes.
        return TimeUnit.MILLISECONDS.toMinutes(difference);
    }

    private void smallSync() {
        // busySyncing is static, so the check covers every instance of this activity. When it is
        // set, this call does nothing, not even the animation.
        if (busySyncing) {
            return;
        }

        startSyncAnimation();

        busySyncing = true;
        SQLiteAdapterBase db = SQLiteAdapterBase.getInstance(getContext());

        factory.cancelBlock();
        factory.performUpload(db);
        factory.syncPlanung(db);

        busySyncing = false;

        CheckUnsyncedData();

        stopSyncAnimation();
    }

    /**
     * Mitarbeiter are checked before the data sync and tickets are updated after it.
     */
    private void bigSync() {
        as.checkAndUpdateMitarbeiter();
        sync(SQLiteAdapterBase.getInstance(getContext()));
        as.updateTickets();

        stopSyncAnimation();

        CheckUnsyncedData();
    }

    private void setupStuff() {

        factory = new RESTSyncFactory(this);

        as = new AutoSync(SQLiteAdapterBase.getInstance(getContext()), getContext());
        setupAutoSync();

        handleIntent(getIntent());

        // erlaubteApps is static and shared. An empty string means no apps are allowed.
        erlaubteApps = CustomSettings.getErlaubteApps(getContext());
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
                // The allowed apps are checked at tap time, so a setting changed after setup still
                // counts.
                if (!"".equals(erlaubteApps))
                    AppStarten();
                else
                    UiFunctions.Toast(getContext(), "Bitte in den Einstellungen Apps hinzufügen!");
            }
        });

        bSync = (Button) findViewById(R.id.bMainSync);

        // Index 0 is the left compound drawable. The layout must give bMainSync an
        // AnimationDrawable there, or the cast throws.
        Drawable background = bSync.getCompoundDrawables()[0];
        buttonAnimation = (AnimationDrawable) background;

        bSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // A manual sync calls cancelBlock on the UI thread before the sync itself starts
                // in the background.
                factory.cancelBlock();

                startNewRunnable(new Runnable() {
                    @Override
                    public void run() {
                        sync(SQLiteAdapterBase.getInstance(getContext()));
                    }
                });

            }
        });

        // Bluetooth restart settings only matter when a classic reader address is set or
        // experimental BLE is on.
        if (CustomSettings.getBluetoothReaderAddress(getContext()) != null || CustomSettings.getUseExperimentalBle(getContext())) {
            if (CustomSettings.getBluetoothRestartTime(getContext()) == null || CustomSettings.getBluetoothRestartTime(getContext()).equals("")) {
                CustomSettings.setBluetoothRestartTime(getContext(), "00:00:00");
            }

            // Normalizes the restart time. Null or empty becomes "00:00:00", and a value with two
            // colon parts and no "-", such as "05:30", becomes "05:30:00". Values containing "-"
            // and full "hh:mm:ss" values stay as they are.
            if (!CustomSettings.getBluetoothRestartTime(getContext()).contains("-") && CustomSettings.getBluetoothRestartTime(getContext()).split(":").length == 2) {
                CustomSettings.setBluetoothRestartTime(getContext(), CustomSettings.getBluetoothRestartTime(getContext()) +":00");
            }

            Button btButton = findViewById(R.id.bBluetooth);
            btButton.setVisibility(View.VISIBLE);

            btButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Taps the checker rejects are ignored, so repeated presses do not start
                    // overlapping restarts.
                    if (!chkBluetooth.isValidTap()) {
                        return;
                    }

                    restartBluetooth();
                }
            });
        }

        // Empty WLAN restart and terminal shutdown times get the same "00:00:00" default as the
        // Bluetooth time.
        if (CustomSettings.getWLanRestartTime(getContext()) == null || CustomSettings.getWLanRestartTime(getContext()).equals("")) {
            CustomSettings.setWLanRestartTime(getContext(), "00:00:00");
        }

        if (CustomSettings.getTerminalSuicideTime(getContext()) == null || CustomSettings.getTerminalSuicideTime(getContext()).equals("")) {
            CustomSettings.setTerminalSuicideTime(getContext(), "00:00:00");
        }

        layoutSyncInfo = findViewById(R.id.layoutSyncInfo);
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

        networkStateReceiver = new NetworkStateReceiver();
        networkStateReceiver.addListener(this);
        // The receiver is unregistered in onDestroy.
        this.registerReceiver(networkStateReceiver, new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));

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

    private void restartBluetooth() {
        final Button btButton = (Button) findViewById(R.id.bBluetooth);
        // The button stays disabled until connectReaderAfterBluetoothRestart re-enables it. That
        // happens on both the normal and the interrupted path.
        btButton.setEnabled(false);

        startNewRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                    if(mBluetoothAdapter != null) {
                        UiFunctions.Toast(getContext(), "Bluetooth wird neu gestartet");

                        if(mBluetoothAdapter.isEnabled()) {
                            mBluetoothAdapter.disable();
                        }

                        // One second passes between disabling and re-enabling the adapter.
                        Thread.sleep(1000);

                        if(!mBluetoothAdapter.isEnabled()) {
                            mBluetoothAdapter.enable();
                        }
                    }

                    // The loop waits at most 5 × 2 s = 10 s. It stops early once the adapter
                    // reports STATE_ON or has any bonded device. With no adapter the loop is
                    // skipped, and the reader is still reinitialized.
                    int btRestartTries = BT_CONNECTION_RETRIES;

                    // wait until the adapter is on again or has bonded devices
                    while(btRestartTries > 0 && mBluetoothAdapter != null && mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON &&
                            mBluetoothAdapter.getBondedDevices().size() == 0){
                        Thread.sleep(2000);
                        btRestartTries--;
                    }
                    connectReaderAfterBluetoothRestart(btButton);
                } catch (InterruptedException e) {
                    Log.e("Restart Bluetooth", e.getMessage());
                    connectReaderAfterBluetoothRestart(btButton);
                }
            }
        });
    }

    private void connectReaderAfterBluetoothRestart(final Button btButton) {
        startNewRunnable(new Runnable() {
            @Override
            public void run() {
                // Both reader kinds can be configured at once, and then both are restarted.
                if (CustomSettings.getBluetoothReaderAddress(getContext()) != null) {
                    ACR1255U.getInstance(getContext()).InitializeExternalReader(getContext());
                }

                if(CustomSettings.getUseExperimentalBle(getContext())) {
                    ACR1255UBLE.getInstance(getContext()).StartScan();
                }

                // This runs off the UI thread, so the view change is posted back.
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
     * Sync runs on background threads, so the button and animation are only touched on the UI
     * thread.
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

                // Re-enabling is posted separately, so it runs on a later UI pass after the
                // animation has stopped.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bSync.setEnabled(true);
                    }
                });
            }
        });
    }

    private void setSystemInfos() {
        if (CustomSettings.getShowSystemInfos(getContext())) {
            layoutSystemInfo.setVisibility(View.VISIBLE);

            tvTerminalUser.setText("User: " + CustomSettings.getUsername(getContext()));
            try {
                // If the package lookup fails, "Unknown Version" is shown instead of a version.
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

    private void initConnectivityInfo() {


        if (CustomSettings.getShowNetworkState(getContext())) {

            ivConnectivityState.setVisibility(View.VISIBLE);

        } else {
            ivConnectivityState.setVisibility(View.GONE);
        }

        // The API check runs when either display option is on. Otherwise the timer is cancelled
        // and cleared so a later call can create a new one.
        if (CustomSettings.getShowNetworkState(getContext()) || CustomSettings.getShowNoSyncedData(getContext())) {
            SetupAPICheck();
        } else {
            if (apiCheckTimer != null) {
                apiCheckTimer.cancel();
                apiCheckTimer = null;
            }
        }
    }

}
