/*
 * Copies records from the stammdaten/lohnarten endpoint into ST_Lohnarten. getValues turns each
 * JSON item into columns, writing explicit NULLs for absent ID and Lohnkennzeichen and deriving
 * IsTicket from a nested Verfuegbarkeit object. It also records the change date and counter on the
 * SyncRequest, and handleUpdate updates or inserts the result by Ident. handleDelete removes the
 * row by Ident and calls getLstChg whether or not an Ident was present.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.sync.SyncRequest;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class ST_LohnartenSyncHandler extends ST_SyncHandler {
    
    @Override
    public boolean handleUpdate(JSONObject serviceItem,
            SyncRequest serviceSync, 
            SQLiteDatabase db,
            RESTSyncFactory syncFactory) throws JSONException {
        boolean result = false;
        ContentValues newValues = getValues(serviceItem, serviceSync);
        if(newValues != null) {
            String ident = newValues.getAsString("Ident");
            int updated = db.update("ST_Lohnarten", newValues, "Ident = ?", new String[] { ident });
            if (updated == 0) db.insert("ST_Lohnarten", "", newValues);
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
            // An absent or JSON-null ID is written as NULL, so an update clears any stored ID
            // instead of keeping it. The same holds for Lohnkennzeichen below.
            if(serviceItem.has("ID") && !serviceItem.isNull("ID")) {
                values.put("ID", serviceItem.getString("ID"));
            } else {
                values.putNull("ID");
            }
            values.put("Name", serviceItem.getString("Name"));         
            if(serviceItem.has("Lohnkennzeichen") && !serviceItem.isNull("Lohnkennzeichen")) {
                values.put("Lohnkennzeichen", serviceItem.getString("Lohnkennzeichen"));         
            } else {
                values.putNull("Lohnkennzeichen");
            }
            values.put("Typ", serviceItem.getString("Typ"));
            values.put("AbwesenheitTyp", serviceItem.getString("AbwesenheitTyp"));
            // IsTicket is set only when Verfuegbarkeit is present and not null; in that case a
            // missing or null Ticket becomes false. Without Verfuegbarkeit the column is left out
            // entirely, so an update keeps the stored value and an insert takes the column
            // default.
            if(serviceItem.has("Verfuegbarkeit") && !serviceItem.isNull("Verfuegbarkeit")) {
                JSONObject availability = serviceItem.getJSONObject("Verfuegbarkeit");
                if(availability.has("Ticket") && !availability.isNull("Ticket")) {
                    values.put("IsTicket", availability.getBoolean("Ticket"));
                } else {
                    values.put("IsTicket", false);
                }
            }
            // A failed parse is only printed. LastChangeDate keeps the value the SyncRequest
            // already held, and that value goes into LstChg.
            try {
                serviceSync.LastChangeDate = AbstractUploadHandler.getDateTimeFormatter().parse(serviceItem.getString("LstChg"));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            values.put("LstChg", serviceSync.LastChangeDate.getTime());
            
            // The first two characters are skipped and the rest is read as hex, e.g. "0x0A"
            // becomes 10.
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
        
        // has is called on serviceItem directly, so it must not be null here. Without Ident the
        // method returns false but still passes the item to getLstChg.
        if(serviceItem.has("Ident")) {
            db.delete("ST_Lohnarten", "Ident = ?", new String[] { serviceItem.getString("Ident") });
            
            getLstChg(serviceItem, serviceSync);
            result = true;
        } else {
            getLstChg(serviceItem, serviceSync);
        }
        
        return result;
    }
    
    @Override
    public String getServiceUrl() {
        return "stammdaten/lohnarten";
    }
}
