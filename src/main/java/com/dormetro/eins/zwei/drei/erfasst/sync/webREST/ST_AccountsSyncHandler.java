/*
 * Mirrors account records from the "v2/master/accounts" service into ST_Accounts. Rows are
 * upserted by Ident with their Name and deleted by Ident. Unlike the planning handler, LstChg
 * comes from req's current LastChangeDate, while LstChgCnt is parsed from the item and written
 * back to req.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.sync.SyncRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ST_AccountsSyncHandler extends ST_SyncHandler {

    @Override
    public boolean handleUpdate(JSONObject item, SyncRequest req, SQLiteDatabase db, RESTSyncFactory syncFactory) throws JSONException {
        ContentValues values = getValues(item, req);
        if (values != null) {
            // Update by Ident first, and insert only when no row was affected.
            int affected = db.update("ST_Accounts ", values, "Ident = ?", new String[]{values.getAsString("Ident")});
            if (affected == 0)
                db.insert("ST_Accounts", "", values);
            return true;
        }
        return false;
    }

    protected ContentValues getValues(JSONObject item, SyncRequest req) throws JSONException {
        ContentValues ret = null;
        if (item != null) {
            ret = new ContentValues();
            ret.put("Ident", item.getString("Ident"));
            ret.put("Name", item.getString("Name"));
            ret.put("LstChg", req.LastChangeDate.getTime());
            // The count is hex after a two-character prefix; for example, "0x2A" gives 42. There
            // is no fallback, so a malformed value throws NumberFormatException.
            req.LastChangeCount = Long.parseLong(item.getString("LstChgCnt").substring(2), 16);
            ret.put("LstChgCnt", req.LastChangeCount);
        }
        return ret;
    }

    @Override
    public boolean handleDelete(JSONObject item, SyncRequest req, SQLiteDatabase db, RESTSyncFactory syncFactory) throws JSONException {
        // Returns false when the item has no Ident, and req is left unchanged in every case.
        if (item != null && item.has("Ident")) {
            db.delete("ST_Accounts", "Ident = ?", new String[]{item.getString("Ident")});
            return true;
        }
        return false;
    }

    @Override
    public String getServiceUrl() {
        return "v2/master/accounts";
    }
}
