/*
 * Keeps the local ST_Kostentypen table in step with the stammdaten/kostentypen endpoint.
 * handleUpdate builds column values from the JSON item with getValues, which also records the
 * item's change date and counter on the SyncRequest. It then updates the row by Ident, or inserts
 * it if no row matched. handleDelete removes a row by Ident and leaves the SyncRequest untouched.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.sync.SyncRequest;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class ST_KostentypenSyncHandler extends ST_SyncHandler {
    
    @Override
    public boolean handleUpdate(JSONObject serviceItem,
            SyncRequest serviceSync, 
            SQLiteDatabase db,
            RESTSyncFactory syncFactory) throws JSONException {
        
        boolean result = false;
        ContentValues newValues = getValues(serviceItem, serviceSync);
        
        if(newValues != null) {
            String ident = newValues.getAsString("Ident");
            // update returns the count of changed rows. 0 means the Ident is not stored yet and
            // triggers the insert below with the same values.
            int updated = db.update("ST_Kostentypen", newValues, "Ident = ?", new String[] { ident });
            if (updated == 0) db.insert("ST_Kostentypen", "", newValues);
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
                // A ParseException is printed and swallowed, so LastChangeDate keeps the value the
                // SyncRequest already held, and that value goes into LstChg.
                serviceSync.LastChangeDate = AbstractUploadHandler.getDateTimeFormatter().parse(serviceItem.getString("LstChg"));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            values.put("LstChg", serviceSync.LastChangeDate.getTime());
            
            // substring(2) strips a two-character prefix and the rest is read as base 16. For
            // example, "0x1F" gives 31, and a non-hex remainder throws NumberFormatException.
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
        
        // A null item, or one without Ident, yields false with no database change. No change date
        // or counter is recorded on delete.
        if(serviceItem != null && serviceItem.has("Ident")) {
            db.delete("ST_Kostentypen", "Ident = ?", new String[] { serviceItem.getString("Ident") });

            result = true;
        }
        
        return result;
    }
    
    @Override
    public String getServiceUrl() {
        return "stammdaten/kostentypen";
    }
}
