package de.DORMETRO.erfasstterminal;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.dormetro.eins.zwei.drei.erfasst.sync.webREST.RESTSyncFactory;
import de.DORMETRO.erfasstterminal.data.ListMitarbeiter;
import de.DORMETRO.erfasstterminal.data.Personalzeiten381Fixer;
import de.DORMETRO.erfasstterminal.data.SQLiteAdapterBase;
import de.DORMETRO.erfasstterminal.util.ACR122U;
import de.DORMETRO.erfasstterminal.util.ACR122UManager;
import de.DORMETRO.erfasstterminal.util.ACR1255U;
import de.DORMETRO.erfasstterminal.util.ACR1255UBLE;
import de.DORMETRO.erfasstterminal.util.ACR1255UBLEManager;
import de.DORMETRO.erfasstterminal.util.ACR1255UManager;
import de.DORMETRO.erfasstterminal.util.Appauswahl;
import de.DORMETRO.erfasstterminal.util.Appstarten;
import de.DORMETRO.erfasstterminal.util.AppstartenListAdapter;
import de.DORMETRO.erfasstterminal.util.AutoSync;
import de.DORMETRO.erfasstterminal.util.CustomSettings;
import de.DORMETRO.erfasstterminal.util.GPSHelper;
import de.DORMETRO.erfasstterminal.util.HiddenPassTransformationMethod;
import de.DORMETRO.erfasstterminal.util.NetworkStateReceiver;
import de.DORMETRO.erfasstterminal.util.PersonManager;
import de.DORMETRO.erfasstterminal.util.PersonalzeitenCleanup;
import de.DORMETRO.erfasstterminal.util.SyncUtil;
import de.DORMETRO.erfasstterminal.util.UiFunctions;
import de.eins.zwei.drei.erfasst.terminal.R;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class MainActivity extends BaseActivity implements
        NetworkStateReceiver.NetworkStateReceiverListener {

    public static AppstartenListAdapter AppstartenAdapter;
    public static boolean busySyncing;
    public static ArrayList<Appstarten> Appstarten = new ArrayList<>();
    /**
     * Package names, each terminated by ';', matched by substring.
     */
    public static String erlaubteApps = "";

    private ListView MitarbeiterListe;
    private ArrayAdapter<String> mitarbeiterAdapter;
    private AutoSync as;

    private Button nfcButton;
    private GPSHelper helper;

    private RESTSyncFactory factory;

    private TextView tv;

    private Button adminButton;

    // <editor-fold defaultstate="collapsed" desc="SyncMethoden, nur Program Logik">
    public boolean sync(final SQLiteAdapterBase sqLiteAdapterBase){
        // Cleanup runs on every call, even when the sync itself is skipped.
        Cleanup();
        // Returns false without syncing when a sync is already marked as running or no network is
        // available.
        if(!busySyncing && SyncUtil.isNetworkAvailable(getContext())){
            startSyncAnimation();
            // ivHint is final so the runnables below can use it. Its visibility is changed through
            // runOnUiThread, so this works when sync is called from a background thread.
            final View ivHint = (View)findViewById(R.id.ivSyncHint);
            busySyncing = true;

            // The fixer runs on each sync until the stored flag reports the fix as done.
            if (!CustomSettings.getVersion381Fixed(getContext())) {
                Personalzeiten381Fixer fixer = new Personalzeiten381Fixer(SQLiteAdapterBase.getInstance(getContext()), getContext());
                fixer.FixIt();
            }

            // The three results are computed separately, so the upload and the ticket update run
            // even if another step failed.
            Boolean ticketsSyncSuccessful = as.updateTickets();
            // Because && short-circuits, Personalzeiten are only updated when
            // performSynchronization succeeds.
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
                // 24*60*60*1000 = 86,400,000 ms, one day, still within int range. If the last
                // success is more recent, the hint is left as it is.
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
            // The flag is cleared before the unsynced-data check and before the animation stops.
            busySyncing = false;
            CheckUnsyncedData();
            stopSyncAnimation();
            // The ticket result only affects the hint icon. The return value reflects the rights
            // sync and the upload alone.
            return rightsSyncSuccessful && uploadSuccessful;
        }
        return false;
    }

    private void Cleanup() {
        PersonalzeitenCleanup cleanup = new PersonalzeitenCleanup(getContext());
        cleanup.Cleanup();
    }
    // </editor-fold>

    private Boolean nfcIsAvailable(){
        // Returns false when the feature query throws.
        Boolean blnRC = false;

        try {
            blnRC = getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
        } catch (Exception ex) {
            Log.v("FEHLER", "nfcIsAvailable");
        }

        return blnRC;
    }

    @Override
    public void onBackPressed() {
        // Back only resets the screen while tv is not visible. super is never called, so back
        // never closes this activity.
        if(tv.getVisibility() != View.VISIBLE)
        {
            reset();
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        stopClock();
    }

    @Override
    public void onResume() {
        super.onResume();

        setUpNfcButton();

        if(MitarbeiterListe != null)
            checkMitarbeiter();

        startClock();
    }

    // <editor-fold defaultstate="collapsed" desc="Erlaubnis abfragen">
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0: {
                // Both outcomes end here without further action. Only request code 0 is inspected.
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
        // The USB reader listener is always set. The Bluetooth reader is set only with a stored
        // address, and the BLE reader only with the experimental flag. All three feed
        // HandleByManager.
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
        // The button is looked up once. Its visibility is re-evaluated on every call, so onResume
        // picks up a changed setting.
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
     * Returns null when no row matches, or when latitude, longitude or radius is null. Only the
     * first row is used.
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
                if (c.isNull(radiusCol))
                    return null;

                float radius = c.getFloat(radiusCol);
                Location bLocation = new Location("LocationBaustelle");
                bLocation.setLatitude(lat);
                bLocation.setLongitude(lon);
                // The radius travels in the accuracy field, which baustelleInDistance reads back
                // as the range.
                bLocation.setAccuracy(radius);
                return bLocation;
            }
            return null;
        }
        return null;
    }

    /**
     * Returns null when the site has no usable location or the GPS helper has not been created
     * yet.
     */
    private Boolean baustelleInDistance(String baustellenId) {
        Location bLocation = getBaustellenLocation(baustellenId);
        if (bLocation != null)
            if (helper != null)
                return helper.IsInRange(bLocation, bLocation.getAccuracy());
        return null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key returns false. Back is routed to onBackPressed by hand.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }

        return false;
    }

    // <editor-fold defaultstate="collapsed" desc="Activity Events">
    @Override
    public void onNewIntent(Intent intent) {
        // The timer is restarted before the intent is handled.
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
        StartLocationListenerOrRequestPermissionForLocation();
    }

    public void StartLocationListenerOrRequestPermissionForLocation() {
        // Does nothing while helper is null. helper is only created in
        // startHelperLocationListener.
        if (helper != null && helper.hasLocationPermissionOrRequestIt()) {
            startHelperLocationListener();
        }
    }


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
        // The button stays hidden while the list is rebuilt. It is shown again only when
        // erlaubteApps is not empty.
        runOnUiThread(new Runnable() {
            public void run() {
                findViewById(R.id.bAppStarten).setVisibility(View.GONE);
            };
        });
        // Both lists are static, so they are cleared first to avoid duplicates when the list is
        // loaded again.
        Einstellungen.Appauswahl.clear();
        Appstarten.clear();
        erlaubteApps = CustomSettings.getErlaubteApps(this);
        final PackageManager pm = getPackageManager();
        List<ApplicationInfo> packages = pm
                .getInstalledApplications(PackageManager.GET_META_DATA);
        // Sorted case-insensitively by label. Labels are loaded anew on every comparison.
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
            boolean selected = erlaubteApps.contains(packname + ";");
            // Only apps with a launch intent are listed. The app's own package is kept out of the
            // selection, but not out of the launch list.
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
                // Visibility depends only on the stored string, not on how many allowed apps were
                // found installed.
                if("".equals(erlaubteApps)) {
                    findViewById(R.id.bAppStarten).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.bAppStarten).setVisibility(View.VISIBLE);
                }
            };
        });
    }

    private void AppStarten() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("App starten");
        // Get the layout inflater
        LayoutInflater inflater = this.getLayoutInflater();
        View dialog = inflater.inflate(R.layout.dialog_appstarten, null);
        ListView lv = (ListView) dialog.findViewById(R.id.lvAppStart);
        ArrayList<Appstarten> list = new ArrayList<Appstarten>();
        List<String> itemAdded = new ArrayList<String>();
        // Keeps the first entry for each package name, in list order.
        for (Appstarten app: Appstarten) {
            if(!itemAdded.contains(app.packageName)) {
                list.add(app);
                itemAdded.add(app.packageName);
            }
        }
        // The click handler reads the app back from this static adapter by position.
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
                        // allowApp runs before the launch. Request code 99 comes back to
                        // onActivityResult.
                        allowApp();
                        startActivityForResult(i, 99);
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
        CustomSettings.addMitarbeiterToList(getContext(), new ListMitarbeiter(Ident, Name, Zeitpunkt));
        // checkMitarbeiter may prune the new entry at once if its Zeitpunkt falls outside the kept
        // range.
        checkMitarbeiter();
    }

    private void removePersonFromMitarbeiterList(String Ident) {
        CustomSettings.removeMitarbeiterFromList(getContext(), Ident);
        checkMitarbeiter();
    }

    private void updateMitarbeiterList() {
        // A new adapter is built on each call, and only names are shown.
        mitarbeiterAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1);
        List<ListMitarbeiter> meArray = CustomSettings.getMitarbeiterList(this);
        for (ListMitarbeiter mitarbeiter : meArray) {
            mitarbeiterAdapter.add(mitarbeiter.Name);
        }
        MitarbeiterListe.setAdapter(mitarbeiterAdapter);
    }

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
                    // The difference is divided as a long before it becomes a float, so only whole
                    // seconds count. At 03:00:00.750 this gives 10800.
                    float diffInSecondsFromMidnight = (nowMilis - now.getTimeInMillis()) / 1000; // Differenz zwischen 0:00 und jetzt

                    float schwellwertInSekunden = CustomSettings.getSchwellwert(getContext()) * 3600.0F; // Schwellwert

                    // The calendar was set to midnight only to measure that offset. All
                    // comparisons below need the current time.
                    now.setTimeInMillis(nowMilis); // Auf Jetzt wieder zurücksetzen

                    for (ListMitarbeiter mitarbeiter : meArray) {
                        Calendar c2 = Calendar.getInstance(); // c2 wird mit dem Zeitpunkt des Mitarbeiters gefüllt
                        long fromDatabase = mitarbeiter.Zeitpunkt.getTimeInMillis();
                        c2.setTimeInMillis(fromDatabase);

                        // Example: a threshold of 6 h is 21600 s. At 03:00 (10800 s after
                        // midnight) this branch applies, and after 06:00 the else branch does.
                        if (schwellwertInSekunden > diffInSecondsFromMidnight)
                        { // Wenn der Schwellwert noch nicht abgelaufen ist

                            // The check below groups as today OR (yesterday AND within the
                            // threshold), since && binds tighter than ||, so only the yesterday
                            // case looks at elapsed time. Days are compared by DAY_OF_YEAR alone,
                            // without the year. Example: threshold 6 h at 03:00, an entry from
                            // yesterday 22:00 is 18000 s old and stays, one from 20:00 is 25200 s
                            // old and is removed.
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
                        // count holds the removed entries. It reaches meArray.size() only when
                        // every entry was pruned.
                        count++;
                    }

                    // meArray is the list as read before pruning, so GONE applies only when all
                    // entries were removed. Otherwise the setting decides, and INVISIBLE keeps the
                    // space in the layout.
                    MitarbeiterListe.setVisibility(count == meArray.size() ? View.GONE : visibility);
                    findViewById(R.id.tvMitarbeiterAngemeldet).setVisibility(count == meArray.size() ? View.GONE : visibility);

                    // Rereads the stored list, so only entries that survived pruning are shown.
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
        final AlertDialog.Builder builder = getAlertDialogBuilder("Adminbereich");
        View dialogLayout = getAdminPromptView();
        builder.setView(dialogLayout);

        final AlertDialog d = builder.create();
        // The OK handler is attached in onShow because dialog buttons exist only after the dialog
        // is shown. Replacing its click listener also keeps the dialog open on a wrong password.
        d.setOnShowListener(new DialogInterface.OnShowListener(){
            @Override
            public void onShow(DialogInterface p1){
                Button positiveBtn = d.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EditText get = (EditText)getViewFromAlertDialog(d, R.id.etAdminPrompt);
                        String eingabe = get.getText().toString();
                        if(isCorretAdminPasswort(eingabe)){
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
        startActivityForResult(i, 7);
    }

    private View getViewFromAlertDialog(AlertDialog d, int id) {
        return d.findViewById(id);
    }

    /**
     * Exact, case-sensitive comparison with the stored password.
     */
    private boolean isCorretAdminPasswort(String eingabe) {
        return eingabe.equals(CustomSettings.getAdminPassword(getContext()));
    }

    private AlertDialog.Builder getAlertDialogBuilder(String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(title);
        // With null listeners both buttons simply dismiss. OK is rewired in showAdminPrompt.
        builder.setNegativeButton("Abbrechen", null);
        builder.setPositiveButton("OK", null);
        return builder;
    }

    private View getAdminPromptView() {
        LayoutInflater i = getLayoutInflater();
        View getView = i.inflate(R.layout.adminprompt, null);
        EditText get = (EditText)getView.findViewById(R.id.etAdminPrompt);
        get.setTransformationMethod(new HiddenPassTransformationMethod());
        return getView;
    }
    // </editor-fold>

    private void setAdminButton() {
        // Runs on the UI thread because sync calls it.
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

    private Context getContext(){
        return this;
    }
}
