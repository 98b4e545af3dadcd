/*
 * Shared upload and response handling for capture tables; subclasses supply the table name,
 * service URL and row-to-JSON conversion. getSyncDataCursor picks the rows to send. After the
 * server answers, handleUploadResponse or handleDeleteResponse passes each returned object to
 * markItemSynced. That method finds the local row by its ClientReference rowid, can store the
 * server's Ident, and sets Synced to 1. handleDeleteSync applies a server-side deletion by
 * flagging rows Geloescht and advances the SyncRequest's change markers.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.sync.SyncRequest;

import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class EZ_UploadHandler extends AbstractUploadHandler {

    @Override
    public boolean isMultiUpload()
    {
        return false;
    }

    @Override
    public void handleUploadResponse(JSONArray response, SQLiteDatabase db, RESTSyncFactory syncFactory, boolean merkeIdent) throws JSONException {
        // Each element should echo the ClientReference of one uploaded row; markItemSynced ignores
        // elements that lack it.
        for (int i=0; i< response.length(); i++){
            JSONObject item = response.getJSONObject(i);
            markItemSynced(item, db,merkeIdent);
        }
    }

    @Override
    public void handleDeleteResponse(JSONObject ret, SQLiteDatabase db, RESTSyncFactory syncFactory) throws JSONException {
        // Delete responses never store a server Ident; they only mark the row synced.
        markItemSynced(ret, db,false);
    }

    @Override
    public void handleDeleteSync(JSONObject item, SQLiteDatabase db, SyncRequest req) throws JSONException {
        // The row is only flagged Geloescht, not removed. The change markers below advance even
        // when the item has no Ident.
        if (item.has("Ident"))
        {
            ContentValues values = new ContentValues();
            values.put("Geloescht", true);
            db.update(getTableName(), values, "Ident = ?",new String[] {item.getString("Ident")});
        }
        try {
            // A missing LstChg throws JSONException out of the method, while a badly formatted one
            // is only printed and leaves LastChangeDate unchanged.
            req.LastChangeDate = getDateTimeFormatter().parse(item.getString("LstChg"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            // change counter is sent as hex with a two-character prefix
            req.LastChangeCount = Long.parseLong(item.getString("LstChgCnt").substring(2), 16);
        }
        catch (Exception ex) {
            // Any failure, including a missing LstChgCnt or a value shorter than two characters,
            // falls back to the previous count plus one.
            req.LastChangeCount = req.LastChangeCount +1;
        }
    }

    protected Cursor getSyncDataCursor(SQLiteDatabase sqLiteDatabase, boolean loeschen)
    {
        // Picks rows that have no server Ident yet or have not been synced, limited to deleted or
        // live rows by loeschen. Ordering by LstChg ascending sends the oldest changes first, so
        // the subclasses' upload cap leaves out the newest.
        String where = "((Ident is null) OR Synced = 0) AND Geloescht = ?",
                minCurrency =  (loeschen) ? "1" : "0";
        // "*,rowid" exposes the implicit rowid as a named column, which subclasses send as
        // ClientReference.
        return sqLiteDatabase.query(getTableName(), new String[]{"*,rowid"}, where,new String[]{minCurrency} , null, null, "LstChg ASC");
    }


    @Override
    public void markItemSynced(JSONObject item, SQLiteDatabase db, boolean merkeIdent) throws JSONException {
        if (!item.has("ClientReference"))
            return;
        long clRef = item.getLong("ClientReference");

        // If no Ident is stored, a row whose Ident is null still matches getSyncDataCursor's
        // filter after Synced is set.
        if (merkeIdent && item.has("Ident"))
            updateItemIdent(getTableName(), clRef, item, db);
        updateTableSyncState(getTableName(), clRef, db);
    }

    /**
     * Returns whether any row had that rowid; markItemSynced ignores the result.
     */
    protected final boolean updateTableSyncState(String tableName, long rowid, SQLiteDatabase db)
    {
        ContentValues values = new ContentValues();
        values.put("Synced", 1);
        String where = "rowid = ?";
        int affected = db.update(tableName, values,where,new String[] { String.valueOf(rowid) });
        return affected > 0;
    }

    /**
     * getString throws JSONException if the server's Ident is JSON null, so Synced is not set for
     * that row.
     */
    protected final boolean updateItemIdent(String tableName,long rowid ,JSONObject item, SQLiteDatabase db) throws JSONException {
        ContentValues values = new ContentValues();
        values.put("Ident", item.getString("Ident"));
        String where = "rowid = ?";
        int affected = db.update(tableName, values,where,new String[] { String.valueOf(rowid) });
        return affected > 0;
    }

    public abstract String getTableName();

}
