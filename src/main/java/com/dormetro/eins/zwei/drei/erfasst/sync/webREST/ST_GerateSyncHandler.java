/*
 * Syncs records from the stammdaten/geraete endpoint into ST_Geraete. getValues maps the JSON item
 * to columns and, as it goes, parses the change timestamp and hex change counter onto the
 * SyncRequest. handleUpdate then swaps the EinheitIdent reference for the Name looked up in
 * ST_Einheiten and updates or inserts the row by Ident. handleDelete removes the row by Ident and
 * returns false when the item carries no Ident.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.sync.SyncRequest;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class ST_GerateSyncHandler extends ST_SyncHandler {
    
    @Override
    public boolean handleUpdate(JSONObject serviceItem,
            SyncRequest serviceSync, 
            SQLiteDatabase db,
            RESTSyncFactory syncFactory) throws JSONException {
        boolean result = false;
        ContentValues newValues = getValues(serviceItem, serviceSync);
        if(newValues != null) {
            String ident = newValues.getAsString("Ident");
            
            String[] columns = new String[] {"Name"};
            String selection = "Ident = ?";
            // The array is built before the containsKey check. When EinheitIdent is absent it
            // holds null, but it is then never passed to the query.
            String[] selectionArgs = new String[] { newValues.getAsString("EinheitIdent") }; 
            // Replace the unit ident by the unit name
            if(newValues.containsKey("EinheitIdent")) {
	            // Runs a distinct query on ST_Einheiten, and only the first row's Name is used. If
	            // no row matches, Einheit stays out of the values, so an update keeps the stored
	            // Einheit and an insert gets the column default.
	            Cursor einheiten = db.query(true, "ST_Einheiten", columns, selection, selectionArgs, null, null, null, null);
	
	            if(einheiten.moveToFirst()) {
	                newValues.put("Einheit", einheiten.getString(einheiten.getColumnIndex("Name")));
	            }
	            einheiten.close();
	            // EinheitIdent is removed before writing, so it serves only as a lookup key and is
	            // never stored in ST_Geraete.
	            newValues.remove("EinheitIdent");
            } else {
	        	newValues.put("Einheit", "---");
            }
            
            int updated = db.update("ST_Geraete", newValues, "Ident = ?", new String[] { ident });
            if (updated == 0) db.insert("ST_Geraete", "", newValues);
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
            // Optional fields are put only when present. A missing key leaves the column out, so
            // an update keeps the old stored value instead of clearing it.
            if (serviceItem.has("Alternativname")) {
            	values.put("Alternativname", serviceItem.getString("Alternativname"));
            }
            if (serviceItem.has("Herstellername")) {
            	values.put("Herstellername", serviceItem.getString("Herstellername"));
            }
            if (serviceItem.has("IstFahrzeug")) {
            	values.put("IstFahrzeug", serviceItem.getBoolean("IstFahrzeug"));
            }
            if (serviceItem.has("KfzKennzeichen")) {
            	values.put("KfzKennzeichen", serviceItem.getString("KfzKennzeichen"));
            }
                        
            values.put("EinheitIdent", serviceItem.getString("EinheitIdent"));

            try {
                // If the text does not parse, the exception is only printed. LastChangeDate then
                // keeps whatever the SyncRequest already held, and that value is written below.
                serviceSync.LastChangeDate = AbstractUploadHandler.getDateTimeFormatter().parse(serviceItem.getString("LstChg"));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            values.put("LstChg", serviceSync.LastChangeDate.getTime());
            
            // LstChgCnt arrives as text with a two-character prefix followed by hex digits. For
            // "0x00000000000007D1" the prefix is cut and "7D1" parses to 2001. A hex value above
            // 7FFFFFFFFFFFFFFF makes parseLong throw NumberFormatException.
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
        
        // Without an Ident nothing is deleted and false is returned. getLstChg still runs in both
        // branches, so the SyncRequest is updated either way.
        if(serviceItem.has("Ident")) {
            db.delete("ST_Geraete", "Ident = ?", new String[] { serviceItem.getString("Ident") });

            getLstChg(serviceItem, serviceSync);
            result = true;
        } else {
        	getLstChg(serviceItem, serviceSync);
        }
        
        return result;
    }
    
    @Override
    public String getServiceUrl() {
        return "stammdaten/geraete";
    }
}
