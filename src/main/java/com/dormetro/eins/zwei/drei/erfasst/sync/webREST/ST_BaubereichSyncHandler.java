/*
 * Syncs building-area master records from JSON into ST_Baubereiche: updates insert or replace the
 * row by Ident, deletes remove the area and its links in ST_BaustellenBaubereiche.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.sync.SyncRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ST_BaubereichSyncHandler extends ST_SyncHandler {

    /**
     * Upsert: update by Ident, and insert only when no row was changed; returns false only when
     * json is null.
     */
    @Override
    public boolean handleUpdate(JSONObject json, SyncRequest req, SQLiteDatabase db, RESTSyncFactory factory) throws JSONException {
        ContentValues values = getValues(json, req);
        if (values == null) {
            return false;
        }
        if (db.update("ST_Baubereiche", values, "Ident = ?", new String[] {values.getAsString("Ident")}) == 0) {
            db.insert("ST_Baubereiche", "", values);
        }
        return true;
    }

    protected ContentValues getValues(JSONObject json, SyncRequest req) throws JSONException {
        ContentValues val = null;
        if (json != null) {
            val = new ContentValues();
            val.put("Ident", json.getString("Ident"));
            val.put("ID", json.getString("ID"));
            val.put("Name", json.getString("Name"));
            // req.LastChangeDate and LastChangeCount are read right after getLstChg(json, req), so
            // this call must stay before the two puts below.
            getLstChg(json, req);
            val.put("LstChg", req.LastChangeDate.getTime());
            val.put("LstChgCnt", req.LastChangeCount);
        }
        return val;
    }

    /**
     * Link rows in ST_BaustellenBaubereiche are deleted before the area row itself, both keyed by
     * the same Ident.
     */
    @Override
    public boolean handleDelete(JSONObject json, SyncRequest req, SQLiteDatabase db, RESTSyncFactory factory) throws JSONException {
        String[] query = new String[] {json.getString("Ident")};
        db.delete("ST_BaustellenBaubereiche", "BaubereichIdent = ?", query);
        db.delete("ST_Baubereiche", "Ident = ?", query);
        getLstChg(json, req);
        return true;
    }

    @Override
    public String getServiceUrl() {
        return "stammdaten/baubereiche";
    }
}
