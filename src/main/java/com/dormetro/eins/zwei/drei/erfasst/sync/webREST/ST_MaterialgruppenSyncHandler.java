/*
 * Syncs records from stammdaten/materialgruppen into ST_Materialgruppen. getValues reads Ident, ID
 * and Name plus the change date and hex counter, also storing the latter two on the SyncRequest,
 * and handleUpdate updates or inserts by Ident. handleDelete removes the row, and also the rows of
 * ST_LieferantenMaterialien whose MaterialIdent column equals that Ident.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.sync.SyncRequest;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class ST_MaterialgruppenSyncHandler extends ST_SyncHandler {
    
    @Override
    public boolean handleUpdate(JSONObject serviceItem,
            SyncRequest serviceSync, 
            SQLiteDatabase db,
            RESTSyncFactory syncFactory) throws JSONException {
        boolean result = false;
        ContentValues newValues = getValues(serviceItem, serviceSync);
        if(newValues != null) {
            String ident = newValues.getAsString("Ident");
            // If no row has this Ident, update returns 0 and the values are inserted instead.
            int updated = db.update("ST_Materialgruppen", newValues, "Ident = ?", new String[] { ident });
            if (updated == 0) db.insert("ST_Materialgruppen", "", newValues);
            result = true;
        }
        return result;
    }

    protected ContentValues getValues(JSONObject serviceItem,
            SyncRequest serviceSync) throws JSONException {
        ContentValues values = null;
        if (serviceItem != null) {
            values = new ContentValues();
            values.put("Ident", serviceItem.getString("Ident"));
            values.put("ID", serviceItem.getString("ID"));
            values.put("Name", serviceItem.getString("Name"));
            try {
                // Parse failures are printed and ignored, so LstChg below takes the date the
                // SyncRequest already held.
                serviceSync.LastChangeDate = AbstractUploadHandler.getDateTimeFormatter().parse(serviceItem.getString("LstChg"));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            values.put("LstChg", serviceSync.LastChangeDate.getTime());
            
            // Drops the two-character prefix and reads the rest as hex, so "0xFF" becomes 255.
            // Values beyond the long range throw NumberFormatException.
            serviceSync.LastChangeCount = Long.parseLong(serviceItem.getString("LstChgCnt").substring(2), 16);
            values.put("LstChgCnt", serviceSync.LastChangeCount);
        }
        return values;
    }

    @Override
    public boolean handleDelete(JSONObject serviceItem,
            SyncRequest serviceSync, 
            SQLiteDatabase db,
            RESTSyncFactory syncFactory) throws JSONException {
        boolean result = false;
        
        // A null item, or one without an Ident, returns false and leaves both tables untouched.
        // The SyncRequest is not updated on delete.
        if(serviceItem != null && serviceItem.has("Ident")) {
            String ident = serviceItem.getString("Ident");
            db.delete("ST_Materialgruppen", "Ident = ?", new String[] { ident });
            db.delete("ST_LieferantenMaterialien", "MaterialIdent = ?", new String[] { ident });
            result = true;
        }
        
        return result;
    }

    @Override
    public String getServiceUrl() {
        return "stammdaten/materialgruppen";
    }
}
