/*
 * Syncs records from stammdaten/material into ST_Material. getValues copies the fields straight
 * from the JSON item, keeping MaterialgruppeIdent and EinheitIdent as plain ident columns, and
 * records the parsed change date and counter on the SyncRequest. handleUpdate updates or inserts
 * the row by Ident. handleDelete removes it, returning false when the item is null or lacks an
 * Ident.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.sync.SyncRequest;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class ST_MaterialSyncHandler extends ST_SyncHandler {

    protected ContentValues getValues(JSONObject serviceItem,
            SyncRequest serviceSync) throws JSONException {
        ContentValues values = null;
        if (serviceItem != null) {
            values = new ContentValues();
            // Every field here is required, Barcode included. getString throws JSONException if a
            // key is missing, and the item is then not written at all.
            values.put("Ident", serviceItem.getString("Ident"));
            values.put("ID", serviceItem.getString("ID"));
            values.put("Name", serviceItem.getString("Name"));
            values.put("MaterialgruppeIdent", serviceItem.getString("MaterialgruppeIdent"));
            values.put("EinheitIdent", serviceItem.getString("EinheitIdent"));
            values.put("Barcode", serviceItem.getString("Barcode"));
            try {
                serviceSync.LastChangeDate = AbstractUploadHandler.getDateTimeFormatter().parse(serviceItem.getString("LstChg"));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Stored as epoch milliseconds. If the parse above failed, this is the date the
            // SyncRequest already held.
            values.put("LstChg", serviceSync.LastChangeDate.getTime());
            
            // Drops a two-character prefix and reads the remainder as hex, so "0x10" gives 16. A
            // non-hex remainder throws NumberFormatException.
            serviceSync.LastChangeCount = Long.parseLong(serviceItem.getString("LstChgCnt").substring(2), 16);
            values.put("LstChgCnt", serviceSync.LastChangeCount);
        }
        return values;
    }
    
    @Override
    public boolean handleUpdate(JSONObject serviceItem,
            SyncRequest serviceSync, 
            SQLiteDatabase db,
            RESTSyncFactory syncFactory) throws JSONException {
        boolean result = false;
        ContentValues newValues = getValues(serviceItem, serviceSync);
        if(newValues != null) {
            String ident = newValues.getAsString("Ident");
            // 0 changed rows means the Ident is not stored yet, so the same values are inserted.
            int updated = db.update("ST_Material", newValues, "Ident = ?", new String[] { ident });
            if (updated == 0) db.insert("ST_Material", "", newValues);
            result = true;
        }
        return result;
    }

    @Override
    public boolean handleDelete(JSONObject serviceItem,
            SyncRequest serviceSync, 
            SQLiteDatabase db,
            RESTSyncFactory syncFactory) throws JSONException {
        boolean result = false;
        
        // Delete makes no getLstChg call, so the SyncRequest's change date and counter are left
        // unchanged.
        if(serviceItem != null && serviceItem.has("Ident")) {
            db.delete("ST_Material", "Ident = ?", new String[] { serviceItem.getString("Ident") });
            
            result = true;
        }
        
        return result;
    }
    
    @Override
    public String getServiceUrl() {
        return "stammdaten/material";
    }
}
