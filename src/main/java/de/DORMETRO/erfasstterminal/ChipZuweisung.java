/*
 * Links NFC chips to staff records in the local ST_Personal table, or removes such a link. Scans
 * arrive in two ways: through onNewIntent from the built-in NFC adapter, or through the reader
 * callbacks registered in setOnRead. Both lead to verarbeiteScan, which rejects read errors, admin
 * keys and master keys. It then looks up the chip's owner on a worker thread and shows one of two
 * panels: the assignment panel (chipZuweisen) or the owner panel (chipVerarbeiten). The screen
 * holds three views: the scan prompt, the new-assignment panel and the existing-owner panel, and
 * the code keeps only one of them visible at a time. Saves go through
 * PersonManager.setAusweisnummer on worker threads, and view changes are posted back with
 * runOnUiThread.
 */
package de.DORMETRO.erfasstterminal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import de.DORMETRO.erfasstterminal.data.Person;
import de.DORMETRO.erfasstterminal.data.SQLiteAdapterBase;
import de.DORMETRO.erfasstterminal.util.ACR122U;
import de.DORMETRO.erfasstterminal.util.ACR122UManager;
import de.DORMETRO.erfasstterminal.util.ACR1255U;
import de.DORMETRO.erfasstterminal.util.ACR1255UBLE;
import de.DORMETRO.erfasstterminal.util.ACR1255UBLEManager;
import de.DORMETRO.erfasstterminal.util.ACR1255UManager;
import de.DORMETRO.erfasstterminal.util.CustomSettings;
import de.DORMETRO.erfasstterminal.util.NfcTagManager;
import de.DORMETRO.erfasstterminal.util.PersonManager;
import de.DORMETRO.erfasstterminal.util.TagEditor;
import de.DORMETRO.erfasstterminal.util.UiFunctions;
import de.eins.zwei.drei.erfasst.terminal.R;

import java.io.IOException;
import java.math.BigInteger;

import org.apache.http.client.ClientProtocolException;

public class ChipZuweisung extends BaseActivity {
    /**
     * Shared database adapter fetched in onCreate. It is used for the staff queries here and is
     * passed into every PersonManager call.
     */
    private SQLiteAdapterBase adapter;
    /**
     * Holds the unfiltered staff cursor from the latest chipZuweisen call. The next call closes it
     * before opening a new one, and onDestroy closes it too.
     */
    private Cursor personalCursor;
    /**
     * Kept so that the next chipZuweisen call can detach the previous listener. Without this, each
     * scan would add one more watcher to the same search field, and every keystroke would run one
     * query per watcher.
     */
    private TextWatcher sucheWatcher;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chip_zuweisung);

        adapter = SQLiteAdapterBase.getInstance(getContext());

        ((Button) findViewById(R.id.bCZBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Closes only the last unfiltered cursor. Cursors owned by the spinner are closed where
        // its adapter gets replaced.
        if (personalCursor != null)
            personalCursor.close();
        super.onDestroy();
    }

    /**
     * The checks run in a fixed order: read error, admin key (checked against the chip ID), master
     * key. Only a chip that passes all three reaches the owner lookup.
     */
    private void verarbeiteScan(final NfcTagManager manager) {
        if (manager.hasError()) {
            UiFunctions.Toast(getContext(), "Lesefehler. Versuchen Sie es erneut.", true);
            return;
        }

        final String chipID = manager.getChipId();

        if (manager.isAdminKey(chipID)) {
            UiFunctions.AlertDialog(getContext(), "Achtung", "Dieser Chip ist ihr Admin-Key. Sie " +
                    "können diesen nicht für die Zuweisung zu Mitarbeitern verwenden.");

            return;
        }

        if (manager.isMasterKey()) {
            UiFunctions.AlertDialog(getContext(), "Achtung", "Dieser Chip ist ein Master-Key. " +
                    "Sie können diesen nicht für die Zuweisung zu Mitarbeitern verwenden");

            return;
        }

        // The lookup runs through startNewRunnable. Its result is handed back with runOnUiThread
        // because both branches change views.
        startNewRunnable(new Runnable() {
            @Override
            public void run() {
                final Person person = PersonManager.getPersonFromChipId(getContext(), chipID, adapter);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null person means the chip is not yet linked, so the assignment panel
                        // opens. Otherwise the owner panel opens. The enterprise flag is read from
                        // the manager only after the lookup has finished.
                        if (person == null)
                            chipZuweisen(chipID, manager.isEnterpriseAuthorized());
                        else
                            chipVerarbeiten(person, manager.isEnterpriseAuthorized());
                    }
                });
            }
        });
    }

    private void chipZuweisen(final String chipID, boolean enterpriseAuthorized) {
        // A connection is required up front, even though the list comes from the local database,
        // because saving a link goes through setAusweisnummer.
        if (!isNetworkAvailable()) {
            UiFunctions.Toast(getContext(), "Bitte stellen Sie zunächst eine Internetverbindung her.");
            return;
        }

        findViewById(R.id.tvEnterprise).setVisibility(enterpriseAuthorized ? View.VISIBLE : View.GONE);

        final View vScanPls = findViewById(R.id.rlCZScanPls);
        final View vChipZuweisen = findViewById(R.id.llCZNeu);
        final View vChipVerarbeiten = findViewById(R.id.llCZAlt);

        vScanPls.setVisibility(View.GONE);
        vChipVerarbeiten.setVisibility(View.GONE);
        vChipZuweisen.setVisibility(View.VISIBLE);

        if (personalCursor != null)
            personalCursor.close();
        // Lists only staff with no chip (Ausweisnummer is null), sorted by first and last name.
        // rowid is aliased as _id for SimpleCursorAdapter. When the show-ID setting is on, the
        // label gets a bracketed ID prefix, giving "[ID] Vorname Nachname". Column 2 (Ident) is
        // read when the link is saved.
        final Cursor personalCur = adapter.getReadableDatabase().rawQuery("SELECT rowid as _id, (" + (CustomSettings.getShowId(getContext()) ? "'[' || ID || ']' || ' ' || " : "") + "Vorname || ' ' || Nachname) as Name, Ident FROM ST_Personal WHERE Ausweisnummer is null ORDER BY Vorname, Nachname", new String[]{});
        personalCursor = personalCur;
        SimpleCursorAdapter dataAdapter = new SimpleCursorAdapter(this,
                R.layout.spinner_layout, personalCur, new String[]{"Name"},
                new int[]{android.R.id.text1});

        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        final Spinner spinner = (Spinner) vChipZuweisen.findViewById(R.id.sCZPersonal);
        // The spinner may still hold a filtered cursor from the previous chip's search, so that
        // cursor is closed before its adapter is replaced.
        if (spinner.getAdapter() != null)
            ((SimpleCursorAdapter) spinner.getAdapter()).getCursor().close();
        spinner.setAdapter(dataAdapter);

        final EditText etSuche = (EditText) vChipZuweisen.findViewById(R.id.etCZSuche);

        if (sucheWatcher != null)
            etSuche.removeTextChangedListener(sucheWatcher);
        sucheWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String suche = editable.toString();
                final SimpleCursorAdapter alt = (SimpleCursorAdapter) spinner.getAdapter();

                SQLiteDatabase readable = adapter.getReadableDatabase();

                // matches("") is true only for the empty string. Clearing the field therefore puts
                // back the unfiltered dataAdapter instead of querying again.
                if (!suche.matches("")) {
                    // Filters on the Name alias with a bound LIKE '%term%', so the term may match
                    // any part of the label. For example, typing "mei" matches "Anna Meier". With
                    // IDs shown, digits also match the bracketed ID.
                    Cursor c = readable.rawQuery("SELECT rowid as _id, (" + (CustomSettings.getShowId(getContext()) ? "'[' || ID || ']' || ' ' || " : "") + "Vorname || ' ' || Nachname) as Name, Ident FROM ST_Personal WHERE Ausweisnummer is null AND Name Like ? ORDER BY Vorname, Nachname", new String[]{"%" + suche + "%"});
                    SimpleCursorAdapter a = new SimpleCursorAdapter(getContext(),
                            R.layout.spinner_layout, c, new String[]{"Name"},
                            new int[]{android.R.id.text1});

                    a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(a);
                    a.notifyDataSetChanged();
                } else {
                    spinner.setAdapter(dataAdapter);
                    dataAdapter.notifyDataSetChanged();
                }
                // Closes the cursor that was just replaced, but never the cursor of dataAdapter.
                // That cursor (personalCur) must stay open so the full list can come back when the
                // search is cleared.
                if (alt != null && alt != dataAdapter)
                    alt.getCursor().close();

            }
        };
        etSuche.addTextChangedListener(sucheWatcher);

        Button btnChipAbbrechen = (Button) vChipZuweisen.findViewById(R.id.bCZChipAbbrechen);

        // Clearing the text triggers afterTextChanged, which puts back dataAdapter and closes any
        // filtered cursor. Only after that is personalCur closed.
        btnChipAbbrechen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(etSuche);

                etSuche.setText("");
                vChipZuweisen.setVisibility(View.GONE);
                vScanPls.setVisibility(View.VISIBLE);

                personalCur.close();
            }
        });

        final Button bChipZuweisen = (Button) vChipZuweisen.findViewById(R.id.bCZChipSpeichern);

        bChipZuweisen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With an empty list, getSelectedItem would yield no cursor row. The save is
                // therefore refused and a prompt to pick a person is shown.
                if (spinner.getAdapter().getCount() > 0) {
                    hideKeyboard(etSuche);
                    // Disabled to block a second submission while the save runs. Every outcome
                    // path turns it back on, except the success path, which hides the panel.
                    bChipZuweisen.setEnabled(false);


                    // Reads Ident (column 2) from the selected row on the UI thread, before the
                    // worker starts. The worker then only gets a plain string.
                    final String personID = ((Cursor) spinner.getSelectedItem()).getString(2);

                    startNewRunnable(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (PersonManager.setAusweisnummer(getContext(), personID, chipID, adapter)) {
                                    UiFunctions.Toast(getContext(), "Chip zugewiesen");

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            bChipZuweisen.setEnabled(true);
                                            vScanPls.setVisibility(View.VISIBLE);
                                            vChipZuweisen.setVisibility(View.GONE);

                                            personalCur.close();
                                        }
                                    });
                                } else {
                                    // This runs on the worker thread, so the button is turned back
                                    // on through enableButton instead of directly.
                                    enableButton(bChipZuweisen);

                                    UiFunctions.AlertDialog(getContext(), "Achtung", "Chip konnte nicht zugewiesen werden. Stellen Sie sicher, dass eine Verbindung mit dem Internet besteht.");
                                }
                            } catch (IOException e) {
                                enableButton(bChipZuweisen);
                                UiFunctions.AlertDialog(getContext(), "Fehler", "Es ist ein Fehler aufgetreten:\r\n\r\n\"" + e.getMessage() + "\"\r\n\r\nBitte prüfen Sie die Internetverbindung und versuchen Sie es erneut.");
                                e.printStackTrace();
                            }  catch (Exception e) {
                                enableButton(bChipZuweisen);
                                UiFunctions.AlertDialog(getContext(), "Fehler", "Es ist ein Fehler aufgetreten\r\n" + e.getMessage() + "\r\nVersuchen Sie es erneut");
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    UiFunctions.AlertDialog(getContext(), "Achtung", "Bitte Mitarbeiter auswählen");
                }
            }
        });
    }

    /**
     * Posts the change to the UI thread. The worker-thread branches of the save handlers use it.
     */
    private void enableButton(final Button button)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                button.setEnabled(true);
            }
        });
    }

    /**
     * Shows who owns a scanned chip and offers to unlink it. setOnClickListener replaces the
     * previous listeners, so repeated scans do not pile up handlers.
     */
    private void chipVerarbeiten(final Person person, final boolean enterpriseAuthorized) {
        if (!isNetworkAvailable()) {
            UiFunctions.Toast(getContext(), "Bitte stellen Sie zunächst eine Internetverbindung her.");
            return;
        }

        final View vScanPls = findViewById(R.id.rlCZScanPls);
        final View vChipVerarbeiten = findViewById(R.id.llCZAlt);
        final View vChipZuweisen = findViewById(R.id.llCZNeu);

        Button btnClearAbbrechen = (Button) vChipVerarbeiten.findViewById(R.id.bCZclearAbbrechen);
        Button btnClear = (Button) vChipVerarbeiten.findViewById(R.id.bCZclear);

        vScanPls.setVisibility(View.GONE);
        vChipZuweisen.setVisibility(View.GONE);
        vChipVerarbeiten.setVisibility(View.VISIBLE);

        TextView tvChipInfo = (TextView) vChipVerarbeiten.findViewById(R.id.tvCZChipInfo);
        // Produces text like "Chip (<Ausweisnummer> / Enterprise) gehört <Name>". The Enterprise
        // part appears only when the chip is enterprise-authorized.
        tvChipInfo.setText("Chip (" + person.Ausweisnummer + (enterpriseAuthorized ? " / Enterprise" : "") + ") gehört " + person.Name);

        btnClearAbbrechen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vScanPls.setVisibility(View.VISIBLE);
                vChipVerarbeiten.setVisibility(View.GONE);
            }
        });

        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startNewRunnable(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Passing null as the chip ID removes the link for this person. On a
                            // false result nothing is shown, and the owner panel stays open.
                            if (PersonManager.setAusweisnummer(getContext(), person.Ident, null, adapter)) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        UiFunctions.Toast(getContext(), "Erfolgreich zurückgesetzt");

                                        vScanPls.setVisibility(View.VISIBLE);
                                        vChipVerarbeiten.setVisibility(View.GONE);
                                    }
                                });
                            }
                        } catch (ClientProtocolException e) {
                            UiFunctions.AlertDialog(getContext(), "Fehler", "Es ist ein Fehler aufgetreten:\r\n\r\n\"" + e.getMessage() + "\"\r\n\r\nBitte prüfen Sie die Internetverbindung und versuchen Sie es erneut.");
                            e.printStackTrace();
                        } catch (IOException e) {
                            UiFunctions.AlertDialog(getContext(), "Fehler", "Es ist ein Fehler aufgetreten:\r\n\r\n\"" + e.getMessage() + "\"\r\n\r\nBitte prüfen Sie die Internetverbindung und versuchen Sie es erneut.");
                            e.printStackTrace();
                        }  catch (Exception e) {
                            UiFunctions.AlertDialog(getContext(), "Fehler", "Es ist ein Fehler aufgetreten\r\n" + e.getMessage() + "\r\nVersuchen Sie es erneut");
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    private String getId(Intent intent) {
        // Hex-encodes the tag ID from the intent's EXTRA_TAG. An intent without a tag would throw
        // at tag.getId().
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        return byteToString(tag.getId());
    }

    // region Menu stuff
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.chip_zuweisung, menu);
        return true;
    }
    // endregion

    private void createAllowEnterprise(final NfcTagManager manager) {
        // Toggles enterprise authorization instead of linking. The same chip gains the
        // authorization on one scan and loses it on the next.
        if (manager.hasError()) {
            UiFunctions.Toast(getContext(), "Lesefehler. Versuchen Sie es erneut.", true);
            return;
        }

        if (manager.isEnterpriseAuthorized()) {
            manager.clearEnterpriseKey();
            UiFunctions.Toast(getContext(), "Enterprise-Autorisierung entfernt");
        } else {
            manager.createEnterpriseKey();
            UiFunctions.Toast(getContext(), "Enterprise-Autorisierung hinzugefügt");
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Only tech- and NDEF-discovered intents are handled. Any other action is ignored.
        if (intent.getAction().equals(NfcAdapter.ACTION_TECH_DISCOVERED) || intent.getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED)) {
            TagEditor manager = new TagEditor(getContext(), intent, true);

            CheckBox cb = (CheckBox) findViewById(R.id.cbEnterprise);

            // The checkbox chooses the mode for built-in NFC scans only. The external readers in
            // setOnRead always go to verarbeiteScan.
            if (cb.isChecked()) {
                createAllowEnterprise(manager);
            } else {
                verarbeiteScan(manager);
            }
        }
    }

    /**
     * Registers the scan callbacks on the reader singletons. The USB reader is always registered.
     * The Bluetooth reader is registered only when a reader address is set, and the BLE reader
     * only when the experimental BLE setting is on.
     */
    @Override
    protected void setOnRead() {
        ACR122U.getInstance(getContext()).setOnRead(new ACR122U.OnACR122URead() {
            @Override
            public void onRead(ACR122UManager manager) {
                verarbeiteScan(manager);
            }
        });

        if (CustomSettings.getBluetoothReaderAddress(getContext()) != null) {
            ACR1255U.getInstance(getContext()).setOnRead(new ACR1255U.OnACR1255UURead() {
                @Override
                public void onRead(ACR1255UManager manager) {
                    verarbeiteScan(manager);
                }
            });
        }

        if (CustomSettings.getUseExperimentalBle(getContext())) {
            ACR1255UBLE.getInstance(getContext()).setOnRead(new ACR1255UBLE.OnACR1255UUBLERead() {
                @Override
                public void onRead(ACR1255UBLEManager manager) {
                    verarbeiteScan(manager);
                }
            });
        }
    }

    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private Boolean nfcIsAvailable() {
        PackageManager manager = getPackageManager();
        return manager.hasSystemFeature(PackageManager.FEATURE_NFC);
    }

    private String byteToString(byte[] bytes) {
        // BigInteger(1, bytes) treats the bytes as unsigned. A width of two digits per byte keeps
        // leading zero bytes, so {0x00, 0x1F} becomes "001F" and not "1F".
        return String.format("%0" + (bytes.length * 2) + "X", new BigInteger(1, bytes));
    }

    private Boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, so that case counts as
        // offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private Context getContext() {
        return this;
    }
}
