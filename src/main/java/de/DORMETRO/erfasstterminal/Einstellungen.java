/*
 * Builds the settings screen of the terminal. onCreate reads every stored value from
 * CustomSettings into its view and attaches a listener that writes each change straight back,
 * usually with a toast. Long-running work (synchronisation, upload, personnel update, connection
 * tests) goes off the UI thread through startNewRunnable or DbUploader, and view changes come back
 * through runOnUiThread. A single inactivity Timer, restarted by almost every interaction through
 * startTimer, closes the screen with RESULT_OK when it fires. The restart-time dialogs, the app
 * picker dialog and the kiosk permission alert call each other and reopen themselves until the
 * user leaves them.
 */
package de.DORMETRO.erfasstterminal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dormetro.eins.zwei.drei.erfasst.sync.webREST.RESTSyncFactory;

import de.DORMETRO.erfasstterminal.data.BaustellenErfassung;
import de.DORMETRO.erfasstterminal.data.SQLiteAdapterBase;
import de.DORMETRO.erfasstterminal.util.Appauswahl;
import de.DORMETRO.erfasstterminal.util.AppauswahlListAdapter;
import de.DORMETRO.erfasstterminal.util.Appstarten;
import de.DORMETRO.erfasstterminal.util.CustomSettings;
import de.DORMETRO.erfasstterminal.util.DbUploader;
import de.DORMETRO.erfasstterminal.util.Loading;
import de.DORMETRO.erfasstterminal.util.PersonManager;
import de.DORMETRO.erfasstterminal.util.SyncUtil;
import de.DORMETRO.erfasstterminal.util.TopAppManager;
import de.DORMETRO.erfasstterminal.util.UiFunctions;
import de.eins.zwei.drei.erfasst.terminal.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Ansicht mit allen Einstellungen (Sync, Logins, Erscheinungsbild)
 */
public class Einstellungen extends BaseActivity
{
    /**
     * Toast text shown after a stored value has been changed.
     */
    private static final String SUCCESS_MESSAGE = "Erfolgreich gespeichert";
    /**
     * Default inactivity delay in milliseconds (30000 ms = 30 s). Specific actions pass longer
     * delays to startTimer: 120000 for the app picker, 300000 after a sync reset and 900000 for
     * the database upload.
     */
    private static final int TIMER_TIME = 30000;

    /**
     * Shared static list handed to AppauswahlListAdapter when the app picker opens. Nothing in
     * this class fills it, so the picker shows whatever it holds at that moment.
     */
    public static ArrayList<Appauswahl> Appauswahl = new ArrayList<>();

    /**
     * Kept as a field so that a second tap on the upload button can ask isUploading on the same
     * instance and return early.
     */
    private DbUploader uploader;
    /**
     * Replaced on every startTimer call because a cancelled java.util.Timer cannot schedule new
     * tasks.
     */
    private Timer inactivityTimer = new Timer();
    /**
     * Snapshot of the allowed-app string, loaded when the picker opens. Cancelling resets the
     * picker from it, and confirming rebuilds it as a list of package names, each followed by a
     * semicolon.
     */
    private String erlaubteApps;
    /**
     * Held in a field so that the picker's item, confirm and cancel listeners all act on the same
     * adapter instance.
     */
    private AppauswahlListAdapter AppauswahlAdapter;
    /**
     * Progress dialog shown around the personnel update before ChipZuweisung opens. onPause and
     * onDestroy hide it so it does not stay up after the screen goes away.
     */
    private Loading loading = new Loading(getContext(), "L\u00e4dt", "Bitte warten");
    /**
     * Request code for the system security settings launch. onActivityResult compares against it
     * to decide whether to check usage access again.
     */
    private static final int SECURITY_SETTINGS = 152;

    /**
     * Each setting follows the same pattern: load the stored value into the view, then attach the
     * listener. Attaching the listener after setChecked or check means the initial load does not
     * write back or show a toast. The method ends by starting the first inactivity timer.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_einstellungen);
        // Keeps the soft keyboard closed on entry, even though the screen has several EditText
        // fields, until the user taps one.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        //region Setze Versionstext
        try
        {
            // Looks up the app's own package info for the version label. If the lookup throws, the
            // stack trace is printed and the label keeps its layout text.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = "Version "+pInfo.versionName.toString();
            ((TextView)findViewById(R.id.tvVersion)).setText(version);
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            ex.printStackTrace();
        }
        //endregion

        //region Allgemeine Layoutelemente
        uploader = new DbUploader();

        // A tap on the empty background counts as activity: it restarts the timer and closes the
        // keyboard.
        LinearLayout LLayout = (LinearLayout)findViewById(R.id.llEinstellungen);
        LLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startTimer(TIMER_TIME);
                hideKeyboard();
            }
        });

        ScrollView SView = (ScrollView)findViewById(R.id.svEinstellungen);
        // Returning false lets the ScrollView still handle the touch and scroll. The listener only
        // watches touches so it can restart the timer and hide the keyboard.
        SView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                startTimer(TIMER_TIME);
                hideKeyboard();
                return false;
            }
        });

        Button BBack = (Button)findViewById(R.id.bBack);
        BBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Leaving by the back button reports RESULT_OK, the same result the inactivity
                // timer sends when it closes the screen.
                setResult(RESULT_OK);
                finish();
            }
        });

        Button BSettings = (Button)findViewById(R.id.bSettings);
        BSettings.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the system app-details page for this package, addressed by a "package:"
                // URI built from the package name.
                Intent SettingsIntent = new Intent();
                SettingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
                SettingsIntent.setData(uri);
                startActivity(SettingsIntent);
            }
        });
        //endregion

        //region Synchronisationselemente
        Button BSync = findViewById(R.id.bSynchronisieren);
        BSync.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // v2 and touchButton are the same button view. The cast on index 0 requires the
                // button's left compound drawable to be an AnimationDrawable; any other drawable
                // there throws ClassCastException.
                final TextView v2 = findViewById(R.id.bSynchronisieren);
                final Button touchButton = findViewById(R.id.bSynchronisieren);
                // The button stays disabled until the background sync returns, so repeated taps
                // cannot queue more syncs from this screen.
                touchButton.setEnabled(false);
                final android.graphics.drawable.AnimationDrawable d = (android.graphics.drawable.AnimationDrawable)v2.getCompoundDrawables()[0];
                d.start();
                // sync performs blocking network calls, so it runs on the thread startNewRunnable
                // provides and not on the UI thread.
                startNewRunnable(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The boolean from sync is ignored here. The animation stops and the
                        // button comes back in every case, including when sync skipped because
                        // another sync was running or there was no network.
                        SQLiteAdapterBase database = SQLiteAdapterBase.getInstance(getContext());
                        sync(database);
                        d.stop();
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                touchButton.setEnabled(true);
                            }
                        });
                    }
                });
            }
        });

        Button BSyncReset = (Button)findViewById(R.id.bSyncReset);
        BSyncReset.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //region Sync Reset
                startNewRunnable(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        SQLiteAdapterBase database = SQLiteAdapterBase.getInstance(getContext());
                        // resetSync runs on the background thread. The timer is then set to 300000
                        // ms (5 minutes) so the screen stays open during the full sync that
                        // follows.
                        database.resetSync();
                        startTimer(300000);
                        UiFunctions.Toast(getContext(), "Synchronisation zur\u00fcckgesetzt");

                        //region Dann mit der Synchronisation starten (Code wie oben)
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                final Button touchButton = findViewById(R.id.bSynchronisieren);
                                touchButton.setEnabled(false);
                                startNewRunnable(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        TextView v2 = findViewById(R.id.bSynchronisieren);
                                        final android.graphics.drawable.AnimationDrawable d = (android.graphics.drawable.AnimationDrawable)v2.getCompoundDrawables()[0];
                                        d.start();
                                        SQLiteAdapterBase database = SQLiteAdapterBase.getInstance(getContext());
                                        sync(database);
                                        d.stop();
                                        runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                touchButton.setEnabled(true);
                                            }
                                        });
                                    }
                                });
                            }
                        });

                        //endregion
                    }
                });
                //endregion
            }
        });

        Button BDbUpload = (Button)findViewById(R.id.bDbUpload);
        BDbUpload.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The 900000 ms (15 minute) timer is set before the checks, so even a refused tap
                // extends the screen's lifetime.
                startTimer(900000);
                // A second tap while DbUploader is still busy does nothing, so only one upload
                // runs at a time from this instance.
                if(uploader.isUploading()) //already running
                    return;

                if(!SyncUtil.isNetworkAvailable(getContext()))
                {
                    UiFunctions.Toast(getContext(), "Keine Internetverbindung - Upload nicht m\u00f6glich");
                    return; //no connection
                }

                final Button touchButton = findViewById(R.id.bDbUpload);
                // The button is disabled before upload starts and is re-enabled only in the
                // completion callback passed to upload.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        touchButton.setEnabled(false);
                    }
                });

                // The callback passed here shows the finished toast and re-enables the button. It
                // goes through runOnUiThread because it touches views.
                uploader.upload(getContext(), new Runnable()
                {
                    @Override
                    public void run()
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                UiFunctions.Toast(getContext(), "Upload abgeschlossen");
                                touchButton.setEnabled(true);
                            }
                        });
                    }
                });
            }
        });

        Button BChipKomprimieren = (Button)findViewById(R.id.bChipZuweisung);
        BChipKomprimieren.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                startNewRunnable(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Without network nothing is fetched: the timer restarts and an alert asks
                        // for a connection first.
                        if (SyncUtil.isNetworkAvailable(getContext()))
                        {
                            // The inactivity timer is cancelled so the screen cannot close during
                            // the personnel update. It is restarted only in the exception branch,
                            // so after a successful update ChipZuweisung opens with no timer
                            // pending here.
                            inactivityTimer.cancel();
                            loading.show();
                            try
                            {
                                PersonManager.updatePersonal(getContext(), SQLiteAdapterBase.getInstance(getContext()));
                            } catch (Exception e)
                            {
                                e.printStackTrace();
                                startTimer(TIMER_TIME);
                            }
                            loading.hide();

                            // ChipZuweisung opens after the update attempt whether updatePersonal
                            // succeeded or threw.
                            startActivity(new Intent(getContext(), ChipZuweisung.class));
                        } else
                        {
                            startTimer(TIMER_TIME);
                            UiFunctions.AlertDialog(getContext(), "Achtung", "Bitte zuerst Internetverbindung herstellen");
                        }
                    }
                });
            }
        });
        //endregion

        //region Schwellwerteinstellungen
        final EditText ETSchwellwert = (EditText)findViewById(R.id.etSchwellwert);
        // Shows the stored value using its toString form.
        ETSchwellwert.setText(CustomSettings.getSchwellwert(getContext()).toString());

        Button BSchwellwert = (Button)findViewById(R.id.bSchwellwert);
        BSchwellwert.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startTimer(TIMER_TIME);
                hideKeyboard();
                // matches("") is true only for empty text. Any other text must parse as a float,
                // such as "0.5". Text like "." makes Float.valueOf throw and is refused like no value.
                if(!ETSchwellwert.getText().toString().matches(""))
                {
                    try
                    {
                        CustomSettings.setSchwellwert(getContext(), Float.valueOf(ETSchwellwert.getText().toString()));
                        // Reads the value back from storage and shows it, so the field shows the
                        // stored form. For example, typing "5" shows "5.0" after saving.
                        ETSchwellwert.setText(CustomSettings.getSchwellwert(getContext()).toString());
                        UiFunctions.Toast(getContext(), SUCCESS_MESSAGE);
                    }
                    catch (NumberFormatException e)
                    {
                        UiFunctions.AlertDialog(getContext(), "Achtung", "Bitte Wert angeben");
                    }
                }
                else
                {
                    UiFunctions.AlertDialog(getContext(), "Achtung", "Bitte Wert angeben");
                }
            }
        });

        // The stored BaustellenErfassung value picks one of the three radio buttons. check runs
        // before the listener is attached, so loading does not store the value again or show a
        // toast.
        RadioGroup RGBaustellen = (RadioGroup)findViewById(R.id.rgBS);

        BaustellenErfassung bs = CustomSettings.getMitarbeiterOhneBaustelle(getContext());
        int item = 0;
        switch(bs)
        {
            case Keine:
                item = R.id.rbEinstellungenBaustellenKeine;
                break;
            case Standard:
                item = R.id.rbEinstellungenBaustellenStandard;
                break;
            case Alle:
                item = R.id.rbEinstellungenBaustellenAlle;
                break;
        }

        RGBaustellen.check(item);

        // Each radio id stores the matching enum constant. The success toast is shown after every
        // change, whichever button was picked.
        RGBaustellen.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                startTimer(TIMER_TIME);
                switch(checkedId)
                {
                    case R.id.rbEinstellungenBaustellenKeine:
                        CustomSettings.setMitarbeiterOhneBaustelle(getContext(), BaustellenErfassung.Keine);
                        break;

                    case R.id.rbEinstellungenBaustellenStandard:
                        CustomSettings.setMitarbeiterOhneBaustelle(getContext(), BaustellenErfassung.Standard);
                        break;

                    case R.id.rbEinstellungenBaustellenAlle:
                        CustomSettings.setMitarbeiterOhneBaustelle(getContext(), BaustellenErfassung.Alle);
                        break;
                }
                UiFunctions.Toast(getContext(), SUCCESS_MESSAGE);
            }
        });

        //region Empfangseinstellungen
        CheckBox CBEmail = (CheckBox)findViewById(R.id.cbEinstellungenEmail);
        // The check state is loaded before the listener is attached, so the initial state is not
        // written back and no toast appears. The other plain checkboxes below follow the same
        // pattern.
        CBEmail.setChecked(CustomSettings.getNotificationEmail(getContext()));
        CBEmail.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                startTimer(TIMER_TIME);
                CustomSettings.setNotificationEmail(getContext(), isChecked);
                UiFunctions.Toast(getContext(), SUCCESS_MESSAGE);
            }
        });

        CheckBox CBNetworkChange = (CheckBox)findViewById(R.id.cbNetworkChange);
        // Loads the stored network-state flag; toggling the box stores it again at once.
        CBNetworkChange.setChecked(CustomSettings.getShowNetworkState(getContext()));
        CBNetworkChange.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                startTimer(TIMER_TIME);
                CustomSettings.setShowNetworkState(getContext(), isChecked);
                UiFunctions.Toast(getContext(), SUCCESS_MESSAGE);
            }
        });
        //endregion

        //region Baubereiche/Bauteile
        CheckBox CBObdBaubereiche = (CheckBox)findViewById(R.id.cbEinstellungenBaubereiche);
        // Loads the stored Baubereiche flag; the listener stores every toggle and restarts the
        // timer.
        CBObdBaubereiche.setChecked(CustomSettings.getShowBaubereiche(getContext()));
        CBObdBaubereiche.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                startTimer(TIMER_TIME);
                CustomSettings.setShowBaubereiche(getContext(), isChecked);
                UiFunctions.Toast(getContext(), SUCCESS_MESSAGE);
            }
        });

        CheckBox CBObdBauteile = (CheckBox)findViewById(R.id.cbEinstellungenBauteile);
        // Loads the stored Bauteile flag; the listener stores every toggle and restarts the timer.
        CBObdBauteile.setChecked(CustomSettings.getShowBauteile(getContext()));
        CBObdBauteile.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                startTimer(TIMER_TIME);
                CustomSettings.setShowBauteile(getContext(), isChecked);
                UiFunctions.Toast(getContext(), SUCCESS_MESSAGE);
            }
        });
        //endregion

        //region Letztes Projekt
        CheckBox CBObdProject = (CheckBox)findViewById(R.id.cbAlwaysShowLastProject);
        // Loads the stored last-project flag; the listener stores every toggle and restarts the
        // timer.
        CBObdProject.setChecked(CustomSettings.getAlwaysShowLastProject(getContext()));
        CBObdProject.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                startTimer(TIMER_TIME);
                CustomSettings.setAlwaysShowLastProject(getContext(), isChecked);
                UiFunctions.Toast(getContext(), SUCCESS_MESSAGE);
            }
        });
        //endregion

        //region Sortierung nach letzter Entfernung
        CheckBox CBSortByDistance = (CheckBox)findViewById(R.id.cbEinstellungenSortByDistance);
        // Loads the stored sort-by-distance flag; the listener stores every toggle and restarts
        // the timer.
        CBSortByDistance.setChecked(CustomSettings.getProjectSortByDistance(getContext()));
        CBSortByDistance.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                startTimer(TIMER_TIME);
                CustomSettings.setProjectSortByDistance(getContext(), isChecked);
                UiFunctions.Toast(getContext(), SUCCESS_MESSAGE);
            }
        });
        //endregion

        //region Standard-Timeouteinstellungen
        final EditText ETTimeout = (EditText)findViewById(R.id.etDefaultTimeout);
        // The timeout is stored in milliseconds and shown in seconds through float division. For
        // example, 2500 is shown as "2.5" and 30000 as "30.0".
        ETTimeout.setText(String.valueOf((float)CustomSettings.getDefaultTimeout(getContext())/1000));

        Button BTimeout = (Button)findViewById(R.id.bDefaultTimeout);
        BTimeout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startTimer(TIMER_TIME);
                hideKeyboard();
                if(!ETTimeout.getText().toString().matches(""))
                {
                    try
                    {
                        // Converts the seconds entered into rounded milliseconds. "2.5" becomes
                        // 2500, and "0.0004" rounds to 0.
                        CustomSettings.setDefaultTimeout(getContext(), Math.round(Float.valueOf(ETTimeout.getText().toString())*1000));
                        UiFunctions.Toast(getContext(), SUCCESS_MESSAGE);
                    }
                    catch (NumberFormatException e)
                    {
                        UiFunctions.AlertDialog(getContext(), "Achtung", "Bitte Wert eingeben");
                    }
                }
                else
                {
                    UiFunctions.AlertDialog(getContext(), "Achtung", "Bitte Wert eingeben");
                }
            }
        });
        //endregion

        //region Ruhemodus nach Timeout in Minuten
        final EditText ETSleepMode = (EditText)findViewById(R.id.etSleepTimer);
        // The field is empty when the stored value is -1, which means sleep mode is off.
        ETSleepMode.setText(getSleepTimerText());

        Button BSleepMode = (Button)findViewById(R.id.bSleepTimer);
        BSleepMode.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startTimer(TIMER_TIME);
                hideKeyboard();
                // An empty field gives -1, which turns sleep mode off. Otherwise the text is
                // parsed as whole minutes, so "15" stores 15.
                int minutes = getSleepTimerValue(ETSleepMode);
                CustomSettings.setTimeToSleepMode(getContext(), minutes);
                UiFunctions.Toast(getContext(), SUCCESS_MESSAGE);
            }
        });
        //endregion

        //region Neustarteinstellungen

        //region Bluetooth-Leser Neustartzeit
        Button BRestartBT = findViewById(R.id.bRestartBluetoothTime);
        // The layout's button text is replaced. The button only opens the list of stored times.
        BRestartBT.setText("Zeiten anzeigen");

        BRestartBT.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideKeyboard();
                // The stored value is a "-"-separated list of HH:mm:ss times. If it is empty,
                // split gives a one-element array holding "", which the dialog shows as one blank
                // entry.
                timesToRestartDialog(CustomSettings.getBluetoothRestartTime(getContext()).split("-"),  "Bluetooth");
            }
        });

        CheckBox CBRestartBluetoothTime = findViewById(R.id.bRestartBluetoothTimeStatus);
        CBRestartBluetoothTime.setChecked(CustomSettings.getBluetoothRestartTimeEnable(getContext()));
        CBRestartBluetoothTime.setText(CustomSettings.getBluetoothRestartTimeEnable(getContext())?"Aktiviert":"Deaktiviert");
        // Uses onClick instead of a check-change listener. The stored flag is flipped first, then
        // the box and its label are set from storage, so the view always matches what was saved.
        CBRestartBluetoothTime.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideKeyboard();
                CustomSettings.setBluetoothRestartTimeEnable(getContext(), !CustomSettings.getBluetoothRestartTimeEnable(getContext()));
                CBRestartBluetoothTime.setChecked(CustomSettings.getBluetoothRestartTimeEnable(getContext()));
                CBRestartBluetoothTime.setText(CustomSettings.getBluetoothRestartTimeEnable(getContext())?"Aktiviert":"Deaktiviert");
                // If no time is stored, "00:00:00" is written so the list has a real entry. This
                // runs after every click, whether the feature was enabled or disabled.
                if(CustomSettings.getBluetoothRestartTime(getContext()) == null || CustomSettings.getBluetoothRestartTime(getContext()).equals(""))
                    CustomSettings.setBluetoothRestartTime(getContext(), "00:00:00");
            }
        });

        // The whole Bluetooth restart row is hidden when no reader address is stored and the
        // experimental BLE option is off.
        if(CustomSettings.getBluetoothReaderAddress(getContext()) == null && !CustomSettings.getUseExperimentalBle(getContext()))
        {
            CBRestartBluetoothTime.setVisibility(View.GONE);
            BRestartBT.setVisibility(View.GONE);
            findViewById(R.id.tvRestartBluetooth).setVisibility(View.GONE);
        }
        //endregion

        //region W-Lan Neustartzeit
        Button BRestartW = findViewById(R.id.bRestartWLanTime);
        // The WLan row works like the Bluetooth row above, but it is always visible.
        BRestartW.setText("Zeiten anzeigen");

        BRestartW.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideKeyboard();
                // Opens the restart-time list with the stored WLan times and the key "WLan", which
                // showFeatureHourPicker uses to choose the setting to write.
                timesToRestartDialog(CustomSettings.getWLanRestartTime(getContext()).split("-"), "WLan");
            }
        });

        CheckBox CBRestartWLanTime = findViewById(R.id.cbRestartWLanTimeStatus);
        CBRestartWLanTime.setChecked(CustomSettings.getWLanRestartTimeEnable(getContext()));
        CBRestartWLanTime.setText(CustomSettings.getWLanRestartTimeEnable(getContext())?"Aktiviert":"Deaktiviert");
        CBRestartWLanTime.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideKeyboard();
                // The stored flag is flipped, then the box and label are read back from storage.
                // An empty time list is seeded with "00:00:00".
                CustomSettings.setWLanRestartTimeEnable(getContext(), !CustomSettings.getWLanRestartTimeEnable(getContext()));
                CBRestartWLanTime.setChecked(CustomSettings.getWLanRestartTimeEnable(getContext()));
                CBRestartWLanTime.setText(CustomSettings.getWLanRestartTimeEnable(getContext())?"Aktiviert":"Deaktiviert");
                if(CustomSettings.getWLanRestartTime(getContext()) == null || CustomSettings.getWLanRestartTime(getContext()).equals(""))
                    CustomSettings.setWLanRestartTime(getContext(), "00:00:00");
            }
        });
        //endregion

        //region Terminal-Neustartzeit
        Button BTerminalSuicideTime = findViewById(R.id.bTerminalSuicideTime);
        // The Terminal row works like the WLan row and is stored under the key "Terminal".
        BTerminalSuicideTime.setText("Zeiten anzeigen");

        BTerminalSuicideTime.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideKeyboard();
                // Opens the restart-time list with the stored terminal times and the key
                // "Terminal".
                timesToRestartDialog(CustomSettings.getTerminalSuicideTime(getContext()).split("-"), "Terminal");
            }
        });

        CheckBox CBTerminalStatus = findViewById(R.id.cbTerminalSuicideStatus);
        CBTerminalStatus.setChecked(CustomSettings.getTerminalSuicideTimeEnable(getContext()));
        CBTerminalStatus.setText(CustomSettings.getTerminalSuicideTimeEnable(getContext())?"Aktiviert":"Deaktiviert");
        CBTerminalStatus.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideKeyboard();
                // The stored flag is flipped, then the box and label are read back from storage.
                // An empty time list is seeded with "00:00:00".
                CustomSettings.setTerminalSuicideTimeEnable(getContext(), !CustomSettings.getTerminalSuicideTimeEnable(getContext()));
                CBTerminalStatus.setChecked(CustomSettings.getTerminalSuicideTimeEnable(getContext()));
                CBTerminalStatus.setText(CustomSettings.getTerminalSuicideTimeEnable(getContext())?"Aktiviert":"Deaktiviert");
                if(CustomSettings.getTerminalSuicideTime(getContext()) == null || CustomSettings.getTerminalSuicideTime(getContext()).equals(""))
                    CustomSettings.setTerminalSuicideTime(getContext(), "00:00:00");
            }
        });
        //endregion

        //endregion

        //region Offline-Erfassung

        //region Mitarbeiterliste statt Mitarbeiterbild
        //region Synchronisation ausblenden, wenn die gespeicherten Mitarbeiter angezeigt werden und anders herum
        final CheckBox CBShowMitarbeiter = findViewById(R.id.cbMitarbeiterListe);
        // These three boxes are linked. Checking the employee list clears the other two, and
        // checking either of the other two clears the employee list.
        final CheckBox CBShowSyncState = findViewById(R.id.cbSyncState);
        final CheckBox CBShowSystemInfos = findViewById(R.id.cbSystemInfos);
        CBShowMitarbeiter.setChecked(CustomSettings.getShowMitarbeiterList(getContext()));
        CBShowMitarbeiter.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                startTimer(TIMER_TIME);

                CustomSettings.setShowMitarbeiterList(getContext(), isChecked);
                // setChecked(false) on another box fires that box's listener only if its state
                // actually changes. That listener then stores false again, restarts the timer and
                // shows a second toast.
                if(isChecked)
                {
                    CustomSettings.setShowNoSyncedData(getContext(), false);
                    CBShowSyncState.setChecked(false);
                    CustomSettings.setShowSystemInfos(getContext(), false);
                    CBShowSystemInfos.setChecked(false);
                }
                UiFunctions.Toast(getContext(), SUCCESS_MESSAGE);
            }
        });

        CBShowSyncState.setChecked(CustomSettings.getShowNoSyncedData(getContext()));
        CBShowSyncState.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                startTimer(TIMER_TIME);
                CustomSettings.setShowNoSyncedData(getContext(), isChecked);
                // Only checking this box affects the employee list. Unchecking it leaves the other
                // boxes as they are.
                if(isChecked)
                {
                    CustomSettings.setShowMitarbeiterList(getContext(), false);
                    CBShowMitarbeiter.setChecked(false);
                }
                UiFunctions.Toast(getContext(), SUCCESS_MESSAGE);
            }
        });

        CBShowSystemInfos.setChecked(CustomSettings.getShowSystemInfos(getContext()));
        CBShowSystemInfos.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                startTimer(TIMER_TIME);
                CustomSettings.setShowSystemInfos(getContext(), isChecked);
                // Like the sync-state box: checking it clears the employee list, and unchecking it
                // changes nothing else.
                if(isChecked)
                {
                    CustomSettings.setShowMitarbeiterList(getContext(), false);
                    CBShowMitarbeiter.setChecked(false);
                }
                UiFunctions.Toast(getContext(), SUCCESS_MESSAGE);
            }
        });
        //endregion
        //endregion

        //region Warnungen bei großem Abstand bei Beginn/Ende
        CheckBox CBWarnBeginn = (CheckBox)findViewById(R.id.cbWarnungBaustelleBeginn);
        // Loads the stored flag for the distance warning at start. The listener stores each
        // toggle.
        CBWarnBeginn.setChecked(CustomSettings.getWarnDistanceBeginn(getContext()));
        CBWarnBeginn.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                startTimer(TIMER_TIME);
                CustomSettings.setWarnDistanceBeginn(getContext(), isChecked);
                UiFunctions.Toast(getContext(), SUCCESS_MESSAGE);
            }
        });

        CheckBox CBWarnEnde = (CheckBox)findViewById(R.id.cbWarnungBaustelleEnde);
        // Loads the stored flag for the distance warning at end. The listener stores each toggle.
        CBWarnEnde.setChecked(CustomSettings.getWarnDistanceEnde(getContext()));
        CBWarnEnde.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                startTimer(TIMER_TIME);
                CustomSettings.setWarnDistanceEnde(getContext(), isChecked);
                UiFunctions.Toast(getContext(), SUCCESS_MESSAGE);
            }
        });
        //endregion

        //region Textbox zum Beginn/Ende erfassen
        CheckBox CBTextbox = (CheckBox)findViewById(R.id.cbTextEingabe);
        // Loads the stored flag for the text input box. The listener stores each toggle.
        CBTextbox.setChecked(CustomSettings.getShowTextEingabe(getContext()));
        CBTextbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                startTimer(TIMER_TIME);
                CustomSettings.setShowTextEingabe(getContext(), isChecked);
                UiFunctions.Toast(getContext(), SUCCESS_MESSAGE);
            }
        });
        //endregion

        //region Kiosk-Mode
        CheckBox CBKioskModusEnabled = (CheckBox)findViewById(R.id.cbKioskModeEnabled);
        CBKioskModusEnabled.setChecked(CustomSettings.getKioskModusEnabled(getContext()));
        CBKioskModusEnabled.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                startTimer(TIMER_TIME);
                CustomSettings.setKioskModusEnabled(getContext(),isChecked);
                // When kiosk mode is turned on, the flag is stored first, then two conditions are
                // checked separately. Either one, or both, can show a dialog.
                if(isChecked) //only if the user wants to activate the Kiosk-Mode
                {
                    // If this app is not the preferred home launcher, the user is told to pick it
                    // with "Immer" after pressing Home.
                    if(!isMyLauncherDefault())
                        UiFunctions.AlertDialog(getContext(), "Kiosk-Modus", "Um den Kiosk-Modus komplett zu aktivieren, drücken Sie den Home-Button, wählen Sie diese Anwendung und klicken anschließend auf 'Immer'.");
                    // showSecurityAlert appears only when TopAppManager reports that usage access
                    // is missing.
                    if(!TopAppManager.PermissionGranted(getContext())) //only show the alert if the usage access is missing
                        showSecurityAlert();
                }
                else
                {
                    // Turning kiosk mode off removes the preferred-activity defaults held by this
                    // package, so this app is no longer set as the default home.
                    getPackageManager().clearPackagePreferredActivities(getContext().getPackageName());
                }
                UiFunctions.Toast(getContext(), SUCCESS_MESSAGE);
            }
        });
        //endregion

        //region Nach Scan des Chips sofort Synchronisieren
        CheckBox CBSyncScan = (CheckBox)findViewById(R.id.cbSyncScan);
        // Loads the stored flag for syncing after a chip scan. The listener stores each toggle.
        CBSyncScan.setChecked(CustomSettings.getSyncWhenChipIsScanned(getContext()));
        CBSyncScan.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                startTimer(TIMER_TIME);
                CustomSettings.setSyncWhenChipIsScanned(getContext(), isChecked);
                UiFunctions.Toast(getContext(), SUCCESS_MESSAGE);
            }
        });
        //endregion

        //region NFC-Einstellungen
        setNfcSettingsVisibility();
        CheckBox NFCSettingcheckBox = findViewById(R.id.cbShowNfcSettings);
        NFCSettingcheckBox.setChecked(CustomSettings.getShowNfcSettings(getContext()));
        NFCSettingcheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                startTimer(TIMER_TIME);
                CustomSettings.setShowNfcSettings(getContext(), isChecked);
                UiFunctions.Toast(getContext(), SUCCESS_MESSAGE);
            }
        });
        //endregion

        //region Small Sync
        CheckBox CBSmallSync= (CheckBox)findViewById(R.id.cbSmallSync);
        // Loads the stored small-sync flag. The listener stores each toggle.
        CBSmallSync.setChecked(CustomSettings.getSmallSync(getContext()));
        CBSmallSync.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                startTimer(TIMER_TIME);
                CustomSettings.setSmallSync(getContext(), isChecked);
                UiFunctions.Toast(getContext(), SUCCESS_MESSAGE);
            }
        });
        //endregion
        //endregion

        //region Login/Email Konfiguration
        //region Login
        final EditText etUsername= (EditText)findViewById(R.id.etEinstellungenUsername);
        final EditText etPassword= (EditText)findViewById(R.id.etEinstellungenPassword);
        final EditText etServiceURL= (EditText)findViewById(R.id.etEinstellungenServiceurl);
        etUsername.setText(CustomSettings.getUsername(getContext()));
        etPassword.setText(CustomSettings.getPassword(getContext()));
        etServiceURL.setText(CustomSettings.getServiceURL(getContext()));

        Button bEinstellungenAppwahl= (Button)findViewById(R.id.bEinstellungenAppwahl);
        bEinstellungenAppwahl.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                zeigeAppauswahl();
            }
        });

        Button bEinstellungenLoginSave = findViewById(R.id.bEinstellungenLoginSave);
        bEinstellungenLoginSave.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startTimer(TIMER_TIME);
                final String username = etUsername.getText().toString();
                final String password = etPassword.getText().toString();
                // An empty URL field falls back to the stored URL, so saving with only a username
                // and password keeps the old address.
                final String serviceURL = etServiceURL.getText().toString().matches("")?CustomSettings.getServiceURL(getContext()):etServiceURL.getText().toString();
                // The connection tests call the web service, so the whole check runs in a
                // background task. The values were read from the fields on the UI thread
                // beforehand.
                startNewRunnable(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        startTimer(TIMER_TIME);
                        // matches("") is true only for the empty string, so a username or password
                        // made only of spaces counts as given.
                        if (!username.matches("") && !password.matches("")) {
                            Loading loading = new Loading(getContext(), "L\u00e4dt", "Bitte warten...");
                            loading.show();
                            // The && operator means the user test runs only if the connection test
                            // passes, and the version check runs only after both pass. Username,
                            // password and URL are stored together, and only when all three checks
                            // succeed.
                            if (testConnection(serviceURL, username, password) && testUserConnection(serviceURL, username, password)) {
                                if (isCorrectVersion(serviceURL)) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            CustomSettings.setUsername(getContext(), username);
                                            CustomSettings.setPassword(getContext(), password);
                                            CustomSettings.setServiceURL(getContext(), serviceURL);
                                            UiFunctions.Toast(getContext(), SUCCESS_MESSAGE);
                                        }
                                    });
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            UiFunctions.AlertDialog(getContext(), "Achtung", "Die Version Ihres Webservice wird nicht vom Terminal unterstützt.");
                                        }
                                    });
                                }
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        UiFunctions.AlertDialog(getContext(), "Achtung", "Verbindung zum Webservice konnte nicht hergestellt werden, trotzdem fortfahren");
                                    }
                                });
                            }
                            // The loading dialog is hidden after any outcome of the tests. The
                            // empty-field branch never shows it.
                            loading.hide();
                        } else {
                            UiFunctions.AlertDialog(getContext(), "Achtung", "Benutzername und Passwort angeben.");
                        }
                    }
                });
            }
        });

        final EditText etEmail = findViewById(R.id.etEinstellungenEmail);
        etEmail.setText(CustomSettings.getAdminEmail(getContext()));
        Button bEmail = (Button)findViewById(R.id.bEinstellungenEmail);
        bEmail.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startTimer(TIMER_TIME);
                // The input is trimmed, validated against Patterns.EMAIL_ADDRESS, and stored in
                // its trimmed form.
                String email = etEmail.getText().toString().trim();
                if (android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches())
                {
                    CustomSettings.setAdminEmail(getContext(), email);
                    UiFunctions.Toast(getContext(), SUCCESS_MESSAGE);
                }
                else
                {
                    UiFunctions.AlertDialog(getContext(), "Achtung", "Bitte g\u00fcltige Email-Adresse angeben.");
                }
            }
        });

        ImageButton ibEinstellungenServiceUrl = findViewById(R.id.ibEinstellungenServiceUrl);
        ibEinstellungenServiceUrl.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Enables the URL field, puts the cursor after the last character and focuses it,
                // so the user can edit the address right away.
                etServiceURL.setEnabled(true);
                etServiceURL.setSelection(etServiceURL.length());
                etServiceURL.requestFocus();
            }
        });

        //endregion

        //endregion

        startTimer(TIMER_TIME);
    }

    //region Neustarteinstellungen helfer

    //region TimedBluetoothRestart helfer
    private boolean isTimedBluetoothRestartEnabled()
    {
        return CustomSettings.getBluetoothRestartTimeEnable(getContext());
    }

    /**
     * Lists the given times. Tapping an entry edits it at its index, "Hinzufügen" adds a new time
     * (index -1), and "Abbrechen" only closes the list. function is one of "Bluetooth", "WLan" or
     * "Terminal" and is passed through to choose where changes are stored.
     */
    public void timesToRestartDialog(final String[] times, final String function)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Neustartzeiten: " + function);
        // which is the index of the tapped entry in times, so the picker edits exactly that
        // element.
        builder.setItems(times, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                showFeatureHourPicker(times, function, which);
            }
        });
        //Also here in the event of adding a new time to the array
        builder.setPositiveButton("Hinzufügen", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                //add a new index for the selected entry
                showFeatureHourPicker(times, function, -1);
            }
        });
        AlertDialog dlg = builder.create();
        // The neutral button is attached to the created dialog instead of the builder. It only
        // dismisses the list.
        dlg.setButton(AlertDialog.BUTTON_NEUTRAL, "Abbrechen", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        //endregion
        dlg.show();
    }

    /**
     * The picker starts at the current time when adding. When editing a non-empty entry, it starts
     * at that entry's hour and minute.
     */
    public void showFeatureHourPicker(final String[] times, final String function, final int id)
    {
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);

        // Takes the first two ":"-separated parts of the entry. For example, "06:30:00" gives hour
        // 6 and minute 30, and the seconds are ignored.
        if(id >= 0 && !times[id].equals(""))
        {
            hour = Integer.parseInt(times[id].split(":")[0]);
            minute = Integer.parseInt(times[id].split(":")[1]);
        }

        TimePickerDialog.OnTimeSetListener mTimeSetListener =
                new TimePickerDialog.OnTimeSetListener() {
                    public void onTimeSet(android.widget.TimePicker view, int hourOfDay, int minuteOfHour) {
                        //Add the time into the array
                        String minuteOfHourString = minuteOfHour < 10?"0"+String.valueOf(minuteOfHour):String.valueOf(minuteOfHour);
                        String hourString = hourOfDay < 10?"0"+String.valueOf(hourOfDay):String.valueOf(hourOfDay);
                        String newTime = hourString+":"+minuteOfHourString+":"+"00";

                        String toSave = "";
                        // In add mode the new time is appended. For example,
                        // ["06:30:00","18:00:00"] plus 07:05 becomes "06:30:00-18:00:00-07:05:00".
                        if(id == -1) //nothing selected, add a new entry
                        {
                            // A first element of "" means the stored string was empty. Overwriting
                            // it avoids saving "-07:05:00" with an empty first entry.
                            if(times[0].equals(""))
                            {
                                times[0] = newTime; //the default value was set to "", so overwrite it
                                toSave = TextUtils.join("-", times);
                            }
                            else
                            {
                                //simply append by joining with the new value
                                toSave = TextUtils.join("-", times) + "-" + newTime;
                            }
                        }
                        else //modify the selected entry
                        {
                            // In edit mode only the selected element is replaced. For example,
                            // index 1 of ["06:30:00","18:00:00"] set to 19:00 gives
                            // "06:30:00-19:00:00".
                            times[id] = newTime;
                            toSave = TextUtils.join("-", times);
                        }

                        // The function key decides which setting is written. A key other than the
                        // three known ones writes nothing, but the list still reopens.
                        if(function.equals("Bluetooth"))
                            CustomSettings.setBluetoothRestartTime(getContext(), toSave);
                        if(function.equals("WLan"))
                            CustomSettings.setWLanRestartTime(getContext(), toSave);
                        if(function.equals("Terminal"))
                            CustomSettings.setTerminalSuicideTime(getContext(), toSave);

                        //Reopen the dialog with the saved entry, so the user can check it
                        timesToRestartDialog(toSave.split("-"), function);
                    }
                };

        // A 24-hour picker in the Holo light dialog theme, preset to the hour and minute chosen
        // above.
        final TimePickerDialog dlg = new TimePickerDialog(getContext(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar,mTimeSetListener, hour, minute, true);
        dlg.setTitle("Wähle eine Uhrzeit zum Neustarten: " + function);

        // "Löschen" removes the edited entry. In add mode it only closes the picker, and the list
        // does not reopen.
        dlg.setButton(AlertDialog.BUTTON_NEGATIVE, "Löschen", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                //if the id is negative, the list was opened to add a new time. canceling this automatically does not add a new value
                if(id == -1)
                    return;

                //if it was a modification (button available for modification but not for adding, the selected entry will be deleted
                StringBuilder sb = new StringBuilder();
                // Rebuilds the list without index id, adding "-" only once sb already holds text.
                // For example, ["06:30:00","18:00:00","07:05:00"] with id 1 gives
                // "06:30:00-07:05:00".
                sb.append("");
                //this string builder will hold all elements without the element at index id
                for(int i = 0; i < times.length; i++)
                {
                    if(id != i)
                    {
                        //add the "separator" if the stringBuilder is not empty
                        if (!sb.toString().equals(""))
                            sb.append("-");

                        sb.append(times[i]); //appends the time at the selected position
                    }
                }

                String toSave = sb.toString();

                if(function.equals("Bluetooth"))
                {
                    CustomSettings.setBluetoothRestartTime(getContext(), toSave);
                    // When the last time is deleted, the feature is switched off both in storage
                    // and on its checkbox. The reopened list then shows one blank entry.
                    if(toSave.equals("")) //no times left, disable the function
                    {
                        CheckBox CBRestartBluetoothTime = findViewById(R.id.bRestartBluetoothTimeStatus);
                        CBRestartBluetoothTime.setChecked(false);
                        CBRestartBluetoothTime.setText("Deaktiviert");
                        CustomSettings.setBluetoothRestartTimeEnable(getContext(), false);
                    }
                }
                if(function.equals("WLan"))
                {
                    CustomSettings.setWLanRestartTime(getContext(), toSave);
                    if(toSave.equals("")) //no times left, disable the function
                    {
                        CheckBox CBRestartWLanTime = findViewById(R.id.cbRestartWLanTimeStatus);
                        CBRestartWLanTime.setChecked(false);
                        CBRestartWLanTime.setText("Deaktiviert");
                        CustomSettings.setWLanRestartTimeEnable(getContext(), false);
                    }
                }
                if(function.equals("Terminal"))
                {
                    CustomSettings.setTerminalSuicideTime(getContext(), toSave);
                    if(toSave.equals("")) //no times left, disable the function
                    {
                        CheckBox CBTerminalSuicideTime = findViewById(R.id.cbTerminalSuicideStatus);
                        CBTerminalSuicideTime.setChecked(false);
                        CBTerminalSuicideTime.setText("Deaktiviert");
                        CustomSettings.setTerminalSuicideTimeEnable(getContext(), false);
                    }
                }

                //Reopen the dialog with the saved entry, so the user can check it
                timesToRestartDialog(toSave.split("-"), function);
            }
        });

        //Reopen the Dialog instead of cancelling at once
        dlg.setButton(AlertDialog.BUTTON_NEUTRAL, "Abbrechen", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface d, int which)
            {
                // Closes the picker and shows the list again with the array it was opened with.
                // This path writes nothing to storage.
                dlg.dismiss();
                //Reopen the dialog with the still available list
                timesToRestartDialog(times, function);
            }
        });
        //endregion

        //region Dialog window transparent
        Objects.requireNonNull(dlg.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        //endregion

        dlg.show();
    }
    //endregion

    //region NFC Settings
    /**
     * Zeigt die NFC-Einstellungen an, wenn der Scanvorgang mit NFC verfügbar ist
     */
    private void setNfcSettingsVisibility()
    {
        // getDefaultAdapter returns null on devices without NFC hardware. The NFC layout is shown
        // only when an adapter exists.
        NfcManager manager = (NfcManager) getSystemService(Context.NFC_SERVICE);
        NfcAdapter adapter = manager.getDefaultAdapter();
        LinearLayout LL_NfcSettings = (LinearLayout)findViewById(R.id.LayoutNfcSettings);

        if (adapter != null)
        {
            LL_NfcSettings.setVisibility(View.VISIBLE);
        }
        else
        {
            LL_NfcSettings.setVisibility(View.GONE);
        }
    }
    //endregion

    //region SleepMode helfer
    private String getSleepTimerText()
    {
        // The sleep time is stored in minutes, with -1 meaning off. That value is shown as an
        // empty field, and any other value as its number.
        int minutes = CustomSettings.getTimeToSleepMode(getContext()); //in Minuten
        if(minutes == -1) //disabled
        {
            return "";
        }
        else
        {
            return String.valueOf(minutes);
        }
    }

    /**
     * This reverses getSleepTimerText: empty text gives -1, and any other text goes through
     * Integer.valueOf, so "15" gives 15.
     */
    private int getSleepTimerValue(EditText et)
    {
        String value = et.getText().toString();
        if(value.equals(""))
        {
            return -1; //disabled
        }
        else
        {
            return Integer.valueOf(value);
        }
    }
    //endregion

    //region Helferfunktionen - Versionskontrolle, WebService-Aufrufe
    /**
     * Testet, ob die Version des Webservices korrekt ist.
     *
     * @return ob die Version des Webservices korrekt ist.
     */
    private Boolean isCorrectVersion(String url)
    {
        // Drops the last six characters of the service version string, splits the rest on dots and
        // compares it part by part with "2.3.7". For example, "2.3.10" followed by six more
        // characters becomes ["2","3","10"].
        String serviceVersion = getServiceVersion(url);
        String[] version = serviceVersion.substring(0, serviceVersion.length()-6).split("\\.");
        String[] minimumVersion = "2.3.7".split("\\.");
        int i = 0;

        // Moves past the leading parts that are equal as strings, stopping at the end of the
        // shorter array.
        while (i < version.length && i < minimumVersion.length && version[i].equals(minimumVersion[i]))
        {
            i++;
        }

        // At the first differing part, the two parts are compared as integers. "2.4.0" gives 4 ≥
        // 3, so true; "2.3.6" gives 6 < 7, so false; "2.3.10" gives 10 ≥ 7, so true, which a plain
        // string comparison would get wrong.
        if (i < version.length && i < minimumVersion.length)
        {
            return Integer.valueOf(version[i]).compareTo(Integer.valueOf(minimumVersion[i])) >= 0;
        }
        else
        {
            return version.length >= minimumVersion.length;
        }
    }

    /**
     * Testet die Verbindung zum aktuellen WebService.
     *
     * @return ob ein Verbindung zum WebService bestand.
     */
    private Boolean testConnection(String url, String username, String password)
    {
        // Delegates to RESTSyncFactory with the values typed into the fields, not the stored ones,
        // so a new login can be tested before it is saved.
        return RESTSyncFactory.testConnection(getContext(), url, username, password);
    }

    private Boolean testUserConnection(String url, String username, String password)
    {
        // The second check in the save flow. It runs only after testConnection has returned true.
        return RESTSyncFactory.testUserConnection(getContext(), url, username, password);
    }

    /**
     * Ruft die aktuelle Version des WebService auf.
     *
     * @return die aktuelle Version des WebService.
     */
    private String getServiceVersion(String url)
    {
        // Asks the service at the given URL for its version string, which isCorrectVersion then
        // trims and compares.
        return RESTSyncFactory.webserviceVersion(getContext(), url);
    }

    //endregion

    private void hideKeyboard()
    {
        // The keyboard is hidden through the window token of the focused view. With no focused
        // view the call does nothing.
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        View v = this.getCurrentFocus();
        if (imm != null && v != null)
        {
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Builds the options menu from R.menu.einstellungen. Returning true lets it be shown.
        getMenuInflater().inflate(R.menu.einstellungen, menu);
        return true;
    }

    /**
     * Startet einen neuen Timer mit gegebener Zeit
     * @param time die Zeit in ms
     */
    private void startTimer(int time)
    {
        // Every call cancels the pending close and schedules a new one, so the last call wins. For
        // example, 120000 followed by 30000 closes the screen 30 s after the second call.
        inactivityTimer.cancel();
        inactivityTimer = new Timer();
        inactivityTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                // Runs on the Timer's own thread and closes the screen with the same RESULT_OK as
                // the back button.
                setResult(RESULT_OK);
                finish();
            }
        }, time);
    }

    @Override
    protected void onDestroy()
    {
        // Cancelling the timer here keeps a pending task from calling finish on an activity that
        // is already destroyed.
        loading.hide();
        inactivityTimer.cancel();
        super.onDestroy();
    }

    private void showSecurityAlert()
    {
        // Two choices: "Deaktivieren" switches kiosk mode off, and "Einstellungen" opens the
        // system security settings for a result, so onActivityResult can check usage access again.
        UiFunctions.AlertDialog(getContext(), "Zugriff auf Nutzungsdaten nicht gewährt", "Um den Kiosk-Modus nutzen zu können, müssen Sie der Beispiel-Anwendung den Zugriff auf Nutzungsdaten gewähren. Der Zugriff wird ausschließlich dafür verwendet, zu gewährleisten, dass keine nicht freigegebenen Anwendungen geöffnet werden können.", "Deaktivieren", "Einstellungen", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Unchecking the box fires its listener with false, which also clears the
                // preferred home activities and shows the success toast.
                CustomSettings.setKioskModusEnabled(getContext(),false);
                ((CheckBox)findViewById(R.id.cbKioskModeEnabled)).setChecked(false);
            }
        }, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Marks the settings as open before the system screen starts. The onPause that
                // follows the launch sets the flag back to false.
                CustomSettings.setSettingsOpen(getContext(), true);
                startActivityForResult(new Intent(Settings.ACTION_SECURITY_SETTINGS), SECURITY_SETTINGS);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // After returning from security settings, the alert is shown again as long as kiosk mode
        // is on and usage access is still missing. The timer restarts for every request code.
        if(requestCode == SECURITY_SETTINGS)
        {
            if(CustomSettings.getKioskModusEnabled(getContext()) && !TopAppManager.PermissionGranted(getContext()))
                showSecurityAlert();
        }
        startTimer(TIMER_TIME);
    }

    @Override
    public void onPause()
    {
        // While the screen is paused the settings-open flag is false; onResume sets it back to
        // true.
        loading.hide();
        super.onPause();
        CustomSettings.setSettingsOpen(getContext(), false);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        CustomSettings.setSettingsOpen(getContext(), true);
    }

    //region Appauswahl
    private void zeigeAppauswahl()
    {
        // Reloads the allowed apps from storage each time the picker opens. Both cancel paths
        // reset to this snapshot.
        erlaubteApps = CustomSettings.getErlaubteApps(getContext());

        AlertDialog.Builder alert = new AlertDialog.Builder(Einstellungen.this);
        alert.setTitle("Apps ausw\u00e4hlen");
        LayoutInflater factory = getLayoutInflater();

        // Inflated with a null root because it becomes the dialog's content view. The annotation
        // suppresses the lint warning for that.
        @SuppressLint("InflateParams") View textEntryView = factory.inflate(R.layout.dialog_appauswahl, null);
        final ListView lv = textEntryView.findViewById(R.id.lvMain);

        // Lets views inside the rows take focus, in addition to the row click handled below.
        lv.setItemsCanFocus(true);
        AppauswahlAdapter = new AppauswahlListAdapter(Einstellungen.this, Appauswahl);
        lv.setAdapter(AppauswahlAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
            {
                // A row tap toggles the app's box by package name, then invalidateViews redraws
                // the rows so the new state shows.
                Appauswahl working_app = AppauswahlAdapter.getApp(position);
                AppauswahlAdapter.itemClickBoxChange(working_app.packageName);
                lv.invalidateViews();
            }
        });

        alert.setView(textEntryView).setPositiveButton("Best\u00e4tigen", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // Confirming rebuilds everything from scratch: the string and
                // MainActivity.Appstarten are both cleared, then filled only from apps whose box
                // is set.
                erlaubteApps = "";
                MainActivity.Appstarten.clear();

                for (Appauswahl app : AppauswahlAdapter.getBox())
                {
                    if (app.box)
                    {
                        // Every chosen package is followed by ";". Two chosen apps "p1" and "p2"
                        // give "p1;p2;", and none gives "".
                        erlaubteApps += app.packageName + ";";
                        MainActivity.Appstarten.add(new Appstarten(app.icon, app.name, app.packageName));
                        //app should be added to allowed apps
                    }
                }
                //region app list update and start timer
                CustomSettings.setErlaubteApps(getContext(), erlaubteApps);

                // MainActivity.erlaubteApps gets the same string that was just stored in
                // CustomSettings.
                MainActivity.erlaubteApps = erlaubteApps;
                startTimer(TIMER_TIME);
                //endregion
            }
        }).setNegativeButton("Abbrechen", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                //region cancel - reset box and start timer
                AppauswahlAdapter.resetBox(erlaubteApps);

                dialog.cancel();
                startTimer(TIMER_TIME);
                //endregion
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                //region cancel - reset box and start timer
                AppauswahlAdapter.resetBox(erlaubteApps);

                dialog.cancel();
                startTimer(TIMER_TIME);
                //endregion
            }
        });

        AlertDialog alertDialog = alert.create();
        // Touches outside the dialog are ignored, so the picker can only be closed through its
        // buttons or the back key.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
        // Gives 120000 ms (2 minutes) for picking apps. The confirm and cancel paths shorten it
        // back to the default.
        startTimer(120000); //wait longer than the default timer for the user to read the alert text
    }
    //endregion

    //region Synchronisieren Funktionen
    /**
     * Startet eine Synchronisation
     *
     * @return ob die Synchronisation fehlerfrei abgeschlossen wurde
     */
    public boolean sync(SQLiteAdapterBase database)
    {
        // Runs a download and then an upload through RESTSyncFactory and returns true only if both
        // succeed. It returns false without doing anything when a sync is already marked busy or
        // no network is available.
        RESTSyncFactory rest = new RESTSyncFactory(getContext());
        boolean result = false;

        if(!MainActivity.busySyncing && SyncUtil.isNetworkAvailable(getContext())) //keine hintergrunds synchronisation aktiv und eine Internetverbindung vorhanden
        {
            // MainActivity.busySyncing is set for the duration, so other callers that check it
            // skip their own sync.
            MainActivity.busySyncing = true;
            // variable about whether the download was successful
            Boolean downloadSuccess;
            // variable about whether the upload was successful
            Boolean uploadSuccess;

            // sync download operation
            downloadSuccess = rest.performSynchronization();

            // sync upload operation
            uploadSuccess = rest.performUpload(database);

            // if download or upload fails sync doesn't get executed successfully
            if (downloadSuccess && uploadSuccess) {
                // The last-successful-sync time is stored only when both the download and the
                // upload succeeded.
                CustomSettings.setLastSuccessfulSync(getContext(), new Date());
            }

            MainActivity.busySyncing = false;

            // The upload runs even after a failed download, but the result is true only when both
            // succeeded.
            result = (downloadSuccess && uploadSuccess);
        }

        return result;
    }
    //endregion

    private boolean isMyLauncherDefault()
    {
        // A filter for the home screen intent (ACTION_MAIN with CATEGORY_HOME), the same one the
        // launcher chooser uses.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);

        List<IntentFilter> filters = new ArrayList<IntentFilter>();
        filters.add(filter);

        final String myPackageName = getPackageName();
        List<ComponentName> activities = new ArrayList<>();
        // Fills activities with the preferred components this package has registered for the
        // filter.
        getContext().getPackageManager().getPreferredActivities(filters, activities, myPackageName);

        for (ComponentName activity : activities)
        {
            // Any returned component from this package means this app is the preferred home
            // launcher.
            if (myPackageName.equals(activity.getPackageName()))
            return true;
        }
        return false;
    }

    /**
     * Returns this activity, so the anonymous listeners can reach the activity context by one
     * short name.
     */
    private Context getContext() { return this; }
}
