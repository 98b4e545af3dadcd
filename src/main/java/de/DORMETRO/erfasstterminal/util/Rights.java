/*
 * Holds one person's terminal permissions as public fields. The constructor first sets defaults;
 * then, if VersionControl.useNewRights allows it, it reads the person's Rechte JSON array from
 * ST_Personal and overrides fields entry by entry. Entries apply in array order, so when several
 * GPS entries appear the last one wins. Unknown names are ignored, and a malformed entry is
 * skipped while the rest still apply.
 */
package de.DORMETRO.erfasstterminal.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.DORMETRO.erfasstterminal.data.SQLiteAdapterBase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Rights {
    private String personalIdent;
    private Context context;

    public boolean ZeitpunktAnmeldenAenderbar;
    public boolean ZeitpunktFolgebuchungAenderbar;
    public boolean Korrektur;
    public boolean KorrekturZeitpunktAenderbar;
    public boolean KorrekturZeitenHinzufuegen;
    public boolean KorrekturZeitenLoeschen;
    public boolean KorrekturZeitenBearbeiten;
    public Runden Rundung;
    public int Intervall;
    public Vorgabe Arbeitszeitvorgabe;
    public boolean Tickets;
    public boolean Planung;
    public Sichtbarkeit PlanungSichtbarkeit;
    public boolean ZeigeVerplantePersonen;
    /**
     * Null means no automatic break value was configured.
     */
    public Double AutomatischePausenstempelung;
    public boolean SollzeitNachKalender;
    public GPSMode GpsMode;
    /**
     * Set only by the two accuracy and radius GPS modes; every other GPS entry clears it to null.
     */
    public Integer ForcedAccuracy;
    public boolean ArbeitszeitkalenderV4;
    public boolean Arbeitszeitkalender;

    /**
     * Defaults must be assigned before loadRights, since most entries only switch a flag to true
     * and any right missing from the array keeps its default.
     */
    public Rights(String personalIdent, Context context, SQLiteAdapterBase db) {
        this.personalIdent = personalIdent;
        this.context = context;

        ZeitpunktAnmeldenAenderbar = false;
        ZeitpunktFolgebuchungAenderbar = false;
        Korrektur = false;
        KorrekturZeitpunktAenderbar = false;
        KorrekturZeitenHinzufuegen = false;
        KorrekturZeitenLoeschen = false;
        KorrekturZeitenBearbeiten = false;
        Rundung = Runden.MATHEMATISCH;
        Intervall = 1;
        Arbeitszeitvorgabe = Vorgabe.STEMPELUHR;
        Tickets = false;
        Planung = false;
        PlanungSichtbarkeit = Sichtbarkeit.SELBST;
        ZeigeVerplantePersonen = false;
        AutomatischePausenstempelung = null;
        SollzeitNachKalender = false;
        GpsMode = GPSMode.GpsWhenAvailable;
        ForcedAccuracy = null;
        ArbeitszeitkalenderV4 = false;
        Arbeitszeitkalender = false;

        if (VersionControl.useNewRights(context)) {
            loadRights(db);
        }
    }

    public Rights(String personalIdent, Context context) {
        // Uses the shared database adapter instance.
        this(personalIdent,context,SQLiteAdapterBase.getInstance(context));
    }

    public enum Runden {
        MATHEMATISCH,
        AUFRUNDEN,
        ABRUNDEN,
        ARBEITGEBERFREUNDLICH,
        ARBEITNEHMERFREUNDLICH
    }

    public enum Vorgabe
    {
        STEMPELUHR,
        STUNDENZAHL,
        PERSONALZEIT,
        PROJEKTZEIT,
        PROJEKTZEIT_VOR_PERSONALZEIT;
    }

    public enum Sichtbarkeit
    {
        SELBST,
        TEAM,
        ALLE;
    }

    /**
     * Returns null when the person has no row or the stored text is not a JSON array; the cursor
     * is closed on every path.
     */
    private JSONArray getRights(SQLiteAdapterBase db) {
        JSONArray outputArray = null;

        /* Open database, but only for reading */
        SQLiteDatabase sqlDB = db.getReadableDatabase();

        /* Get personal rights from database */
        Cursor cursor = sqlDB.rawQuery("SELECT Rechte FROM ST_Personal WHERE Ident = ?",
                new String[] {personalIdent});

        // Only the first matching row is read.
        if (cursor.moveToFirst()) {
            try {
                outputArray = new JSONArray(cursor.getString(0));
            } catch (JSONException e) {
                e.printStackTrace();
                Log.i("Rights", "Rechte konnten nicht geladen werden");
            } finally {
                cursor.close();
            }
        } else {
            cursor.close();
        }

        return outputArray;
    }

    private void loadRights(SQLiteAdapterBase db) {
        JSONArray rights = getRights(db);
        if (rights != null) {
            setValuesFromJSONArray(rights);
        }
    }

    /**
     * Each element is an object with a Name and, for valued rights, a Wert string:
     * {"Name":"Terminal.Intervall","Wert":"15"} sets Intervall to 15. Enum values must match the
     * constant names exactly, such as "AUFRUNDEN".
     */
    private void setValuesFromJSONArray(JSONArray rights) {
        for (int i = 0; i < rights.length(); ++i) {
            try {
                JSONObject currentRight = rights.getJSONObject(i);
                // getString throws JSONException when Name is missing, and that entry is then
                // skipped.
                switch(currentRight.getString("Name")) {
                    case "Terminal.Anmelden.ZeitAenderbar":
                        ZeitpunktAnmeldenAenderbar = true;
                        break;
                    case "Terminal.Folgebuchungen.ZeitAenderbar":
                        ZeitpunktFolgebuchungAenderbar = true;
                        break;
                    case "Terminal.Korrektur":
                        Korrektur = true;
                        break;
                    case "Terminal.Korrektur.ZeitAenderbar":
                        KorrekturZeitpunktAenderbar = true;
                        break;
                    case "Terminal.Korrektur.Hinzufuegen":
                        KorrekturZeitenHinzufuegen = true;
                        break;
                    case "Terminal.Korrektur.Loeschen":
                        KorrekturZeitenLoeschen = true;
                        break;
                    case "Terminal.Korrektur.Bearbeiten":
                        KorrekturZeitenBearbeiten = true;
                        break;
                    case "Terminal.Runden":
                        Rundung = Runden.valueOf(currentRight.getString("Wert"));
                        break;
                    case "Terminal.Intervall":
                        Intervall = Integer.valueOf(currentRight.getString("Wert"));
                        break;
                    case "Terminal.Zeitvorgabe":
                        Arbeitszeitvorgabe = Vorgabe.valueOf(currentRight.getString("Wert"));
                        break;
                    case "Terminal.Tickets":
                        Tickets = true;
                        break;
                    case "Terminal.Planung":
                        Planung = true;
                        break;
                    case "Terminal.Planung.Personal":
                        PlanungSichtbarkeit = Sichtbarkeit.valueOf(currentRight.getString("Wert"));
                        break;
                    case "Terminal.Planung.ZeigeVerplantePersonen":
                        ZeigeVerplantePersonen = true;
                        break;
                    case "Terminal.AutomatischePausenstempelung":
                        AutomatischePausenstempelung = Double.valueOf(currentRight.getString("Wert"));
                        break;
                    case "Terminal.SollzeitNachKalender":
                        SollzeitNachKalender = true;
                        break;
                    // Each GPS case sets both GpsMode and ForcedAccuracy, so a later GPS entry
                    // fully replaces an earlier one.
                    case "Terminal.GpsStaffTimes.NoGps":
                        GpsMode = GPSMode.NoGps;
                        ForcedAccuracy = null;
                        break;
                    case "Terminal.GpsStaffTimes.GpsWhenAvailable":
                        GpsMode = GPSMode.GpsWhenAvailable;
                        ForcedAccuracy = null;
                        break;
                    case "Terminal.GpsStaffTimes.ForceGps":
                        GpsMode = GPSMode.ForceGps;
                        ForcedAccuracy = null;
                        break;
                    case "Terminal.GpsStaffTimes.ForceGpsWithAccuracy":
                        // The number is parsed before the mode is assigned, so a bad Wert leaves
                        // both fields unchanged.
                        ForcedAccuracy = Integer.valueOf(currentRight.getString("Wert"));
                        GpsMode = GPSMode.ForceGpsWithAccuracy;
                        break;
                    case "Terminal.GpsStaffTimes.ForceGpsWithRadius":
                        ForcedAccuracy = Integer.valueOf(currentRight.getString("Wert"));
                        GpsMode = GPSMode.ForceGpsWithRadius;
                        break;
                    case "Terminal.Accounts.NewAccounts":
                        ArbeitszeitkalenderV4 = true;
                        break;
                    case "Terminal.Accounts":
                        Arbeitszeitkalender = true;
                        break;
                }
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }
}
