/*
 * Upserts ST_BaustellenTypen rows by Ident from JSON records and deletes them by Ident. getValues
 * parses the change date and change counter itself, whereas handleDelete uses getLstChg.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.sync.SyncRequest;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class ST_BaustellenTypenSyncHandler extends ST_SyncHandler {

    @Override
    public boolean handleUpdate(JSONObject data, SyncRequest request, SQLiteDatabase database, RESTSyncFactory factory) throws JSONException {
        ContentValues values = getValues(data,request);
        if (values != null) {
            // The update runs first; zero affected rows means the Ident is new, so the row is
            // inserted.
            int lines = database.update("ST_BaustellenTypen", values, "Ident = ?",
                    new String[] { values.getAsString("Ident") });
            if (lines == 0) {
                // Create it...
                database.insert("ST_BaustellenTypen", "", values);
            }
            return true;
        }
        return false;
    }

    /**
     * Ident, Name, ID, Farbe and LstChgCnt are required and throw JSONException when missing;
     * Farbe is stored in the Color column. A ParseException on LstChg is printed, and the request
     * keeps its previous LastChangeDate.
     */
    protected ContentValues getValues(JSONObject object, SyncRequest request) throws JSONException {
        ContentValues values = new ContentValues();
        if (object != null) {
            values = new ContentValues();
            values.put("Ident", object.getString("Ident"));
            values.put("Name", object.getString("Name"));
            values.put("ID", object.getString("ID"));
            values.put("Color", object.getString("Farbe"));
            try {
                request.LastChangeDate = AbstractUploadHandler.getDateTimeFormatter().parse(
                        object.getString("LstChg"));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            values.put("LstChg", request.LastChangeDate.getTime());
            // The first two characters of LstChgCnt are dropped and the rest is read as
            // hexadecimal, so "0x1F" becomes 31. The value is also kept on the request.
            request.LastChangeCount = Long.parseLong(object.getString("LstChgCnt").substring(2),16);
            values.put("LstChgCnt",request.LastChangeCount);
        }
        return values;
    }


    @Override
    public boolean handleDelete(JSONObject object, SyncRequest request, SQLiteDatabase database, RESTSyncFactory factory) throws JSONException {
        // A null record or one without Ident returns false and deletes nothing.
        if(object != null && object.has("Ident")) {
            String ident = object.getString("Ident");
            getLstChg(object, request);
            database.delete("ST_BaustellenTypen", "Ident = ?", new String[]{ident});
            return true;
        }
        return false;
    }

    @Override
    public String getServiceUrl() {
        return "stammdaten/baustellentypen";
    }
}
