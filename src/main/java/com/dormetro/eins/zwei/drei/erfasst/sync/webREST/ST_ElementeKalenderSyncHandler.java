/*
 * Upserts ST_ElementeKalender rows by Ident from JSON records and deletes them by Ident. Each row
 * carries ElementIdent, an optional PersonalKalenderIdent and Jahr.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.sync.SyncRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ST_ElementeKalenderSyncHandler extends ST_SyncHandler {
    @Override
    public boolean handleUpdate(JSONObject data, SyncRequest request, SQLiteDatabase database, RESTSyncFactory factory) throws JSONException {
        ContentValues values = getValues(data,request);
        if (values != null) {
            // Ident is read back with a cast because ContentValues.get returns Object; zero
            // updated rows leads to an insert.
            int lines = database.update("ST_ElementeKalender", values, "Ident = ?",
                    new String[] { (String)values.get("Ident") });
            if (lines == 0) {
                // Create it...
                database.insert("ST_ElementeKalender", "", values);
            }

            return true;
        }
        return false;
    }

    /**
     * Ident, ElementIdent and Jahr are required and throw JSONException when missing. getLstChg
     * runs before the request's change date and count are copied into the row, so it must stay
     * ahead of those two puts.
     */
    private ContentValues getValues(JSONObject object, SyncRequest request) throws JSONException {
        ContentValues values = null;
        if (object != null) {
            values = new ContentValues();
            values.put("Ident", object.getString("Ident"));
            getLstChg(object,request);
            values.put("LstChg", request.LastChangeDate.getTime());
            values.put("LstChgCnt", request.LastChangeCount);
            values.put("ElementIdent", object.getString("ElementIdent"));
            // isNull is also true for a missing key, so an absent PersonalKalenderIdent is stored
            // as SQL NULL, just like an explicit null.
            if(object.isNull("PersonalKalenderIdent")) {
                values.putNull("PersonalKalenderIdent");
            } else {
                values.put("PersonalKalenderIdent",object.getString("PersonalKalenderIdent"));
            }
            values.put("Jahr",object.getInt("Jahr"));
        }
        return values;
    }

    @Override
    public boolean handleDelete(JSONObject data, SyncRequest request, SQLiteDatabase database, RESTSyncFactory factory) throws JSONException {
        // A missing Ident makes getString throw before the delete. getLstChg then runs on the
        // deleted record.
        database.delete("ST_ElementeKalender", "Ident = ?", new String[]{data.getString("Ident")});
        getLstChg(data, request);
        return true;
    }

    @Override
    public String getServiceUrl() {
        return "/standardarbeitszeiten";
    }
}
