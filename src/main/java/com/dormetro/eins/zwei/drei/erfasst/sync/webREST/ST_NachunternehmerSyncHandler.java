/*
 * Syncs records from stammdaten/nachunternehmer into ST_Nachunternehmer, together with two link
 * tables, ST_NachunternehmerTaetigkeiten and ST_NachunternehmerPersonalTypen. getValues reads the
 * scalar fields and records the change date and counter on the SyncRequest. It also fills two
 * caller-supplied lists from the TaetigkeitenIdents and PersonaltypenIdents arrays and fetches a
 * logo through the RESTSyncFactory. handleUpdate writes the main row, clears the link rows of an
 * existing record, and has addAssignments insert one link row per ident. handleDelete removes the
 * record from the main table, both link tables and ST_BaustellenNachunternehmer.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.sync.SyncRequest;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ST_NachunternehmerSyncHandler extends ST_SyncHandler {
    
    /**
     * Takes the PersonalTyp list first and the Taetigkeit list second, the reverse of getValues.
     * Swapping the arguments would write each ident into the other table.
     */
    protected void addAssignments(List<String> personalTypenIdents, List<String> taetigkeitenIdents, String nachunternehmerIdent, SQLiteDatabase db)
            throws JSONException {
        
        for(String taetIdent : taetigkeitenIdents) {
            ContentValues taetigkeitValues = getAssignmentValues(nachunternehmerIdent, "TaetigkeitIdent", taetIdent);
            db.insert("ST_NachunternehmerTaetigkeiten", "", taetigkeitValues);
        }
        
        for(String pTypIdent : personalTypenIdents) {
            ContentValues personalTypValues = getAssignmentValues(nachunternehmerIdent, "PersonalTypIdent", pTypIdent);
            db.insert("ST_NachunternehmerPersonalTypen", "", personalTypValues);
        }
    }
    
    /**
     * Each link row holds the record's Ident under NachunternehmerIdent and one linked ident under
     * the given column, e.g. ("N1", "TaetigkeitIdent", "T7") for ST_NachunternehmerTaetigkeiten.
     */
    protected ContentValues getAssignmentValues(String ident, String key, String value) {
        ContentValues result = new ContentValues();
        
        result.put("NachunternehmerIdent", ident);
        result.put(key, value);

        return result;
    }
    
    @Override
    public boolean handleUpdate(JSONObject serviceItem,
            SyncRequest serviceSync, 
            SQLiteDatabase db,
            RESTSyncFactory syncFactory) throws JSONException {
        boolean result = false;
        // Both lists are output parameters of getValues. They stay empty when the item's arrays
        // are missing or JSON null.
        List<String> taetigkeitenIdents = new ArrayList<String>();
        List<String> personalTypenIdents = new ArrayList<String>();
        ContentValues newValues = getValues(serviceItem, serviceSync, syncFactory, taetigkeitenIdents, personalTypenIdents);
        
        if(newValues != null) {
            
            String ident = newValues.getAsString("Ident");
            int updated = db.update("ST_Nachunternehmer", newValues, "Ident = ?", new String[] { ident });
            // A newly inserted record cannot have old link rows, so cleanup happens only in the
            // update branch. Links are rebuilt from the lists in both cases.
            if (updated == 0) {
                db.insert("ST_Nachunternehmer", "", newValues);
            } else {
                // Drop the existing assignments before they are inserted again
                db.delete("ST_NachunternehmerTaetigkeiten", "NachunternehmerIdent = ?", new String[] { ident });
                db.delete("ST_NachunternehmerPersonalTypen", "NachunternehmerIdent = ?", new String[] { ident });
            }
            
            // Runs after the cleanup, so the stored links match the item's arrays. An empty array
            // leaves the record with no links of that kind.
            addAssignments(personalTypenIdents, taetigkeitenIdents, ident, db);
            result = true;
        }
        
        return result;
    }
    
    protected ContentValues getValues(JSONObject serviceItem,
            SyncRequest serviceSync, 
            RESTSyncFactory syncFactory, 
            List<String> taetigkeitenIdents,
            List<String> personalTypenIdents) throws JSONException {
        ContentValues values = null;

        if (serviceItem != null) {
            values = new ContentValues();
            
            values.put("Ident", serviceItem.getString("Ident"));
            values.put("ID", serviceItem.getString("ID"));
            values.put("Name", serviceItem.getString("Name"));
            values.put("PLZ", serviceItem.getString("PLZ"));
            values.put("Ort", serviceItem.getString("Ort"));
            values.put("Telefon", serviceItem.getString("Tel"));
            values.put("WWW", serviceItem.getString("Web"));
            try {
                serviceSync.LastChangeDate = AbstractUploadHandler.getDateTimeFormatter().parse(serviceItem.getString("LstChg"));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            values.put("LstChg", serviceSync.LastChangeDate.getTime());
            
            // The counter's first two characters are skipped and the rest is read as hex: "0x2A"
            // yields 42.
            serviceSync.LastChangeCount = Long.parseLong(serviceItem.getString("LstChgCnt").substring(2), 16);
            values.put("LstChgCnt", serviceSync.LastChangeCount);
            
            // The isNull check covers a missing or JSON-null array. A present value that is not an
            // array makes getJSONArray throw JSONException.
            List<String> taetAssignments = getAssignmentValues(serviceItem.isNull("TaetigkeitenIdents") ? null : serviceItem.getJSONArray("TaetigkeitenIdents"));
            if (taetAssignments != null) {
                taetigkeitenIdents.addAll(taetAssignments);
            }
            List<String> pTypAssignments = getAssignmentValues(serviceItem.isNull("PersonaltypenIdents") ? null : serviceItem.getJSONArray("PersonaltypenIdents"));
            if (pTypAssignments != null) {
                personalTypenIdents.addAll(pTypAssignments);
            }
            
            // Fetched per item before any database write, e.g.
            // "stammdaten/nachunternehmer/N1/logo" for Ident N1. A null or empty result leaves
            // Logo unset at this point.
            String uri = getServiceUrl() + "/" + values.getAsString("Ident") + "/logo";
            byte[] image = syncFactory.getImage(uri);
            if (image != null && image.length > 0) {
                values.put("Logo", image);
            }
            
            // Writing NULL when no image came back makes an update clear an earlier logo rather
            // than keep it.
            if (!values.containsKey("Logo")) {
                values.putNull("Logo");
            }
        }
        
        return values;
    }
    
    /**
     * Returns null only for a null array. Otherwise it returns one string per element, in array
     * order.
     */
    protected List<String> getAssignmentValues(JSONArray values) throws JSONException {
        List<String> assignmentValues = null;
        
        if (values != null) {
            assignmentValues = new ArrayList<String>();
            int count = values.length();
            for(int i = 0; i < count; i++) {
                assignmentValues.add(values.getString(i));
            }
        }
        
        return assignmentValues;
    }
    
    @Override
    public boolean handleDelete(JSONObject serviceItem,
            SyncRequest serviceSync, 
            SQLiteDatabase db,
            RESTSyncFactory syncFactory) throws JSONException {
        boolean result = false;
        
        // Only a non-null item with an Ident deletes anything. The SyncRequest is not touched on
        // delete.
        if(serviceItem != null && serviceItem.has("Ident")) {
            String ident = serviceItem.getString("Ident");
            // All four deletes use the same Ident, so no link row keeps pointing at the removed
            // record.
            db.delete("ST_Nachunternehmer", "Ident = ?", new String[] { ident });
            db.delete("ST_NachunternehmerTaetigkeiten", "NachunternehmerIdent = ?", new String[] { ident });
            db.delete("ST_NachunternehmerPersonalTypen", "NachunternehmerIdent = ?", new String[] { ident });
            db.delete("ST_BaustellenNachunternehmer", "NachunternehmerIdent = ?", new String[] { ident });

            result = true;
        }
        
        return result;
    }
    
    @Override
    public String getServiceUrl() {
        return "stammdaten/nachunternehmer";
    }
}
