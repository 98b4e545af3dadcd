/*
 * Syncs records from stammdaten/lieferanten into ST_Lieferanten, together with their link rows in
 * ST_LieferantenMaterialien. getValues reads the scalar fields and records the change date and
 * counter on the SyncRequest. It also fills a caller-supplied list from MaterialgruppenIdents and
 * fetches a logo through the RESTSyncFactory. handleUpdate then writes the main row and rebuilds
 * the link rows from that list. handleDelete removes the record along with its rows in
 * ST_LieferantenMaterialien and ST_BaustellenLieferanten.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dormetro.eins.zwei.drei.erfasst.sync.SyncRequest;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ST_LieferantenSyncHandler extends ST_SyncHandler {
    
    /**
     * Builds one link row: the record's Ident under LieferantIdent plus a single column/value pair
     * naming the linked ident, e.g. ("L1", "MaterialgruppeIdent", "G3").
     */
    protected ContentValues getAssignmentValues(String ident, String key, String value) {
        ContentValues result = new ContentValues();
        
        result.put("LieferantIdent", ident);
        result.put(key, value);

        return result;
    }
    
    @Override
    public boolean handleUpdate(JSONObject serviceItem,
            SyncRequest serviceSync, 
            SQLiteDatabase db,
            RESTSyncFactory syncFactory) throws JSONException {
        boolean result = false;
        // getValues fills this list as an output parameter. It stays empty when the item has no
        // MaterialgruppenIdents.
        List<String> materialgruppenIdents = new ArrayList<String>();
        ContentValues newValues = getValues(serviceItem, serviceSync, syncFactory, materialgruppenIdents);
        
        if(newValues != null) {
            String ident = newValues.getAsString("Ident");
            int updated = db.update("ST_Lieferanten", newValues, "Ident = ?", new String[] { ident });
            // A newly inserted record has no link rows yet, so only an existing one needs its old
            // rows cleared. That delete must come before the loop below, or the old and new links
            // would both remain.
            if (updated == 0) {
                db.insert("ST_Lieferanten", "", newValues);
            } else {
                db.delete("ST_LieferantenMaterialien", "LieferantIdent = ?", new String[] { ident });
            }
            
            for(String materialgruppeIdent : materialgruppenIdents) {
                ContentValues mgrAssignmentValues = getAssignmentValues(ident, "MaterialgruppeIdent", materialgruppeIdent);
                long insertResult = db.insert("ST_LieferantenMaterialien", "", mgrAssignmentValues);
                // insert returns -1 on failure. The failure is only logged and the loop continues,
                // so handleUpdate still returns true.
                if(insertResult < 0) {
                    Log.e("sync", "failed to insert row");
                }
            }
            
            result = true;
        }
        
        return result;
    }
    
    protected ContentValues getValues(JSONObject serviceItem,
            SyncRequest serviceSync, 
            RESTSyncFactory syncFactory, 
            List<String> materialgruppenIdents) throws JSONException {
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
            
            serviceSync.LastChangeCount = Long.parseLong(serviceItem.getString("LstChgCnt").substring(2), 16);
            values.put("LstChgCnt", serviceSync.LastChangeCount);
            
            // A missing or JSON-null MaterialgruppenIdents yields null and nothing is added. An
            // empty array adds nothing either.
            List<String> assignments = getAssignmentValues(serviceItem.isNull("MaterialgruppenIdents") ? null : serviceItem.getJSONArray("MaterialgruppenIdents"));
            if (assignments != null) {
                materialgruppenIdents.addAll(assignments);
            }
            
            // For Ident "L1" the path is "stammdaten/lieferanten/L1/logo". The image is fetched
            // here, once per item, before handleUpdate writes anything to the database.
            String uri = getServiceUrl() + "/" + values.getAsString("Ident") + "/logo";
            byte[] image = syncFactory.getImage(uri);
            if (image != null && image.length > 0) {
                values.put("Logo", image);
            }
            
            // When no image came back, Logo is set to NULL explicitly. An update then clears a
            // previously stored logo instead of keeping it.
            if (!values.containsKey("Logo")) {
                values.putNull("Logo");
            }
        }
        
        return values;
    }
    
    /**
     * Returns null for a null array, and otherwise one string per element in array order. An empty
     * array gives an empty list.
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
        
        if(serviceItem != null && serviceItem.has("Ident")) {
            String ident = serviceItem.getString("Ident");
            // All three deletes key on the same Ident, so no link row keeps pointing at the
            // removed record.
            db.delete("ST_Lieferanten", "Ident = ?", new String[] { ident });
            db.delete("ST_LieferantenMaterialien", "LieferantIdent = ?", new String[] { ident });
            db.delete("ST_BaustellenLieferanten", "LieferantIdent = ?", new String[] { ident });

            result = true;
        }
        
        return result;
    }
    
    @Override
    public String getServiceUrl() {
        return "stammdaten/lieferanten";
    }
}
