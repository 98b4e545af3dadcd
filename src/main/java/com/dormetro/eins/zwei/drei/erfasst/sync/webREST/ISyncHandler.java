/*
 * Contract for download handlers: apply one server item as an update or a deletion to the local
 * database, and name the service path to query.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.sync.SyncRequest;

import org.json.JSONException;
import org.json.JSONObject;

public interface ISyncHandler {
    boolean handleUpdate(JSONObject item, SyncRequest req, SQLiteDatabase db, RESTSyncFactory syncFactory) throws JSONException;
    boolean handleDelete(JSONObject item, SyncRequest req, SQLiteDatabase db, RESTSyncFactory syncFactory) throws JSONException;
    String getServiceUrl();
}
