/*
 * A seven-step first-run wizard: a welcome screen with reader pairing, webservice login, admin key
 * chip, Schwellwert, Baustellen mode, default Baustelle, admin email and a closing screen. Each
 * setup method shows its own panel, sets the "n/7" progress text and rebinds the shared bVor and
 * bZurueck buttons, so the step shown last owns both buttons; leaving a step hides its panel
 * before the next method runs. A successful login saves the credentials, opens the admin key step
 * and starts a synchronization whose end is signalled to mHandler, which rebuilds the default
 * Baustelle step if it is already open. Chip reads from NFC intents and from the external readers
 * all go through doChipStuff to assignChip, steered by nfcActive, keyRegister and allowOverride.
 * The closing click sets the result, clears the first-time flag, enables kiosk mode and finishes
 * the activity.
 */
package de.DORMETRO.erfasstterminal;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.dormetro.eins.zwei.drei.erfasst.sync.webREST.RESTSyncFactory;

import de.DORMETRO.erfasstterminal.data.BaustellenErfassung;
import de.DORMETRO.erfasstterminal.data.SQLiteAdapterBase;
import de.DORMETRO.erfasstterminal.util.ACR122U;
import de.DORMETRO.erfasstterminal.util.ACR122UManager;
import de.DORMETRO.erfasstterminal.util.ACR1255U;
import de.DORMETRO.erfasstterminal.util.ACR1255UBLE;
import de.DORMETRO.erfasstterminal.util.ACR1255UBLEManager;
import de.DORMETRO.erfasstterminal.util.ACR1255UManager;
import de.DORMETRO.erfasstterminal.util.CustomSettings;
import de.DORMETRO.erfasstterminal.util.Loading;
import de.DORMETRO.erfasstterminal.util.NfcTagManager;
import de.DORMETRO.erfasstterminal.util.PositionListener;
import de.DORMETRO.erfasstterminal.util.TagEditor;
import de.DORMETRO.erfasstterminal.util.UiFunctions;
import de.DORMETRO.erfasstterminal.util.VersionControl;
import de.eins.zwei.drei.erfasst.terminal.R;

import java.util.UUID;

public class FirstTimeSetup extends BaseActivity
{
    /**
     * Handles two message codes: 0 shows the shared loading dialog, 1 hides it and rebuilds the
     * default Baustelle step when that step is open.
     */
    private Handler mHandler;
    private Button bVor, bZurueck;
    private TextView tvProgress;
    /**
     * Written by the sync runnable started after login and read by setupDefaultBaustelle to decide
     * whether to wait for the sync or to report a sync error.
     */
    private Boolean hasSyncError = false, hasSynced = false;
    /**
     * True only while the default Baustelle panel is shown, so the sync-finished message can
     * rebuild its list from the synchronized database.
     */
    private boolean defaultBaustelleOpen = false;
    /**
     * Set only by the create and register buttons of the admin key step and cleared when that step
     * is left; onNewIntent ignores NFC intents while it is false.
     */
    private boolean nfcActive = false;
    /**
     * Chooses the mode of the next scan in assignChip: true reads an existing admin key from the
     * chip, false writes the locally generated key to it.
     */
    private boolean keyRegister = false;
    /**
     * Set once the user confirms overwriting a chip that already holds an admin key, so the next
     * create scan writes over it instead of asking again.
     */
    private boolean allowOverride = false;
    /**
     * Gate for leaving the admin key step; it is never reset, so going back to that step later
     * lets the user continue without scanning again.
     */
    private boolean keyCreated = false;
    /**
     * Kept as a field so that entering the default Baustelle step again removes the previous
     * watcher first, leaving only one watcher on the search field.
     */
    private TextWatcher sucheWatcher;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps the display on for the whole setup.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_first_time_setup);

        // Clears the very-first-time flag on entry, so it is false from the first creation of this
        // activity onward.
        if(CustomSettings.getVeryFirstTime(getContext()))
            CustomSettings.setVeryFirstTime(getContext(), false);

        bVor = (Button) findViewById(R.id.bSetupVor);
        bZurueck = (Button) findViewById(R.id.bSetupZurueck);
        tvProgress = (TextView) findViewById(R.id.tvSetupProgress);
        ((EditText)findViewById(R.id.etSetupServiceurl)).setText("https://api.example/API/");

        PositionListener positionListener = new PositionListener(getContext());
        RelativeLayout llMain = (RelativeLayout) findViewById(R.id.llSetupMain);
        llMain.setOnTouchListener(positionListener);

        // Created on the main thread without a Looper argument, the handler is bound to the main
        // looper, so handleMessage may touch views even when a worker thread sends the message.
        mHandler = new Handler()
        {
            // A single Loading instance is used for both message codes, so message 1 hides the
            // same dialog that message 0 showed.
            Loading loading = new Loading(getContext(), "Lädt", "Bitte warten...");

            @Override
            public void handleMessage(Message msg)
            {
                switch(msg.what)
                {
                    case 0:
                        loading.show();
                        break;
                    case 1:
                        loading.hide();
                        // The user can reach the default Baustelle step before the sync ends; in
                        // that case its spinner was filled from the database as it stood then, and
                        // rebuilding the step loads the synchronized rows and reports a sync error
                        // if one occurred.
                        if(defaultBaustelleOpen)
                            setupDefaultBaustelle();
                        break;

                }
            }
        };

        setupWelcome();
        CustomSettings.setErlaubteApps(getContext(), "");
    }

    /**
     * Welcome step: no progress text and no back button, since there is no earlier step. The two
     * reader buttons store which kind of external reader is used, which setOnRead later reads to
     * decide which reader callbacks to register.
     */
    private void setupWelcome()
    {
        final TextView welcome = (TextView) findViewById(R.id.tvSetupWelcome);
        welcome.setVisibility(View.VISIBLE);
        tvProgress.setVisibility(View.GONE);
        bZurueck.setVisibility(View.GONE);

        final Button nfcSetup = (Button) findViewById(R.id.bRegisterExternalReader);
        nfcSetup.setVisibility(View.VISIBLE);
        nfcSetup.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Starts the classic external reader and clears the experimental BLE flag, so
                // setOnRead does not register the BLE callback.
                ACR1255U.getInstance(getContext()).InitializeExternalReader(getContext(), true);
                CustomSettings.setUseExperimentalBle(getContext(), false);
            }
        });
        final View useExperimentalBLE = findViewById(R.id.bExperimentalBLE);
        useExperimentalBLE.setVisibility(View.VISIBLE);
        useExperimentalBLE.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ACR1255UBLE.getInstance(getContext()).StartScan(getContext());
                CustomSettings.setUseExperimentalBle(getContext(), true);
                // Clears the stored reader address, so setOnRead skips the ACR1255U callback
                // unless an address is stored again later.
                CustomSettings.setBluetoothReaderAddress(getContext(), null);
            }
        });
        bVor.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                welcome.setVisibility(View.GONE);
                nfcSetup.setVisibility(View.GONE);
                useExperimentalBLE.setVisibility(View.GONE);
                setupLogin();
            }
        });
    }

    /**
     * Login step, 1/7. Checks the entered URL and credentials against the service and only then
     * saves them and moves on to the admin key step.
     */
    private void setupLogin()
    {
        final LinearLayout llLogin = (LinearLayout) findViewById(R.id.llSetupLogin);
        final EditText etUsername = (EditText) llLogin.findViewById(R.id.etSetupUsername);
        final EditText etPassword = (EditText) llLogin.findViewById(R.id.etSetupPassword);
        final EditText etServiceURL = (EditText) llLogin.findViewById(R.id.etSetupServiceurl);

        llLogin.setVisibility(View.VISIBLE);
        CheckBox cbSyncOnElement = (CheckBox) llLogin.findViewById(R.id.cbSyncElementsOnElementPath);

        tvProgress.setVisibility(View.VISIBLE);
        tvProgress.setText("1/7");

        cbSyncOnElement.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                // Saved at once on every toggle, not when Vor is pressed.
                CustomSettings.setSyncByElement(getContext(), b);
            }
        });

        ImageButton darf = (ImageButton) llLogin.findViewById(R.id.ibSetupServiceUrl);
        darf.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The image button makes the URL field editable and focuses it with the cursor
                // placed after the existing text.
                etServiceURL.setEnabled(true);
                // Place cursor at the end of edittext
                etServiceURL.setSelection(etServiceURL.length());
                etServiceURL.requestFocus();
            }
        });

        bVor.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The field values are read here in the click handler, before the checks are
                // handed to startNewRunnable, so the runnable works only on these strings.
                final String username = etUsername.getText().toString();
                final String password = etPassword.getText().toString();
                final String serviceURL = etServiceURL.getText().toString();

                // View changes made from inside this runnable are posted back with runOnUiThread,
                // and the new panel is opened only from there.
                startNewRunnable(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // matches("") is true only for an empty string, so a field holding just
                        // spaces passes this check and goes on to the connection tests.
                        if(username.matches("") || password.matches("") || serviceURL.matches(""))
                        {
                            UiFunctions.AlertDialog(getContext(), "Achtung", "WebService-URL, Benutzername und Passwort angeben.");
                            return;
                        }

                        Loading loading = new Loading(getContext(), "Lädt", "Bitte warten...");
                        loading.show();
                        // Both tests must succeed; because of &&, the user test is skipped when
                        // the plain connection test fails.
                        if(testConnection(serviceURL, username, password) && testUserConnection(serviceURL, username, password))
                        {
                            // Three outcomes: true means supported and the wizard continues, false
                            // means an unsupported version, and null means the version could not
                            // be fetched; each has its own branch below.
                            Boolean versionCheck = isCorrectVersion(serviceURL);
                            if(versionCheck != null && versionCheck)
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        llLogin.setVisibility(View.GONE);
                                        // Credentials are stored only after the connection, user
                                        // and version checks all succeeded.
                                        CustomSettings.setUsername(getContext(), username);
                                        CustomSettings.setPassword(getContext(), password);
                                        CustomSettings.setServiceURL(getContext(), serviceURL);

                                        // The admin key step is opened before the sync starts, so
                                        // the user can work on the key while the sync runs.
                                        setupAdminKey();

                                        startNewRunnable(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                // Either outcome sets hasSynced, so the default
                                                // Baustelle step stops waiting; a failed sync also
                                                // sets hasSyncError, which that step reports when it
                                                // is shown.
                                                if(new RESTSyncFactory(getContext()).performSynchronization())
                                                    hasSynced = true;
                                                else
                                                {
                                                    hasSynced = true;
                                                    hasSyncError = true;
                                                }

                                                // Tells the main-thread handler that the sync is
                                                // over: it hides the loading dialog and rebuilds the
                                                // default Baustelle step if it is open.
                                                mHandler.sendEmptyMessage(1);
                                            }
                                        });
                                    }
                                });
                            else if(versionCheck != null)
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        UiFunctions.AlertDialog(getContext(), "Achtung", "Die Version Ihres Webservice wird nicht vom Terminal unterstützt.");
                                    }
                                });
                            else
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        UiFunctions.AlertDialog(getContext(), "Achtung", "Es ist ein Fehler bei der Überprüfung des Webservice aufgetreten. Versuchen Sie es erneut.");
                                    }
                                });
                        }
                        else
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    UiFunctions.AlertDialog(getContext(), "Achtung", "Verbindung zum Webservice konnte nicht hergestellt werden.\r\n\r\nBitte stellen Sie sicher, " +
                                            "dass eine Verbindung zum Internet besteht und die eingegebenen Daten korrekt sind.");
                                }
                            });

                        // Reached after every branch except the empty-field return, which happens
                        // before the dialog is shown, so there is nothing to hide in that case.
                        loading.hide();
                    }
                });
            }
        });
        bZurueck.setVisibility(View.VISIBLE);
        bZurueck.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                llLogin.setVisibility(View.GONE);
                setupWelcome();
            }
        });

    }

    /**
     * Admin key step, 2/7. setOnRead registers the reader callbacks each time this step is
     * entered; the create and register buttons only arm scanning and choose its mode, and the scan
     * result itself is handled in assignChip.
     */
    private void setupAdminKey()
    {
        final View vKeySetup = findViewById(R.id.llSetupAdminKey);
        final TextView tvInfo = (TextView) findViewById(R.id.tvSetupInfoMasterKey);
        vKeySetup.setVisibility(View.VISIBLE);
        tvProgress.setVisibility(View.VISIBLE);
        tvProgress.setText("2/7");
        setOnRead();

        ((Button)vKeySetup.findViewById(R.id.bSetupKeyCreate)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                tvInfo.setText("Bitte Chip zum Erstellen scannen");
                tvInfo.setVisibility(View.VISIBLE);
                tvInfo.setTextColor(Color.BLACK);
                // Both buttons reset allowOverride, so a confirmation given for an earlier chip
                // does not carry over to the next scan.
                allowOverride = false;
                nfcActive = true;
                keyRegister = false;
            }
        });

        ((Button)vKeySetup.findViewById(R.id.bSetupKeyRegister)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                tvInfo.setText("Bitte Chip zum Registrieren scannen");
                tvInfo.setVisibility(View.VISIBLE);
                tvInfo.setTextColor(Color.BLACK);
                allowOverride = false;
                nfcActive = true;
                keyRegister = true;
            }
        });

        bVor.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only a successful create or register in assignChip sets keyCreated, and with it
                // the way to the next step.
                if(keyCreated)
                {
                    vKeySetup.setVisibility(View.GONE);
                    // Disarms scanning so onNewIntent no longer handles chips once the admin key
                    // step is left.
                    nfcActive = false;

                    setupSchwellwert();
                }
                else
                    UiFunctions.AlertDialog(getContext(), "Achtung", "Erstellen oder registrieren Sie bitte einen Admin-Key");
            }
        });

        bZurueck.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                vKeySetup.setVisibility(View.GONE);
                nfcActive = false;

                setupLogin();
            }
        });
    }

    /**
     * Schwellwert step, 3/7. The entered value is saved only when Vor is pressed with an accepted
     * value.
     */
    private void setupSchwellwert()
    {
        final LinearLayout llLogoutFrame = (LinearLayout) findViewById(R.id.llSetupSchwellwertFrame);
        llLogoutFrame.setVisibility(View.VISIBLE);

        bZurueck.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                llLogoutFrame.setVisibility(View.GONE);
                setupAdminKey();
            }
        });

        tvProgress.setText("3/7");

        bVor.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                EditText etIntervall = (EditText) llLogoutFrame.findViewById(R.id.etSetupSchwellwertInterval);
                // An empty field, or one holding just ".", is rejected, and a value above 24 is refused. For example, 24 is
                // accepted and 24.5 is not.
                if(!etIntervall.getText().toString().matches("\\.?"))
                {
                    // A value that parses and is at most 24 is saved before the Baustellen step
                    // opens; larger values keep the user on this step with a dialog.
                    Float value = Float.valueOf(etIntervall.getText().toString());
                    if(value <= 24)
                    {
                        llLogoutFrame.setVisibility(View.GONE);
                        CustomSettings.setSchwellwert(getContext(), value);

                        setupBaustellen();
                    }
                    else
                        UiFunctions.AlertDialog(getContext(), "Achtung", "Bitte geben Sie keinen Wert höher als 24 an.");
                }
                else
                    UiFunctions.AlertDialog(getContext(), "Achtung", "Bitte geben Sie eine Zeit an.");
            }
        });
    }

    /**
     * Baustellen step, 4/7. The position of the checked radio button decides the
     * BaustellenErfassung value that is saved.
     */
    private void setupBaustellen()
    {
        final LinearLayout llBaustellen = (LinearLayout) findViewById(R.id.llSetupBaustelle);
        llBaustellen.setVisibility(View.VISIBLE);
        tvProgress.setText("4/7");

        bVor.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Stays Keine when no known position is found below.
                BaustellenErfassung baustellenErfassung = BaustellenErfassung.Keine;

                RadioGroup rgBaustellen = (RadioGroup) llBaustellen.findViewById(R.id.rbSetupBaustellen);
                // With no button checked, getCheckedRadioButtonId returns -1, findViewById(-1)
                // returns null and indexOfChild(null) returns -1, so the switch matches no case
                // and Keine is saved. Positions 0, 1 and 2 map to Keine, Standard and Alle.
                int selected = rgBaustellen.indexOfChild(findViewById(rgBaustellen.getCheckedRadioButtonId()));
                switch(selected)
                {
                    case 0:
                        baustellenErfassung = BaustellenErfassung.Keine;
                        break;
                    case 1:
                        baustellenErfassung = BaustellenErfassung.Standard;
                        break;
                    case 2:
                        baustellenErfassung = BaustellenErfassung.Alle;
                        break;
                }

                llBaustellen.setVisibility(View.GONE);
                CustomSettings.setMitarbeiterOhneBaustelle(getContext(), baustellenErfassung);

                setupDefaultBaustelle();
            }
        });

        bZurueck.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                llBaustellen.setVisibility(View.GONE);
                setupSchwellwert();
            }
        });
    }

    /**
     * Default Baustelle step, 5/7. It is entered from the Baustellen step, from the back button of
     * the email step and from mHandler after the sync ends, so each entry rebuilds the spinner and
     * the search watcher from scratch.
     */
    private void setupDefaultBaustelle()
    {
        final LinearLayout llBaustelle = (LinearLayout) findViewById(R.id.llSetupDefaultBaustelle);
        final Spinner sBaustelle = (Spinner) llBaustelle.findViewById(R.id.sSetupDefaultBaustelle);
        final EditText etSuche = (EditText) llBaustelle.findViewById(R.id.etSetupBaustelleSearch);

        llBaustelle.setVisibility(View.VISIBLE);
        // Lets the sync-finished message know that this step is on screen and must be rebuilt.
        defaultBaustelleOpen = true;

        // While the sync is still running, message 0 shows the loading dialog; message 1 from the
        // sync runnable hides it again.
        if(!hasSynced)
            mHandler.sendEmptyMessage(0);

        tvProgress.setText("5/7");

        // Reported on every entry into this step after a failed sync, including the rebuild
        // triggered by the handler.
        if(hasSynced && hasSyncError)
            UiFunctions.AlertDialog(getContext(), "Fehler", "Es ist ein Fehler bei der Synchronisation aufgetreten");

        final SQLiteAdapterBase adapter = SQLiteAdapterBase.getInstance(getContext());

        //DB-Query der Baustellen für das Setzen der Standard-Baustelle
        String query = "SELECT (" + (CustomSettings.getShowId(getContext()) ? "'[' || ID || ']' || ' ' || " : "") + "Name) as BName, Ident, rowid as _id from ST_Baustellen ORDER BY Name";
        // BName is the Name column, or "[ID] Name" when the ID setting is on, so a row with ID 12
        // and Name Nord shows as "[12] Nord". Ident is column 1 and is the value stored later.
        // rowid is aliased to _id because SimpleCursorAdapter needs a column named _id.
        SQLiteDatabase db = adapter.getReadableDatabase();

        Cursor cursorBaustellen = db.rawQuery(query, null);
        final SimpleCursorAdapter dataAdapterBaustellen = new SimpleCursorAdapter(getContext(), R.layout.spinner_layout, cursorBaustellen, new String[]{"BName"}, new int[]{android.R.id.text1});
        dataAdapterBaustellen.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // changeCursor(null) closes the cursor of the adapter left from an earlier entry before
        // this one replaces it.
        if(sBaustelle.getAdapter() instanceof SimpleCursorAdapter)
            ((SimpleCursorAdapter) sBaustelle.getAdapter()).changeCursor(null);
        sBaustelle.setAdapter(dataAdapterBaustellen);

        //Live Suchfunktion für die Baustellenliste
        if(sucheWatcher != null)
            etSuche.removeTextChangedListener(sucheWatcher);
        // The old watcher was removed just above, so only this watcher reacts to the search field.
        sucheWatcher = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Empty text puts back the full-list adapter built when the step opened; other
                // text runs a filtered query. For example "ord" binds "%ord%", which matches
                // "Nord" and also "[12] Nord", because the LIKE is applied to BName.
                String suche = s.toString();
                SQLiteDatabase db = adapter.getReadableDatabase();
                // Closes only the cursor of a previous filtered adapter; the full-list adapter is
                // never closed here, because it is reused whenever the search text is cleared.
                if(sBaustelle.getAdapter() instanceof SimpleCursorAdapter && sBaustelle.getAdapter() != dataAdapterBaustellen)
                    ((SimpleCursorAdapter) sBaustelle.getAdapter()).changeCursor(null);
                if(!suche.matches(""))
                {
                    String query = "SELECT (" + (CustomSettings.getShowId(getContext()) ? "'[' || ID || ']' || ' ' || " : "") + "Name) as BName, Ident, rowid as _id from ST_Baustellen WHERE BName LIKE ? ORDER BY Name";
                    // The search text is passed as a bound argument and wrapped in % wildcards, so
                    // it is matched anywhere in BName.
                    Cursor cursorBaustellen = db.rawQuery(query, new String[]{"%" + suche + "%"});
                    SimpleCursorAdapter dataAdapterBaustellen = new SimpleCursorAdapter(getContext(), R.layout.spinner_layout, cursorBaustellen, new String[]{"BName"}, new int[]{android.R.id.text1});
                    dataAdapterBaustellen.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    sBaustelle.setAdapter(dataAdapterBaustellen);
                    dataAdapterBaustellen.notifyDataSetChanged();
                }
                else
                {
                    sBaustelle.setAdapter(dataAdapterBaustellen);
                    dataAdapterBaustellen.notifyDataSetChanged();
                }
            }
        };
        etSuche.addTextChangedListener(sucheWatcher);

        bVor.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // An empty list, for example after a search with no hits, is refused; otherwise
                // the selected item is a cursor positioned on the chosen row and column 1 holds
                // its Ident.
                if(sBaustelle.getAdapter().getCount() > 0)
                {
                    Cursor c = (Cursor) sBaustelle.getSelectedItem();
                    String baustelle = c.getString(1);
                    CustomSettings.setDefaultBaustelle(getContext(), baustelle);

                    // Cleared before leaving, so a sync that ends later does not reopen this step
                    // over the next one.
                    defaultBaustelleOpen = false;

                    llBaustelle.setVisibility(View.GONE);
                    // Clearing the search text makes the watcher put the full-list adapter back,
                    // so the next entry starts from the unfiltered list.
                    etSuche.setText("");

                    setupAdminEmail();
                }
                else
                    UiFunctions.AlertDialog(getContext(), "Achtung", "Wählen Sie bitte eine Baustelle aus.");
            }
        });

        bZurueck.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                defaultBaustelleOpen = false;

                llBaustelle.setVisibility(View.GONE);
                etSuche.setText("");
                setupBaustellen();
            }
        });
    }

    /**
     * Admin email step, 6/7. The address is trimmed, so surrounding spaces are dropped, and it
     * must match Android's Patterns.EMAIL_ADDRESS before it is saved and the wizard moves on.
     */
    private void setupAdminEmail()
    {
        final LinearLayout llAdminEmail = (LinearLayout) findViewById(R.id.llSetupAdminEmail);
        llAdminEmail.setVisibility(View.VISIBLE);

        tvProgress.setText("6/7");

        bVor.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                EditText etMail = (EditText)llAdminEmail.findViewById(R.id.etSetupAdminEmail);
                String mail = etMail.getText().toString().trim();
                if(Patterns.EMAIL_ADDRESS.matcher(mail).matches())
                {
                    CustomSettings.setAdminEmail(getContext(), mail);
                    llAdminEmail.setVisibility(View.GONE);

                    finishSetup();
                }
                else
                    UiFunctions.AlertDialog(getContext(), "Achtung", "Bitte gültige Email-Adresse angeben.");
            }
        });

        bZurueck.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                llAdminEmail.setVisibility(View.GONE);
                setupDefaultBaustelle();
            }
        });
    }

    /**
     * Closing step, 7/7. bVor is relabelled to finish the setup, and the back button restores its
     * usual label before returning to the email step.
     */
    private void finishSetup()
    {
        final View done = findViewById(R.id.rlSetupComplete);
        done.setVisibility(View.VISIBLE);
        tvProgress.setText("7/7");

        bZurueck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bVor.setText("Weiter");

                done.setVisibility(View.GONE);
                setupAdminEmail();
            }
        });
        bVor.setText("Fertig");
        bVor.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //Daten durch das Setup erfolgreich ausgefüllt

                setResult(Activity.RESULT_OK);
                // The first-time flag is cleared, and kiosk mode enabled, only on this click;
                // leaving the wizard any other way leaves both settings as they were.
                CustomSettings.setFirstTime(getContext(), false);
                CustomSettings.setKioskModusEnabled(getContext(), true);

                finish();
            }
        });
    }

    private Boolean isCorrectVersion(String serviceUrl)
    {
        // Returns null when the service version cannot be fetched. The caller reports that as a
        // check error, not as an unsupported version.
        String serviceVersion = getServiceVersion(serviceUrl);
        if(serviceVersion == null)
            return null;

        // The fetched version string and this list of allowed versions are handed to
        // VersionControl, which decides whether the service is supported.
        int[] allowedVersions = {2, 3, 7};
        return VersionControl.isCorrectVersion(serviceVersion, allowedVersions);
    }

    /**
     * Thin wrapper so the login flow calls the service checks through one local method each.
     */
    private Boolean testConnection(String serviceUrl, String username, String password)
    {
        return RESTSyncFactory.testConnection(getContext(), serviceUrl, username, password);
    }

    private Boolean testUserConnection(String serviceUrl, String username, String password)
    {
        return RESTSyncFactory.testUserConnection(getContext(), serviceUrl, username, password);
    }

    private String getServiceVersion(String serviceUrl)
    {
        return RESTSyncFactory.webserviceVersion(getContext(), serviceUrl);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.first_time_setup, menu);
        return true;
    }

    /**
     * Reader callbacks can arrive on other threads, so assignChip is posted to the UI thread;
     * allowOverride is read when the runnable runs, not when the read arrived.
     */
    private void doChipStuff(final NfcTagManager tagManager)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                assignChip(tagManager, allowOverride);
            }
        });
    }

    /**
     * In create mode (keyRegister false) a locally held admin key is written to the scanned chip,
     * asking before overwriting an existing key and refusing a chip that reports it is a master
     * key. In register mode the key already on the chip is read and stored as the local admin key.
     * Only successful outcomes set keyCreated and store the chip ID.
     */
    private void assignChip(final NfcTagManager tagManager, boolean override)
    {
        final TextView tvInfo = (TextView) findViewById(R.id.tvSetupInfoMasterKey);
        if(!keyRegister)
        {
            if(CustomSettings.getAdminKey(getContext()) == null)
            {
                // Generated only when no key is stored yet: a random UUID without its four
                // hyphens, giving 32 hex characters; later create scans reuse the same key.
                String adminKey = UUID.randomUUID().toString().replace("-", "");
                CustomSettings.setAdminKey(getContext(), adminKey);
            }

            String chipId = tagManager.getChipId();
            // A read error or a missing chip ID stops here without changing any flag, so the user
            // can simply scan again.
            if(tagManager.hasError() || chipId == null)
            {
                UiFunctions.Toast(getContext(), "Lesefehler. Versuchen Sie es erneut.", true);
                return;
            }

            // A chip without an admin key is written to at once, unless it reports itself as a
            // master key.
            if(!tagManager.hasAdminKey(chipId))
            {
                Boolean isMasterKeyResponse = tagManager.isMasterKey();
                if(isMasterKeyResponse)
                {
                    tvInfo.setText("Dieser Chip ist ein Master-Key\r\nSie können diesen nicht überschreiben");
                    tvInfo.setTextColor(Color.RED);
                }
                else
                {
                    if(tagManager.createAdminKey())
                    {
                        tvInfo.setText("Admin-Key erfolgreich erstellt\r\nFahren Sie jetzt mit dem Setup fort");
                        tvInfo.setTextColor(Color.GREEN);
                        CustomSettings.setAdminKeyID(getContext(), chipId);
                        keyCreated = true;
                    }
                    else
                    {
                        tvInfo.setText("Es ist ein Fehler aufgetreten, bitte Scannen Sie den Chip erneut");
                        tvInfo.setTextColor(Color.RED);
                    }
                }
            }
            else if(!override)
            {
                // Runs when the dialog's listener fires: it permits overwriting and forces create
                // mode, so the next scan of a chip that holds a key takes the overwrite branch
                // below.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        allowOverride = true;
                        keyRegister = false;
                        tvInfo.setText("Bitte scannen Sie den Chip erneut");
                        tvInfo.setTextColor(Color.BLACK);
                    }
                };
                UiFunctions.AlertDialog(getContext(), "Achtung", "Auf diesem Chip befindet sich bereits ein Admin-Key."
                        + " Wenn Sie fortfahren wird dieser überschrieben. (Sie können diesen Chip auch als Admin-Key registrieren, um Ihn zu verwenden)."
                        + " Trotzdem fortfahren?", dialogClickListener, "Ja", "Nein");

                // The info text is emptied while the dialog asks for confirmation.
                tvInfo.setText("");
            }
            else
            {
                if(tagManager.createAdminKey())
                {
                    tvInfo.setText("Admin-Key erfolgreich erstellt\r\nFahren Sie jetzt mit dem Setup fort");
                    tvInfo.setTextColor(Color.GREEN);
                    CustomSettings.setAdminKeyID(getContext(), chipId);
                    // The permission is used up by one successful overwrite, so the next chip that
                    // holds a key asks again.
                    allowOverride = false;
                    keyCreated = true;
                }
                else
                {
                    tvInfo.setText("Es ist ein Fehler aufgetreten, bitte Scannen Sie den Chip erneut");
                    tvInfo.setTextColor(Color.RED);
                }
            }
        }
        else
        {
            // getAdminKeyFromChip returns a fixed error string on a read error, null when the chip
            // holds no admin key and the key otherwise.
            String key = tagManager.getAdminKeyFromChip();
            if(key != null && key.equals("Lesefehler1337"))
                UiFunctions.Toast(getContext(), "Lesefehler. Versuchen Sie es erneut.", true);
            else if(key != null)
            {
                // The key read from the chip replaces any locally generated key, so a later create
                // scan writes this key.
                CustomSettings.setAdminKey(getContext(), key);
                tvInfo.setText("Admin-Key erfolgreich registriert\r\nFahren Sie jetzt mit dem Setup fort");
                CustomSettings.setAdminKeyID(getContext(), tagManager.getChipId());
                tvInfo.setTextColor(Color.GREEN);
                keyCreated = true;
            }
            else if(key == null)
            {
                tvInfo.setText("Chip ist kein Admin-Key");
                tvInfo.setTextColor(Color.RED);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        //NO-OP --> the first time setup cannot be left by going back
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        // Only tag-discovered and NDEF-discovered intents are handled, and only while the admin
        // key step has armed scanning.
        if(NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction()) || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction()))
            if(nfcActive)
            {
                // TagEditor wraps the intent as an NfcTagManager, so NFC tags take the same path
                // through doChipStuff as external reader reads.
                NfcTagManager nfcTag = new TagEditor(getContext(), intent, true);
                doChipStuff(nfcTag);
            }
    }

    @Override
    protected void setOnRead()
    {
        //Register read callbacks for the internal and the configured external readers
        ACR122U.getInstance(getContext()).setOnRead(new ACR122U.OnACR122URead()
        {
            @Override
            public void onRead(ACR122UManager tagManager)
            {
                doChipStuff(tagManager);
            }
        });

        // The ACR122U callback is registered every time, the ACR1255U callback only when a reader
        // address is stored, and the BLE callback only when the experimental BLE flag is set.
        if(CustomSettings.getBluetoothReaderAddress(getContext()) != null)
            ACR1255U.getInstance(getContext()).setOnRead(new ACR1255U.OnACR1255UURead()
            {
                @Override
                public void onRead(ACR1255UManager tagManager)
                {
                    doChipStuff(tagManager);
                }
            });

        if(CustomSettings.getUseExperimentalBle(getContext()))
            ACR1255UBLE.getInstance(getContext()).setOnRead(new ACR1255UBLE.OnACR1255UUBLERead()
            {
                @Override
                public void onRead(ACR1255UBLEManager tagManager)
                {
                    doChipStuff(tagManager);
                }
            });
    }

    /**
     * Reports whether the device declares the NFC feature; it says nothing about whether NFC is
     * switched on.
     */
    private Boolean nfcIsAvailable()
    {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
    }

    private boolean nfcIsEnabled(Context context)
    {
        NfcManager manager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
        NfcAdapter adapter = manager.getDefaultAdapter();

        // False when the device has no NFC adapter; otherwise reflects whether the adapter is
        // switched on.
        return adapter != null && adapter.isEnabled();
    }

    private Context getContext()
    {
        // Returns the activity itself, so anonymous listeners and runnables can pass a context
        // without writing FirstTimeSetup.this.
        return this;
    }
}
