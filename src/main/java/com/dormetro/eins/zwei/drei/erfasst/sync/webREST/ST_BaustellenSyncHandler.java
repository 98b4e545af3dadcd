/*
 * Writes JSON records into the local table ST_Baustellen and its nine association tables, each
 * linked by a BaustelleIdent column. handleUpdate passes the JSON to getValues, which splits it
 * into the main row, a list of working-time rows and a map of ident lists. It then upserts the
 * main row, clears the old association rows when the row already existed, and refills them through
 * the map-based addAssignments. handleDelete removes the main row together with its association
 * rows. The JSONObject-based addAssignments, with getArbeitszeitenValues, fills the same tables
 * straight from JSON arrays and reads other key names than getValues does.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.sync.SyncRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ST_BaustellenSyncHandler extends ST_SyncHandler {

    /**
     * Deletes every row whose BaustelleIdent equals ident from the nine association tables and
     * leaves ST_Baustellen itself untouched; an ident with no rows deletes nothing and raises no
     * error. handleUpdate and handleDelete both call it, so a table added to addAssignments needs
     * a matching delete here or its rows accumulate with each update.
     */
    protected void removeAssignments(String ident,SQLiteDatabase database){
        String[] whereArgs = new String[] { ident };
        database.delete("ST_BaustellenArbeitszeiten", "BaustelleIdent = ?", whereArgs);
        database.delete("ST_BaustellenBaubereiche", "BaustelleIdent = ?", whereArgs);
        database.delete("ST_BaustellenBauteile", "BaustelleIdent = ?", whereArgs);
        database.delete("ST_BaustellenLieferanten", "BaustelleIdent = ?", whereArgs);
        database.delete("ST_BaustellenNachunternehmer", "BaustelleIdent = ?", whereArgs);
        database.delete("ST_BaustellenPersonal", "BaustelleIdent = ?", whereArgs);
        database.delete("ST_BaustellenBauleiter", "BaustelleIdent = ?", whereArgs);
        database.delete("ST_BaustellenTaetigkeiten", "BaustelleIdent = ?", whereArgs);
        database.delete("ST_BaustellenTeams", "BaustelleIdent = ?", whereArgs);
    }

    /**
     * Inserts association rows straight from one JSON record. Ident, Arbeitszeiten, Baubereiche,
     * Bauteile, Lieferanten, Nachunternehmer, Personal, Taetigkeiten and Teams must all be
     * present, or getJSONArray throws JSONException partway through, after the earlier tables were
     * already written. Only Bauleiter is optional. Old rows are not cleared here, so a caller that
     * wants to replace them runs removeAssignments first.
     */
    protected void addAssignments(JSONObject data, SQLiteDatabase database) throws JSONException {
        // Associations
        String ident = data.getString("Ident");

        // Each Arbeitszeiten element is an object that becomes its own row through
        // getArbeitszeitenValues, while the later arrays hold plain ident strings.
        JSONArray arbeitszeiten = data.getJSONArray("Arbeitszeiten");
        int assSize = arbeitszeiten.length();
        for (int a = 0; a < assSize; a++) {
            database.insert("ST_BaustellenArbeitszeiten", "",
                    getArbeitszeitenValues(ident, arbeitszeiten.getJSONObject(a)));
        }

        JSONArray baubereiche = data.getJSONArray("Baubereiche");
        assSize = baubereiche.length();
        // One ContentValues is reused across the loop: BaustelleIdent is set once, and each put of
        // BaubereichIdent replaces the previous value. An array ["a","b"] therefore yields the two
        // rows (ident,"a") and (ident,"b").
        ContentValues assocValues = new ContentValues();
        assocValues.put("BaustelleIdent", ident);
        for (int a = 0; a < assSize; a++) {
            assocValues.put("BaubereichIdent", baubereiche.getString(a));
            database.insert("ST_BaustellenBaubereiche", "", assocValues);
        }
        JSONArray bauteile = data.getJSONArray("Bauteile");
        assSize = bauteile.length();
        // A fresh ContentValues per table keeps the previous table's ident column, here
        // BaubereichIdent, out of the inserts into ST_BaustellenBauteile.
        assocValues = new ContentValues();
        assocValues.put("BaustelleIdent", ident);
        for (int a = 0; a < assSize; a++) {
            assocValues.put("BauteilIdent", bauteile.getString(a));
            database.insert("ST_BaustellenBauteile", "", assocValues);
        }
        JSONArray lieferanten = data.getJSONArray("Lieferanten");
        assSize = lieferanten.length();
        assocValues = new ContentValues();
        assocValues.put("BaustelleIdent", ident);
        for (int a = 0; a < assSize; a++) {
            assocValues.put("LieferantIdent", lieferanten.getString(a));
            database.insert("ST_BaustellenLieferanten", "", assocValues);
        }
        JSONArray nachunternehmer = data.getJSONArray("Nachunternehmer");
        assSize = nachunternehmer.length();
        assocValues = new ContentValues();
        assocValues.put("BaustelleIdent", ident);
        for (int a = 0; a < assSize; a++) {
            assocValues.put("NachunternehmerIdent", nachunternehmer.getString(a));
            database.insert("ST_BaustellenNachunternehmer", "", assocValues);
        }
        JSONArray personal = data.getJSONArray("Personal");
        assSize = personal.length();
        assocValues = new ContentValues();
        assocValues.put("BaustelleIdent", ident);
        for (int a = 0; a < assSize; a++) {
            assocValues.put("PersonalIdent", personal.getString(a));
            database.insert("ST_BaustellenPersonal", "", assocValues);
        }
        // Bauleiter is the only array checked with has, so a record without it simply adds no
        // ST_BaustellenBauleiter rows. Its entries go into a PersonalIdent column, as the Personal
        // entries do.
        if (data.has("Bauleiter")) {
            JSONArray bauleiter = data.getJSONArray("Bauleiter");
            assSize = bauleiter.length();
            assocValues = new ContentValues();
            assocValues.put("BaustelleIdent", ident);
            for (int a = 0; a < assSize; a++) {
                assocValues.put("PersonalIdent", bauleiter.getString(a));
                database.insert("ST_BaustellenBauleiter", "", assocValues);
            }
        }
        JSONArray taetigkeiten = data.getJSONArray("Taetigkeiten");
        assSize = taetigkeiten.length();
        assocValues = new ContentValues();
        assocValues.put("BaustelleIdent", ident);
        for (int a = 0; a < assSize; a++) {
            assocValues.put("TaetigkeitIdent", taetigkeiten.getString(a));
            database.insert("ST_BaustellenTaetigkeiten", "", assocValues);
        }
        JSONArray teams = data.getJSONArray("Teams");
        assSize = teams.length();
        assocValues = new ContentValues();
        assocValues.put("BaustelleIdent", ident);
        for (int a = 0; a < assSize; a++) {
            assocValues.put("TeamIdent", teams.getString(a));
            database.insert("ST_BaustellenTeams", "", assocValues);
        }
    }

    /**
     * Builds one ST_BaustellenArbeitszeiten row from an element that holds Wochentag as an int and
     * Beginn and Ende as strings, and tags it with the owning BaustelleIdent. A missing key throws
     * JSONException.
     */
    protected ContentValues getArbeitszeitenValues(String baustelleIdent, JSONObject data) throws JSONException{
        ContentValues values = new ContentValues();
        values.put("BaustelleIdent", baustelleIdent);
        values.put("Wochentag",data.getInt("Wochentag"));
        values.put("Beginn",data.getString("Beginn"));
        values.put("Ende",data.getString("Ende"));
        return values;
    }

    /**
     * Returns a two-column row that pairs BaustelleIdent with the given column name and value, for
     * example ("x", "TeamIdent", "t1") gives BaustelleIdent=x and TeamIdent=t1.
     */
    protected ContentValues getAssignmentValues(String baustelle, String fieldName, String ident) {
        ContentValues values = new ContentValues();
        values.put("BaustelleIdent", baustelle);
        values.put(fieldName, ident);
        return values;
    }

    @Override
    public boolean handleUpdate(JSONObject data, SyncRequest request, SQLiteDatabase database, RESTSyncFactory factory) throws JSONException {
        // getValues fills assocData and azValues as output parameters, and addAssignments consumes
        // them after the main row is written.
        HashMap<String, List<String>> assocData=new HashMap<String, List<String>>();
        List<ContentValues> azValues=new ArrayList<ContentValues>();
        ContentValues values = getValues(data, request, factory, assocData, azValues);
        if (values != null) {

            String ident = values.getAsString("Ident");
            // Upsert on Ident: the update runs first, and its returned row count decides between
            // an insert and replacing the associations.
            int lines = database.update("ST_Baustellen", values, "Ident = ?",
                    new String[] { ident });
            // Zero updated rows means no row with this Ident exists yet, so it is inserted.
            // Otherwise the existing association rows are deleted, so the inserts below replace
            // them instead of piling onto them.
            if (lines == 0) {
                // Create it...
                database.insert("ST_Baustellen", "", values);
            } else {
                removeAssignments(ident,database);
            }
            // Runs on both paths, once the main row exists, using the Ident taken from values.
            addAssignments(assocData,azValues,ident,database);
            return true;
        }

        // Reached only when getValues received a null object.
        return false;
    }

    /**
     * Maps the JSON record onto ST_Baustellen columns. As a side effect it appends working-time
     * rows to azValues and puts one ident list per association name into associations. It returns
     * null only for a null object. Ident, ID, ProjektID, Name, Strasse, PLZ and Ort are required
     * and throw JSONException when absent.
     */
    protected ContentValues getValues(JSONObject object, SyncRequest request, RESTSyncFactory factory, HashMap<String,List<String>> associations, List<ContentValues> azValues) throws JSONException {
        ContentValues values = null;
        if (object != null) {
            values = new ContentValues();
            values.put("Ident", object.getString("Ident"));
            values.put("ID", object.getString("ID"));
            values.put("ProjektID", object.getString("ProjektID"));
            values.put("Name",object.getString("Name"));
            values.put("Strasse",object.getString("Strasse"));
            values.put("PLZ",object.getString("PLZ"));
            values.put("Ort",object.getString("Ort"));
            // isNull is true for a missing key as well as for JSON null, so an absent GeoLat
            // stores a null column just as an explicit null does, while 48.1 stores 48.1.
            values.put("GeoLat",object.isNull("GeoLat") ? null : object.getDouble("GeoLat"));
            values.put("GeoLong",object.isNull("GeoLong") ? null : object.getDouble("GeoLong"));
            // From here the JSON keys and columns differ: Radius goes to GeoRadius, Baubeginn to
            // BauStartDatum, BaustellenTyp to ProjectTypeIdent and Bauende to BauEndeDatum.
            values.put("GeoRadius",object.isNull("Radius") ? null : object.getDouble("Radius"));
            values.put("BauStartDatum",object.isNull("Baubeginn") ? null : object.getString("Baubeginn"));
            values.put("ProjectTypeIdent",object.isNull("BaustellenTyp") ? null : object.getString("BaustellenTyp"));
            values.put("BauEndeDatum",object.isNull("Bauende") ? null : object.getString("Bauende"));
            // When missing, Status falls back to 0 and Betreff to an empty string rather than
            // null.
            values.put("Status", object.isNull("Status") ? 0 : object.getInt("Status"));
            values.put("Betreff", object.isNull("Betreff") ? "" : object.getString("Betreff"));
            // Farbe is stored as null when absent or null, and otherwise as its string.
            if (object.has("Farbe") && !object.isNull("Farbe")) {
                values.put("Farbe",object.getString("Farbe"));
            } else {
                values.putNull("Farbe");
            }

            // getLstChg is called before the request's LastChangeDate and LastChangeCount are
            // copied, so both columns carry whatever the request holds after that call.
            getLstChg(object, request);
            values.put("LstChg",request.LastChangeDate.getTime());
            values.put("LstChgCnt",request.LastChangeCount);

            // getArbeitszeiten returns an empty list for a null array, which keeps addAll from
            // receiving null. These rows still lack BaustelleIdent, which addAssignments adds
            // later.
            azValues.addAll(getArbeitszeiten(object.isNull("Arbeitszeiten") ? null : object.getJSONArray("Arbeitszeiten")));

            // A null or missing ...Idents array stores a null list under its key, and
            // addAssignments then inserts nothing for that table. On the update path, after
            // removeAssignments, that leaves the table with no rows for this Ident. The map keys
            // here must match the ones addAssignments looks up.
            associations.put("Baubereiche",getAssignmentValues(object.isNull("BaubereicheIdents") ? null : object.getJSONArray("BaubereicheIdents")));
            associations.put("Bauteile",getAssignmentValues(object.isNull("BauteileIdents") ? null : object.getJSONArray("BauteileIdents")));
            associations.put("Lieferanten",getAssignmentValues(object.isNull("LieferantenIdents") ? null : object.getJSONArray("LieferantenIdents")));
            associations.put("Nachunternehmer",getAssignmentValues(object.isNull("NachunternehmerIdents") ? null : object.getJSONArray("NachunternehmerIdents")));
            associations.put("Personal",getAssignmentValues(object.isNull("PersonalIdents") ? null : object.getJSONArray("PersonalIdents")));
            // Unlike the others, Bauleiter gets no map entry at all when BauleiterIdents is
            // missing; addAssignments treats a missing key and a null list the same way.
            if (object.has("BauleiterIdents")) {
                associations.put("Bauleiter", getAssignmentValues(object.isNull("BauleiterIdents") ? null : object.getJSONArray("BauleiterIdents")));
            }
            associations.put("Taetigkeiten",getAssignmentValues(object.isNull("TaetigkeitenIdents") ? null : object.getJSONArray("TaetigkeitenIdents")));
            // The JSON key here is TeamIdents, not TeamsIdents.
            associations.put("Teams",getAssignmentValues(object.isNull("TeamIdents") ? null : object.getJSONArray("TeamIdents")));
        }
        return values;
    }

    /**
     * Copies a JSON array of strings into a list. A null input gives null and an empty array gives
     * an empty list; addAssignments skips both alike.
     */
    protected List<String> getAssignmentValues(JSONArray data) throws JSONException {
        List<String> result=null;
        if (data != null) {
            result=new ArrayList<String>();
            int assSize = data.length();
            for (int a = 0; a < assSize; a++) {
                result.add(data.getString(a));
            }
        }
        return result;
    }

    /**
     * Turns each element into a row with Wochentag, Beginn and Ende but no BaustelleIdent, which
     * is attached later. A null input gives an empty list, never null.
     */
    protected List<ContentValues> getArbeitszeiten(JSONArray data) throws JSONException {
        List<ContentValues> result= new ArrayList<ContentValues>();
        if (data != null) {
            int assSize = data.length();
            for (int a = 0; a < assSize; a++) {
                JSONObject zeitenJSON = data.getJSONObject(a);
                ContentValues zeitenValues = new ContentValues();
                zeitenValues.put("Wochentag",zeitenJSON.getInt("Wochentag"));
                zeitenValues.put("Beginn",zeitenJSON.getString("Beginn"));
                zeitenValues.put("Ende",zeitenJSON.getString("Ende"));
                result.add(zeitenValues);
            }
        }
        return result;
    }

    /**
     * Writes the prepared association rows for ident. BaustelleIdent is put into each
     * Arbeitszeiten row in place, so the caller's ContentValues objects are modified. Each ident
     * list becomes one row per entry in its table. Map keys that are missing or hold null produce
     * no rows.
     */
    protected void addAssignments(HashMap<String,List<String>> associations,List<ContentValues> azData,String ident,SQLiteDatabase database) throws JSONException {
        // Associations
        if(azData !=null) {
            for (ContentValues value : azData) {
                value.put("BaustelleIdent",ident);
                database.insert("ST_BaustellenArbeitszeiten", "", value);
            }
        }

        // Each block checks containsKey and null, so optional or null lists, such as a missing
        // Bauleiter, are skipped instead of failing in the loop.
        if(associations.containsKey("Baubereiche")){
            List<String> assocData=associations.get("Baubereiche");
            if(assocData != null) {
                ContentValues assocValues = new ContentValues();
                assocValues.put("BaustelleIdent", ident);
                for (String value:assocData) {
                    assocValues.put("BaubereichIdent", value);
                    database.insert("ST_BaustellenBaubereiche", "", assocValues);
                }
            }
        }

        if(associations.containsKey("Bauteile")){
            List<String> assocData=associations.get("Bauteile");
            if(assocData != null) {
                ContentValues assocValues = new ContentValues();
                assocValues.put("BaustelleIdent", ident);
                for (String value:assocData) {
                    assocValues.put("BauteilIdent", value);
                    database.insert("ST_BaustellenBauteile", "", assocValues);
                }
            }
        }
        if(associations.containsKey("Lieferanten")){
            List<String> assocData=associations.get("Lieferanten");
            if(assocData != null) {
                ContentValues assocValues = new ContentValues();
                assocValues.put("BaustelleIdent", ident);
                for (String value:assocData) {
                    assocValues.put("LieferantIdent", value);
                    database.insert("ST_BaustellenLieferanten", "", assocValues);
                }
            }
        }

        if(associations.containsKey("Nachunternehmer")){
            List<String> assocData=associations.get("Nachunternehmer");
            if(assocData != null) {
                ContentValues assocValues = new ContentValues();
                assocValues.put("BaustelleIdent", ident);
                for (String value:assocData) {
                    assocValues.put("NachunternehmerIdent", value);
                    database.insert("ST_BaustellenNachunternehmer", "", assocValues);
                }
            }
        }

        if(associations.containsKey("Personal")){
            List<String> assocData=associations.get("Personal");
            if(assocData != null) {
                ContentValues assocValues = new ContentValues();
                assocValues.put("BaustelleIdent", ident);
                for (String value:assocData) {
                    assocValues.put("PersonalIdent", value);
                    database.insert("ST_BaustellenPersonal", "", assocValues);
                }
            }
        }
        // Bauleiter entries are stored in a PersonalIdent column, like the Personal ones, but in
        // ST_BaustellenBauleiter.
        if(associations.containsKey("Bauleiter")){
            List<String> assocData=associations.get("Bauleiter");
            if(assocData != null) {
                ContentValues assocValues = new ContentValues();
                assocValues.put("BaustelleIdent", ident);
                for (String value:assocData) {
                    assocValues.put("PersonalIdent", value);
                    database.insert("ST_BaustellenBauleiter", "", assocValues);
                }
            }
        }

        if(associations.containsKey("Taetigkeiten")){
            List<String> assocData=associations.get("Taetigkeiten");
            if(assocData != null) {
                ContentValues assocValues = new ContentValues();
                assocValues.put("BaustelleIdent", ident);
                for (String value:assocData) {
                    assocValues.put("TaetigkeitIdent", value);
                    database.insert("ST_BaustellenTaetigkeiten", "", assocValues);
                }
            }
        }
        if(associations.containsKey("Teams")){
            List<String> assocData=associations.get("Teams");
            if(assocData != null) {
                ContentValues assocValues = new ContentValues();
                assocValues.put("BaustelleIdent", ident);
                for (String value:assocData) {
                    assocValues.put("TeamIdent", value);
                    database.insert("ST_BaustellenTeams", "", assocValues);
                }
            }
        }
    }

    @Override
    public boolean handleDelete(JSONObject data, SyncRequest request, SQLiteDatabase database, RESTSyncFactory factory) throws JSONException {
        // Ident is required; a missing key throws JSONException before anything is deleted.
        String ident = data.getString("Ident");
        database.delete("ST_Baustellen", "Ident = ?", new String[] { ident });
        // Association rows are cleared together with the main row, so no row keeps pointing at a
        // deleted BaustelleIdent.
        removeAssignments(ident, database);
        // getLstChg runs after the deletes and is fed from the same deleted record.
        getLstChg(data, request);
        return true;
    }

    @Override
    public String getServiceUrl() {
        return "stammdaten/baustellen";
    }
}
