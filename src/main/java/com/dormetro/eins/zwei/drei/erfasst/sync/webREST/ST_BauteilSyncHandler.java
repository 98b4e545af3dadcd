/*
 * Upserts ST_Bauteile rows by Ident from JSON records. On delete it removes the row together with
 * its links in ST_BaustellenBauteile.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.sync.SyncRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ST_BauteilSyncHandler extends ST_SyncHandler {

    @Override
    public boolean handleUpdate(JSONObject data, SyncRequest request, SQLiteDatabase database, RESTSyncFactory factory) throws JSONException {
        ContentValues values = getValues(data,request);
        if (values != null) {
            // The update runs first, and no matching row leads to an insert; a null object makes
            // handleUpdate return false.
            int lines = database.update("ST_Bauteile", values, "Ident = ?",
                    new String[] { values.getAsString("Ident") });
            if (lines == 0) {
                // Create it...
                database.insert("ST_Bauteile", "", values);
            }
            return true;
        }
        return false;
    }

    /**
     * Ident, ID and Name are required and throw JSONException when missing. getLstChg is called
     * before the request's LastChangeDate and LastChangeCount are copied into the row, so it must
     * stay ahead of those two puts.
     */
    protected ContentValues getValues(JSONObject object, SyncRequest request) throws JSONException {
        ContentValues values = null;
        if (object != null) {
            values = new ContentValues();
            values.put("Ident", object.getString("Ident"));
            values.put("ID", object.getString("ID"));
            values.put("Name", object.getString("Name"));
            getLstChg(object, request);
            values.put("LstChg",request.LastChangeDate.getTime());
            values.put("LstChgCnt",request.LastChangeCount);
        }
        return values;
    }
    @Override
    public boolean handleDelete(JSONObject data, SyncRequest request, SQLiteDatabase database, RESTSyncFactory factory) throws JSONException {
        String ident= data.getString("Ident");
        database.delete("ST_Bauteile","Ident = ?",new String[] { ident });
        // Deleting by BauteilIdent removes this ident from every ST_BaustellenBauteile link,
        // whatever BaustelleIdent the link belongs to, so no link points at a deleted row.
        database.delete("ST_BaustellenBauteile","BauteilIdent = ?",new String[] { ident });
        getLstChg(data, request);
        return true;
    }

    @Override
    public String getServiceUrl() {
        return "stammdaten/bauteile";
    }

}
