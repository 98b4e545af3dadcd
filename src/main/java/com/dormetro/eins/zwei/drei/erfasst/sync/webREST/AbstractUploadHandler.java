package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.database.sqlite.SQLiteDatabase;

import com.dormetro.eins.zwei.drei.erfasst.sync.SyncRequest;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for handlers that send local rows to the server. They deliver them in batches of at most
 * MAX_UPLOAD_ITEMS and process the server's answer afterwards.
 */
public abstract class AbstractUploadHandler {
	/**
	 * These are the wire formats for the server: day.month.year, with a 24-hour clock for the time
	 * part.
	 */
	public static final String DATETIME_FORMAT = "dd.MM.yyyy HH:mm:ss";
	public static final String DATE_FORMAT = "dd.MM.yyyy";
	public static final String TIME_FORMAT = "HH:mm:ss";

	/**
	 * A new formatter is returned on each call because SimpleDateFormat keeps mutable state.
	 * Callers may reuse one within a single loop. Locale.US keeps the digits ASCII whatever the
	 * device locale is.
	 */
	public static final SimpleDateFormat getDateTimeFormatter() {
		return new SimpleDateFormat(DATETIME_FORMAT, Locale.US);
	}

	public static final SimpleDateFormat getDateFormatter() {
		return new SimpleDateFormat(DATE_FORMAT, Locale.US);
	}

	public static final SimpleDateFormat getTimeFormatter() {
		return new SimpleDateFormat(TIME_FORMAT, Locale.US);
	}
	
	/** Maximum number of entries in one JSONArray upload */
	public static final int MAX_UPLOAD_ITEMS = 50;
	
	abstract void handleDeleteSync(JSONObject item, SQLiteDatabase db, SyncRequest request) throws JSONException;

	/**
	 * Gets the items the should be synchronized
	 * @param db Database to get query item from
	 * @param newOnly if true new items are synced else their update is synced
	 * @return JsonArray holding items that should be synced or <code>null</code>
	 * 		   if nothing is to be synced
	 */
	abstract JSONArray getUpdateItems(SQLiteDatabase db, boolean newOnly)
			throws Exception;

	/**
	 * Tells whether this is a multi item upload handler. If so items should be passed in JSONArray
	 * otherwise only one single item should be uploaded as calling back with 
	 * {@link #handleUploadResponse(JSONArray, SQLiteDatabase, RESTSyncFactory, boolean)}
	 */
	abstract boolean isMultiUpload();

	/**
	 * Marks the item as synced in database. If addendum is true
	 * addendum flag is set. Otherwise master table is updated 
	 * @param item Item to mark as synced
	 * @param db DB to mark item as synced in
	 * @param addendum if <code>true</code> addendum is marked as synced otherwise main table
	 * @throws JSONException Will be thrown if item data can't be read
	 */
	abstract void markItemSynced(JSONObject item, SQLiteDatabase db,
			boolean addendum) throws JSONException;

	/**
	 * Will be called if a deleted object has been acknowledged by the server
	 * Can be used to remove the item from any client side lookup tables
	 * @param item Item that has been deleted
	 * @param db Database to look in
	 * @param factory Factory calling this update handler
	 */
	abstract void handleDeleteResponse(JSONObject item, SQLiteDatabase db,
			RESTSyncFactory factory) throws JSONException;

	/**
	 * Will be called has queried response from server after synchronizing new or updated items.
	 * Items may be single items or an array of items depending whether 
	 * {@link #isMultiUpload()} is overridden to return <code>true</code>
	 * @param items JSONArray containing response data
	 * @param db Database to look in
	 * @param newOnly if <code>true</code> only new items are handled with this call
	 * @param factory Factory calling this update handler
	 */
	abstract void handleUploadResponse(JSONArray items, SQLiteDatabase db,
			RESTSyncFactory factory, boolean newOnly) throws JSONException;
	
	/**
	 * Relative service path. EZ_FotoDokumentation appends "/" plus further segments to it, so it
	 * must not end in a slash.
	 */
	public abstract String getServiceUrl();
}
