package de.DORMETRO.erfasstterminal;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import de.DORMETRO.erfasstterminal.data.BaustellenErfassung;
import de.DORMETRO.erfasstterminal.data.ErfassungsModus;
import de.DORMETRO.erfasstterminal.data.MitarbeiterStatus;
import de.DORMETRO.erfasstterminal.data.Person;
import de.DORMETRO.erfasstterminal.data.Personalzeit;
import de.DORMETRO.erfasstterminal.data.SQLiteAdapter;
import de.DORMETRO.erfasstterminal.data.SQLiteAdapterBase;
import de.DORMETRO.erfasstterminal.util.ChipScanLogger;
import de.DORMETRO.erfasstterminal.util.CustomSettings;
import de.DORMETRO.erfasstterminal.util.DoubleTapChecker;
import de.DORMETRO.erfasstterminal.util.GPSHelper;
import de.DORMETRO.erfasstterminal.util.GPSMode;
import de.DORMETRO.erfasstterminal.util.GPSTracker;
import de.DORMETRO.erfasstterminal.util.Loading;
import de.DORMETRO.erfasstterminal.util.NetworkStateReceiver;
import de.DORMETRO.erfasstterminal.util.PersonManager;
import de.DORMETRO.erfasstterminal.util.Rights;
import de.DORMETRO.erfasstterminal.util.Time;
import de.DORMETRO.erfasstterminal.util.TimePickerUtil;
import de.DORMETRO.erfasstterminal.util.TimepickerButton;
import de.DORMETRO.erfasstterminal.util.UiFunctions;
import de.DORMETRO.erfasstterminal.util.VersionControl;
import de.eins.zwei.drei.erfasst.terminal.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;

public class MainActivity extends BaseActivity implements NetworkStateReceiver.NetworkStateReceiverListener {
    private View llCheckIn;
    private LinearLayout ll;
    private TextView tv;
    private GPSTracker tracker;
    private GPSHelper helper;
    private Timer t = new Timer();

    private Location currentProjectLocation;
    private String currentTaetigkeit;
    private String currentBaustelle;
    private String currentBauteil;
    private String currentActualBaustelle = null;
    private String currentActualTaetigkeit = null;
    private String currentActualBauteil = null;
    private String currentActualBaubereich = null;
    private String currentText = null;
    private Rights rights;

    private View.OnClickListener originalBeginnClick;
    private View.OnClickListener originalEndeClick;
    private View.OnClickListener originalPauseClick;

    private Loading l;

    /**
     * These guard Pause and Ende against booking twice from quick repeated taps.
     */
    private DoubleTapChecker chkPause;
    private DoubleTapChecker chkEnde;

    /**
     * Tells HandleRounding which booking the time is for.
     */
    private enum ButtonAction {
        BEGIN,
        PAUSE,
        END
    }

    /**
     * Builds the booking screen for a scanned person. It reads and rounds the time and resolves
     * the status on a background thread, then fills the views on the UI thread. A second
     * background pass loads the site buttons and GPS, and a final UI pass wires Beginn, Pause and
     * Ende. The progress dialog is dismissed on both the error and the success path.
     */
    private void checkIn(final Person per, BaustellenErfassung baustellenerfassungsmodus, final boolean isEnterpriseAuthorized) {
        final String Name = per.Name;

        // The per-scan selections are cleared so nothing from the previous person leaks into this
        // booking.
        currentActualBaustelle = null;
        currentActualTaetigkeit = null;
        currentActualBaubereich = null;
        currentActualBauteil = null;
        currentText = null;

        setSleepMode();

        // One logger per scan. It is passed to the Beginn handlers and to the child screens.
        final ChipScanLogger logger = new ChipScanLogger(per.Ident);

        logger.ChipScanned();

        // This is a one-element array so the anonymous Runnables can assign and later dismiss the
        // dialog; a plain final local could not be assigned inside them. Every dismissal is posted
        // through runOnUiThread after the creating runnable, so dialog[0] is set by then.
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
                // The optional sync runs on the background thread before the time and status are
                // read, so both see the refreshed Personalzeiten.
                if (CustomSettings.getSyncWhenChipIsScanned(MainActivity.this.getContext())) {
                    PersonManager.updatePeronalzeiten(MainActivity.this.getContext(), SQLiteAdapterBase.getInstance(MainActivity.this.getContext()), per.Ident);
                }

                final Date originalZeitPunkt = PersonManager.GetUhrzeit(per.Ident, SQLiteAdapterBase.getInstance(MainActivity.this.getContext()), MainActivity.this.getContext());

                // First rounding pass. It covers only the modes whose direction does not depend on
                // the status. The two friendly modes keep the raw time here because the status
                // lookup below needs a time before their direction is known.
                Date Zeitpunkt;
                // The rounding mode and interval are captured as finals so the click handlers use
                // the values from this scan.
                final Rights.Runden rounding = MainActivity.this.rights.Rundung;
                final int roundingInterval = MainActivity.this.rights.Intervall;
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

                // The status is looked up with the first-pass time Zeitpunkt, not the final
                // Zeitpunkt1. hasFollowingTimes below uses the same value.
                MitarbeiterStatus mitarbeiterStatus = SQLiteAdapter.getMitarbeiterStatus(SQLiteAdapterBase.getInstance(MainActivity.this.getContext()), per.Ident, per.ErfassungsModus, MainActivity.this.getContext(), Zeitpunkt);

                //Zwangsabmeldung
                if (per.ErfassungsModus == ErfassungsModus.Standard && MainActivity.this.rights.AutomatischePausenstempelung != null && mitarbeiterStatus == MitarbeiterStatus.Angemeldet) {
                    // The AutomatischePausenstempelung value is multiplied by 60 and rounded to a
                    // whole int. For example, 6.0 becomes 360 and 5.75 becomes 345.
                    Date forcedEnd = PersonManager.getForcedEnd(per.Ident, Zeitpunkt, (int) Math.round(MainActivity.this.rights.AutomatischePausenstempelung.doubleValue() * 60.0), SQLiteAdapterBase.getInstance(MainActivity.this.getContext()), MainActivity.this.getContext());

                    // A non-null forcedEnd books a pause at forcedEnd itself, not at the scan
                    // time. The local status is then switched to Pause so the buttons below offer
                    // Beginn and Ende instead of Pause and Ende.
                    if (forcedEnd != null) {
                        setPause(per.Ident, forcedEnd, rounding, roundingInterval);
                        UiFunctions.AlertDialog(MainActivity.this.getContext(), "Info", "Sie wurden zwangsabgemeldet");
                        mitarbeiterStatus = MitarbeiterStatus.Pause;
                    }
                }

                final MitarbeiterStatus status = mitarbeiterStatus;

                final Boolean hasFollowingTimes = SQLiteAdapter.hasFollowingTimes(SQLiteAdapterBase.getInstance(MainActivity.this.getContext()), per.Ident, Zeitpunkt);

                Date newZeit;
                // Second rounding pass, only for the two status-dependent modes.
                // ARBEITGEBERFREUNDLICH rounds a start (from Abgemeldet or Pause) up and any other
                // booking down. ARBEITNEHMERFREUNDLICH rounds only a start from Abgemeldet down
                // and everything else up. Both need the status, so they cannot run in the first
                // pass.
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
                // Zeitpunkt1 is a mutable Date shared by every handler below. The picker's change
                // listener edits its hours and minutes in place, so the Pause and Ende handlers,
                // which read it at click time, book the edited time. The date part and the seconds
                // stay as they were.
                final Date Zeitpunkt1 = newZeit;

                // The views are looked up on the background thread but only changed inside the UI
                // runnable.
                final View noEdit = llCheckIn.findViewById(R.id.tvUhrzeit);
                final TimepickerButton edit = (TimepickerButton) llCheckIn.findViewById(R.id.bUhrzeit);
                final Button bBeginn = (Button) llCheckIn.findViewById(R.id.bBeginn);
                final Button bPause = (Button) llCheckIn.findViewById(R.id.bPause);
                final Button bEnde = (Button) llCheckIn.findViewById(R.id.bEnde);
                startRunnableOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (status == MitarbeiterStatus.Abgemeldet) {
                            // From Abgemeldet, the ZeitpunktAnmeldenAenderbar right decides
                            // whether the time is editable. For any later booking,
                            // ZeitpunktFolgebuchungAenderbar decides. Exactly one of the text view
                            // and the picker is visible.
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

                        // The picker is configured only when visible. Opening it stops the timer
                        // t, and choosing a time restarts it through startTimer.
                        if (edit.getVisibility() == View.VISIBLE) {
                            edit.setIntervall(MainActivity.this.rights.Intervall);
                            edit.setOnOpenListener(new TimepickerButton.OnOpenListener() {
                                @Override
                                public void onOpen(TimepickerButton instance) {
                                    MainActivity.this.t.cancel();
                                }
                            });
                            edit.setOnChangeListener(new TimepickerButton.OnChangeListener() {
                                @Override
                                public void onChange(TimepickerButton instance, Time newTime) {
                                    Zeitpunkt1.setHours(newTime.getHour());
                                    Zeitpunkt1.setMinutes(newTime.getMinutes());
                                    MainActivity.this.startTimer();
                                }
                            });
                            edit.setTime(new Time(Zeitpunkt1.getHours(), Zeitpunkt1.getMinutes()));
                        }

                        reset();
                        tv.setVisibility(View.GONE);
                        showViews(false);

                        ll.addView(llCheckIn);
                        llCheckIn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

                        // Locale.US keeps the digits fixed regardless of the device language. The
                        // seconds are shown, so rounding to an interval appears as ":00".
                        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss", Locale.US);

                        ((TextView) llCheckIn.findViewById(R.id.tvUhrzeit)).setText(formatter.format(Zeitpunkt1));

                        ((TextView) llCheckIn.findViewById(R.id.tvHallo)).setText("Hallo " + Name);

                        // The site info text shows only in Standard mode. The other modes show
                        // selection buttons instead.
                        llCheckIn.findViewById(R.id.tvBaustellenInfo).setVisibility(baustellenerfassungsmodus == BaustellenErfassung.Standard ? View.VISIBLE : View.GONE);

                        final Button bTextEingabe = (Button) findViewById(R.id.bTextEingabe);
                        // The text button is reused across scans. Its typeface is reset here so
                        // the bold from a previous person's text does not carry over.
                        bTextEingabe.setTypeface(null, Typeface.NORMAL);

                        if (CustomSettings.getShowTextEingabe(MainActivity.this.getContext())) {
                            bTextEingabe.setVisibility(View.VISIBLE);
                            bTextEingabe.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    final EditText input = new EditText(MainActivity.this.getContext());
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
                                                // Empty input stores null rather than an empty
                                                // string. The bold typeface marks that a text is
                                                // pending.
                                                if (TextUtils.isEmpty(text)) {
                                                    MainActivity.this.currentText = null;
                                                    bTextEingabe.setTypeface(null, Typeface.NORMAL);
                                                } else {
                                                    bTextEingabe.setTypeface(null, Typeface.BOLD);
                                                    MainActivity.this.currentText = text;
                                                }
                                                // Entering text leaves only Beginn visible, so the
                                                // text can only be booked with a start. Clearing the
                                                // text does not bring Pause or Ende back.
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

                        final Button enterpriseButton = (Button) findViewById(R.id.bEnterprise);
                        if (isEnterpriseAuthorized) {
                            enterpriseButton.setVisibility(View.VISIBLE);
                            enterpriseButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The first package's launcher activity is tried first. If it
                                    // is missing, the second package is started with the person's
                                    // ident as BenutzerIdent. If neither resolves, only a toast is
                                    // shown.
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

                        // LightingColorFilter(mul, add) with multiplier 0 discards the drawable's
                        // own colour and leaves only the added RGB. 65280 is 0x00FF00 (green),
                        // 16776960 is 0xFFFF00 (yellow) and 16711680 is 0xFF0000 (red). Alpha is
                        // not affected by this filter.
                        bBeginn.getBackground().setColorFilter(new LightingColorFilter(0, 65280));
                        bPause.getBackground().setColorFilter(new LightingColorFilter(0, 16776960));
                        bEnde.getBackground().setColorFilter(new LightingColorFilter(0, 16711680));

                        ((ImageView) findViewById(R.id.ivStatus)).setImageResource(status.resource());

                        startNewRunnable(new Runnable() {
                            @Override
                            public void run() {
                                boolean hasError = false;
                                if (baustellenerfassungsmodus != BaustellenErfassung.Standard) {
                                    try {
                                        // The second argument is true only in
                                        // BaustellenErfassung.Alle mode. Every other non-Standard
                                        // mode passes false.
                                        if (!setBaustellenButton(per.Ident, baustellenerfassungsmodus == BaustellenErfassung.Alle, status, Zeitpunkt1)) {
                                            hasError = true;
                                        } else {
                                            // Tätigkeit, Baubereich and Bauteil all receive
                                            // currentBaustelle, so they run only after
                                            // setBaustellenButton has succeeded. Baubereich and
                                            // Bauteil are also skipped when their settings are
                                            // off.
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

                                // GPS handling. NoGps drops the tracker. A restricted mode without
                                // permission shows a dialog whose two buttons both reset the
                                // screen, and "Einstellungen öffnen" opens this app's settings
                                // page first. GpsWhenAvailable without permission also drops the
                                // tracker. Everything else installs the tracker with the three
                                // buttons.
                                if (MainActivity.this.rights.GpsMode == GPSMode.NoGps) {
                                    resetGpsTracker();
                                } else if (isGPSRestricted(MainActivity.this.rights.GpsMode) && !helper.hasLocationPermission()) {
                                    // The dialog does not stop this runnable. The error check and
                                    // button wiring below still run while it is shown.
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

                                // On error, the progress dialog is dismissed and the screen reset
                                // on the UI thread. No booking handlers are wired in that case.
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
                                    // This Personalzeit is never saved. It only supplies the
                                    // formatted date and start for the lookup. Its Datum is the
                                    // current day rather than the date inside Zeitpunkt1.
                                    Personalzeit personalzeit = new Personalzeit();
                                    personalzeit.Datum = new Date();
                                    personalzeit.Beginn = Zeitpunkt1;

                                    Personalzeit currentPersonalzeit = PersonManager.getCurrentPersonalzeit(per.Ident, personalzeit.getFormattedDatum(), personalzeit.getFormattedBeginn(), SQLiteAdapterBase.getInstance(MainActivity.this.getContext()), MainActivity.this.getContext());

                                    // An existing Personalzeit for this date and start overrides
                                    // the Baustelle, Tätigkeit and Bauteil chosen above. It also
                                    // sets currentProjectLocation, which the distance check at
                                    // Ende uses.
                                    if (currentPersonalzeit != null) {
                                        currentBaustelle = currentPersonalzeit.BaustelleIdent;
                                        currentProjectLocation = getBaustellenLocation(currentPersonalzeit.BaustelleIdent);
                                        currentTaetigkeit = currentPersonalzeit.TaetigkeitIdent;
                                        currentBauteil = currentPersonalzeit.BauteilIdent;

                                        final String tText = getTaetigkeitName(currentPersonalzeit.TaetigkeitIdent);
                                        final String bText = getBaustellenName(currentPersonalzeit.BaustelleIdent);
                                        // The Baubereich and Bauteil names are loaded only when
                                        // their settings are on. A null name leaves the existing
                                        // button text untouched.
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
                                            // The Beginn button's weight is reset to 1 on every
                                            // scan because the same view is reused. Only the Pause
                                            // layouts below widen it to 2, filling the space of
                                            // the hidden Pause button.
                                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bBeginn.getLayoutParams();
                                            params.weight = 1;
                                            bBeginn.setLayoutParams(params);

                                            // The Beginn time is computed once, while the buttons
                                            // are wired. Pause and Ende call HandleRounding again
                                            // when clicked, so a picker change made after this
                                            // point reaches them through Zeitpunkt1.
                                            final Date date = HandleRounding(originalZeitPunkt, Zeitpunkt1, rounding, roundingInterval, ButtonAction.BEGIN);

                                            // Standard and Vorgabe get separate Pause and Ende
                                            // handlers. All other modes never show Pause.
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
                                                                // The double-tap check runs first, so a repeated tap
                                                                // books nothing. The timer is cancelled before the
                                                                // booking.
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

                                                                // The distance is checked before booking. A null
                                                                // result means it could not be decided, and no
                                                                // warning is shown then; the warning also needs
                                                                // getWarnDistanceEnde.
                                                                final Boolean inDistance = baustelleInDistance(currentBaustelle);
                                                                final Date endeDate = HandleRounding(originalZeitPunkt, Zeitpunkt1, rounding, roundingInterval, ButtonAction.END);

                                                                MainActivity.this.t.cancel();
                                                                // A Standard-mode employee in Pause is ended through
                                                                // setStempeluhrInPauseEnde. Every other case uses
                                                                // setEnde with the rounding settings.
                                                                if (status == MitarbeiterStatus.Pause && per.ErfassungsModus == ErfassungsModus.Standard) {
                                                                    setStempeluhrInPauseEnde(per.Ident, endeDate);
                                                                } else {
                                                                    setEnde(per.Ident, endeDate, rounding, roundingInterval);
                                                                }

                                                                // The person is removed from the list whether or not
                                                                // the distance warning is shown. The confirmation
                                                                // follows either directly or after the warning's OK.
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

                                                // From Abgemeldet only Beginn is shown. Angemeldet
                                                // shows Pause and Ende, and Pause shows Beginn and
                                                // Ende.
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
                                                bPause.setVisibility(View.GONE);
                                                bBeginn.setVisibility(View.VISIBLE);
                                                if (status == MitarbeiterStatus.Abgemeldet) {
                                                    bEnde.setVisibility(View.GONE);
                                                    Beginn2Click beginnClick = new Beginn2Click(per, status, date, logger);
                                                    originalBeginnClick = beginnClick;
                                                    beginnClick.Register(bBeginn);
                                                } else {
                                                    bEnde.setVisibility(View.VISIBLE);
                                                    // In the non-Standard modes, Beginn stays visible
                                                    // from Pause only when later times already exist for
                                                    // this person. Pause is never offered in these
                                                    // modes.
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

                                                    // In the non-Standard modes, this Ende handler runs
                                                    // directly on the click thread, not through
                                                    // startNewRunnable. It does not cancel the timer
                                                    // before booking.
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

                                            tracker.triggerOnLocationUpdate();

                                            llCheckIn.findViewById(R.id.bCheckInOverview).setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    l.show();
                                                    Intent dailyOverviewIntent = new Intent(MainActivity.this, DailyOverview.class);
                                                    dailyOverviewIntent.putExtra("pID", per.Ident);
                                                    dailyOverviewIntent.putExtra("pName", Name);
                                                    // The location is read from the tracker when the
                                                    // button is clicked, not when the screen was built.
                                                    dailyOverviewIntent.putExtra("location", tracker.getLocation(rights.GpsMode));
                                                    dailyOverviewIntent.putExtra("logger", logger);
                                                    MainActivity.this.t.cancel();
                                                    // Each child screen uses its own request code: 4 for
                                                    // the overview, 9 for Anträge, 10 for Planung and 8
                                                    // for the account. The timer is cancelled before
                                                    // each one starts.
                                                    startActivityForResult(dailyOverviewIntent, 4);
                                                }
                                            });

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
                                                        startActivityForResult(antraegeUebersichtIntent, 9);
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
                                                        startActivityForResult(planningUebersichtIntent, 10);
                                                    }
                                                });
                                                planungButton.setVisibility(View.VISIBLE);
                                            } else {
                                                planungButton.setVisibility(View.GONE);
                                            }

                                            final Button azkButton = (Button) llCheckIn.findViewById(R.id.bAZKonto);
                                            // The account button needs three things: account sync
                                            // enabled, either the Arbeitszeitkalender feature off
                                            // or the matching right granted, and an existing
                                            // account for this person.
                                            if (VersionControl.syncZeitkonto(MainActivity.this.getContext()) && (!VersionControl.arbeitszeitkalender(MainActivity.this.getContext()) || rights.Arbeitszeitkalender) && PersonManager.hasAZKonto(MainActivity.this.getContext(), per.Ident, MainActivity.this.rights.ArbeitszeitkalenderV4, VersionControl.currentAccountBalanceV4(MainActivity.this.getContext()))) {
                                                // With ArbeitszeitkalenderV4,
                                                // currentAccountBalanceV4 selects between the two V4
                                                // screens. Without it, Arbeitszeitkonto is used.
                                                Class cl = MainActivity.this.rights.ArbeitszeitkalenderV4 ? (VersionControl.currentAccountBalanceV4(MainActivity.this.getContext()) ? CurrentAccountBalancesV4.class : WorkAccountBalancesV4.class) : Arbeitszeitkonto.class;

                                                final Class azk = cl;

                                                azkButton.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        Intent azkIntent = new Intent(getContext(), azk);
                                                        azkIntent.putExtra("personalIdent", per.Ident);
                                                        azkIntent.putExtra("personalName", Name);
                                                        azkIntent.putExtra("logger", logger);
                                                        MainActivity.this.t.cancel();
                                                        startActivityForResult(azkIntent, 8);
                                                    }
                                                });
                                                azkButton.setVisibility(View.VISIBLE);
                                            } else {
                                                azkButton.setVisibility(View.GONE);
                                            }

                                            // The timer starts only after all buttons are wired.
                                            // Any earlier cancel from the picker or the dialogs is
                                            // followed by a new startTimer call.
                                            startTimer();

                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    dialog[0].dismiss();
                                                }
                                            });

                                            // A missing permission is requested here. A location
                                            // update is triggered only if permission is already
                                            // granted.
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
}
