package de.DORMETRO.erfasstterminal;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import com.dormetro.eins.zwei.drei.erfasst.sync.webREST.RESTSyncFactory;
import de.DORMETRO.erfasstterminal.data.SQLiteAdapterBase;
import de.DORMETRO.erfasstterminal.data.Taetigkeit;
import de.DORMETRO.erfasstterminal.util.ACR122U;
import de.DORMETRO.erfasstterminal.util.ACR1255U;
import de.DORMETRO.erfasstterminal.util.ACR1255UBLE;
import de.DORMETRO.erfasstterminal.util.AutoSync;
import de.DORMETRO.erfasstterminal.util.CustomSettings;
import de.DORMETRO.erfasstterminal.util.GPSTracker;
import de.DORMETRO.erfasstterminal.util.Loading;
import de.DORMETRO.erfasstterminal.util.NetworkStateReceiver;
import de.DORMETRO.erfasstterminal.util.SyncUtil;
import de.DORMETRO.erfasstterminal.util.TopAppManager;
import de.DORMETRO.erfasstterminal.util.UiFunctions;
import de.eins.zwei.drei.erfasst.terminal.R;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseActivity implements NetworkStateReceiver.NetworkStateReceiverListener {
    private String currentBaustelle;

    private String currentTaetigkeit;
    private String currentBaubereich;
    private String currentBauteil;

    private View layoutSyncInfo;
    private View layoutSystemInfo;

    private RESTSyncFactory factory;
    /**
     * Shared by all instances; true while a sync is running elsewhere.
     */
    public static boolean busySyncing;


    private Timer t = new Timer();
    private int syncInfoVisibility;

    /**
     * Null means no earlier selection has been recorded yet. Filled in onActivityResult for
     * requests 1, 2, 5 and 6.
     */
    private String currentActualBaustelle = null;
    private String currentActualTaetigkeit = null;
    private String currentActualBauteil = null;
    private String currentActualBaubereich = null;
    /**
     * Visibilities of the Beginn, Pause and Ende buttons, captured while the earlier selection was
     * incomplete.
     */
    private int bBeginnVisibility;
    private int bPauseVisibility;
    private int bEndeVisibility;

    private Taetigkeit taetigkeit;
    private GPSTracker tracker;

    private String currentText = null;
    private Loading l;

    private AutoSync as;

    /**
     * An empty string means no app may be started, and the app-start button is hidden.
     */
    public static String erlaubteApps = "";



    private Location currentProjectLocation;


    /**
     * Stops the inactivity reset so the screen is not cleared while uploading. CheckUnsyncedData()
     * runs on both paths, so the unsynced-data display is refreshed even when offline.
     */
    private void checkNetworkAndUpload() {
        t.cancel();
        if (SyncUtil.isNetworkAvailable(this.getContext())) {
            startNewRunnable(new Runnable() {
                @Override
                public void run() {
                    // busySyncing is static and shared. The animation is started and stopped here
                    // only if no other sync already owns it.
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
        // The employee list needs both the setting and showAllViews.
        findViewById(R.id.llMitarbeiterListe).setVisibility(CustomSettings.getShowMitarbeiterList(getContext()) ? (showAllViews ? View.VISIBLE : View.GONE) : View.GONE);
        // When shown, the sync info returns to its last stored visibility. When hidden, it is GONE
        // if the employee list is enabled and otherwise INVISIBLE, which keeps its space in the
        // layout.
        layoutSyncInfo.setVisibility(showAllViews ? (syncInfoVisibility) : (CustomSettings.getShowMitarbeiterList(getContext()) ? View.GONE : View.INVISIBLE));
        layoutSystemInfo.setVisibility((showAllViews && CustomSettings.getShowSystemInfos(getContext())) ? View.VISIBLE : View.GONE);
    }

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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // The loading indicator is hidden for every result, whatever its code.
        l.hide();
        if (resultCode == RESULT_OK) {
            // startTimer() cancels any earlier countdown, so the further calls below only restart
            // it.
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
            if (requestCode == 1
                    || requestCode == 2
                    || requestCode == 6
                    || requestCode == 5) {
                // Button visibilities are captured only while that earlier selection is still
                // incomplete. They are restored later if the user returns to exactly the same
                // selection.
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
                // Request codes: 1 = Baustelle, 2 = Tätigkeit, 3 = setupStuff, 5 = Bauteile, 6 =
                // Baubereiche. Requests 8, 9 and 10 only restart the timer; 9 also refreshes the
                // tickets first.
                case 3: {
                    setupStuff();
                    break;
                }
                case 1: {
                    String bsName = data.getStringExtra("bsName");
                    String bsID = data.getStringExtra("bsID");
                    String personIdent = data.getStringExtra("personIdent");

                    Button bBaustelle = (Button) findViewById(R.id.bBaustelle);
                    bBaustelle.setText(bsName);
                    currentBaustelle = bsID;
                    // The new site's location is stored before triggerOnLocationUpdate() at the
                    // end of this case.
                    currentProjectLocation = getBaustellenLocation(currentBaustelle);

                    Date toastDate = null;
                    // ZeitpunktTime is read only when present, so the "now" default is never used.
                    // Without the extra, toastDate stays null.
                    if (data.hasExtra("ZeitpunktTime")) {
                        toastDate = new Date(data.getLongExtra("ZeitpunktTime", new Date().getTime()));
                    }

                    setTaetigkeitenButton(personIdent, currentBaustelle, null, toastDate);

                    if (CustomSettings.getShowBaubereiche(getContext())) {
                        setBaubereichButton(personIdent, currentBaustelle, null, toastDate);
                    }

                    if (CustomSettings.getShowBauteile(getContext())) {
                        setBauteilButton(personIdent, currentBaustelle, null, toastDate);
                    }

                    // String.matches treats the stored ID as a regular expression, so this equals
                    // an exact comparison only for IDs without regex metacharacters. Any
                    // difference from the earlier selection, or a Baubereich or Bauteil missing
                    // while it is enabled, allows only "Beginn".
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
                        // When currentText is set, "Beginn" is shown even though the selection is
                        // unchanged. Otherwise the captured visibilities are restored.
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
                case 2: {
                    String bsName = data.getStringExtra("bsName");
                    String bsID = data.getStringExtra("bsID");

                    Button bTaetigkeit = (Button) findViewById(R.id.bTaetigkeit);
                    bTaetigkeit.setText(bsName);
                    currentTaetigkeit = bsID;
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
                case 5: {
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
                case 6: {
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
                case 8:
                case 10: {
                    startTimer();
                    break;
                }
                case 9: {
                    as.updateTickets();
                    startTimer();
                    break;
                }
                case 7: {
                    // An empty erlaubteApps hides the app-start button.
                    if ("".equals(erlaubteApps))
                        findViewById(R.id.bAppStarten).setVisibility(View.GONE);
                    else findViewById(R.id.bAppStarten).setVisibility(View.VISIBLE);

                    // Request 7 re-initialises the NFC button, location helper, connectivity info
                    // and system info.
                    setUpNfcButton();
                    startHelperLocationListener();
                    initConnectivityInfo();
                    setSystemInfos();
                    break;
                }
                default:
                    break;
            }
            // Kiosk mode needs usage-access permission. After requests 3 and 7 the user must
            // either disable kiosk mode or open the security settings.
            if ((requestCode == 3 || requestCode == 7) &&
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
            if (requestCode == 4)
                reset();
            else
                startTimer();
        }
    }

    private void startTimer() {
        startTimer(CustomSettings.getDefaultTimeout(getContext()));
    }

    /**
     * Cancels the pending reset before replacing it, so at most one countdown is active. A
     * cancelled java.util.Timer can never schedule again, so a fresh Timer is created each time;
     * calling this repeatedly just restarts the countdown.
     */
    private void startTimer(int timeOut) {
        t.cancel();
        t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the Timer's own background thread, but reset() changes
                // views, so it is posted to the UI thread.
                MainActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        reset();
                    }
                });
            }
        }, timeOut);

    }

}
