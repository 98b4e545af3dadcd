/*
 * Mirrors records from the stammdaten/elemente service path into the local ST_Elemente table.
 * handleUpdate turns a JSON item into column values with getValues and then updates or inserts the
 * row by Ident, while handleDelete removes the row by Ident. Both pass the same SyncRequest to
 * getLstChg, and getValues copies that SyncRequest's LastChangeDate and LastChangeCount into the
 * row afterwards.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.sync.SyncRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ST_ElementeSyncHandler extends ST_SyncHandler {
    
    @Override
    public boolean handleUpdate(JSONObject serviceItem,
            SyncRequest serviceSync, 
            SQLiteDatabase db,
            RESTSyncFactory syncFactory) throws JSONException {
        boolean result = false;
        ContentValues newValues = getValues(serviceItem, serviceSync);
        if(newValues != null) {
            String ident = newValues.getAsString("Ident");
            // update reports how many rows it changed. 0 means no row has this Ident yet, so the
            // same values are inserted instead; 1 means the stored row was overwritten in place.
            int updated = db.update("ST_Elemente", newValues, "Ident = ?", new String[] { ident });
            if (updated == 0) db.insert("ST_Elemente", "", newValues);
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
            // isNull is true both for a missing key and for JSON null, so either case stores SQL
            // NULL. The other keys here are required, and getString or getInt throws JSONException
            // when one is absent.
            values.put("ParentIdent", serviceItem.isNull("ParentIdent") ? null : serviceItem.getString("ParentIdent"));
            values.put("Position", serviceItem.getInt("Position"));
            values.put("HID", serviceItem.getString("HID"));
            values.put("ID", serviceItem.getString("ID"));
            values.put("Name", serviceItem.getString("Name"));
            values.put("Typ", serviceItem.getString("Typ"));
            getLstChg(serviceItem, serviceSync);
            // Read only after getLstChg has been given the same SyncRequest. The row stores the
            // change date as epoch milliseconds.
            values.put("LstChg", serviceSync.LastChangeDate.getTime());
            values.put("LstChgCnt", serviceSync.LastChangeCount);
        }
        return values;
    }
    
    @Override
    public boolean handleDelete(JSONObject serviceItem,
            SyncRequest serviceSync, 
            SQLiteDatabase db,
            RESTSyncFactory syncFactory) throws JSONException {
        // A missing Ident makes getString throw JSONException before anything is deleted. Deleting
        // an Ident that is not stored still returns true.
        db.delete("ST_Elemente", "Ident = ?", new String[] { serviceItem.getString("Ident") });

        getLstChg(serviceItem, serviceSync);
        
        return true;
    }
    
    @Override
    public String getServiceUrl() {
        return "stammdaten/elemente";
    }
}
