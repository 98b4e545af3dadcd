/*
 * Uploads photo documentation in two stages. getUpdateItems turns pending EZ_FotoDokumentation
 * rows into batches of JSON metadata, and handleUploadResponse takes the server's answer, records
 * the server ident for each row and then sends the image file on its own. A row's sync state is
 * set only after its image has been sent, or when the image was sent before, or when there is no
 * file to send. Selecting rows and updating idents and sync states are done by the inherited
 * helpers getSyncDataCursor, updateItemIdent and updateTableSyncState.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.webREST;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.DORMETRO.erfasstterminal.data.SQLiteAdapterBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles photo documentation (EZ_FotoDokumentation)
 */
public class EZ_FotoDokumentation extends EZ_UploadHandler {

	@Override
	public String getTableName() {
		return "EZ_FotoDokumentation";
	}
	
	@Override
	public String getServiceUrl() {
		return "erfassungsdaten/fotos";
	}
	
	/**
	 * Returns null when the cursor has no rows, which tells the caller that nothing is to be
	 * synced. Otherwise it returns at most MAX_UPLOAD_ITEMS items.
	 */
	@Override
	public JSONArray getUpdateItems(SQLiteDatabase db, boolean newOnly)
				throws Exception {
		
		JSONArray ret = null;
		Cursor updateC = getSyncDataCursor(db, newOnly);
		
		try {			
			if (updateC.getCount() > 0) {
				SimpleDateFormat dtF = AbstractUploadHandler.getDateTimeFormatter();
				SimpleDateFormat dF = AbstractUploadHandler.getDateFormatter();
				int count = 0;
				int idIndex = updateC.getColumnIndex("rowid");
				int identIndex = updateC.getColumnIndex("Ident");
				int datIndex = updateC.getColumnIndex("Datum");
				int bauIdentIndex = updateC.getColumnIndex("BaustelleIdent");
				int bautIdentIndex = updateC.getColumnIndex("BauteilIdent");
				int basbIdentIndex = updateC.getColumnIndex("BaubereichIdent");
				
				int erZeitIndex = updateC.getColumnIndex("ErZeitpunkt");
				int erGeoLatIndex = updateC.getColumnIndex("ErGeoLat");
				int erGeoLongIndex = updateC.getColumnIndex("ErGeoLong");
				int erGeoRadIndex = updateC.getColumnIndex("ErGeoRadius");
				
				int aeGeoLatIndex = updateC.getColumnIndex("AeGeoLat");
				int aeGeoLongIndex = updateC.getColumnIndex("AeGeoLong");
				int aeGeoRadIndex = updateC.getColumnIndex("AeGeoRadius");
				int aeZeitIndex = updateC.getColumnIndex("AeZeitpunkt");
				int textIndex = updateC.getColumnIndex("Text");
				
				ret = new JSONArray();
	
				// The cursor moves before the counter is tested. With 60 pending rows, items are
				// built for rows 1 to 50, and the loop stops on row 51 because count is already
				// 50. The remaining rows are not sent in this call.
				while (updateC.moveToNext() && count++ < AbstractUploadHandler.MAX_UPLOAD_ITEMS) {
						
						// ErZeitpunkt is stored as epoch milliseconds. Datum is stored as a string
						// in SQLiteAdapterBase's format, so it is parsed and rewritten as
						// dd.MM.yyyy, and a value that does not parse throws ParseException out of
						// this method.
						Date erZeit = new Date(updateC.getLong(erZeitIndex));
						Date datum = SQLiteAdapterBase.getDateFormatter().parse(updateC.getString(datIndex));
						String erZeitStr = dtF.format(erZeit);
						String datStr = dF.format(datum);
						
						JSONObject item = new JSONObject();
						// ClientReference carries the local rowid so that each response item can
						// be matched back to its row.
						item.put("ClientReference", updateC.getLong(idIndex));
						item.put("Ident", updateC.getString(identIndex));
						item.put("Datum", datStr);
						item.put("BaustelleIdent", updateC.getString(bauIdentIndex));
						// JSONObject.NULL keeps the key with an explicit null, whereas putting a
						// Java null would remove the key.
						item.put("BauteilIdent", updateC.isNull(bautIdentIndex) ? JSONObject.NULL : updateC.getString(bautIdentIndex));
						item.put("BaubereichIdent", updateC.isNull(basbIdentIndex) ? JSONObject.NULL : updateC.getString(basbIdentIndex));
						item.put("Text", updateC.getString(textIndex));
						
						JSONObject erfassung = new JSONObject();
						erfassung.put("Zeitpunkt", erZeitStr);
						erfassung.put("GeoLong", updateC.isNull(erGeoLongIndex) ? JSONObject.NULL : Double.valueOf(updateC.getDouble(erGeoLongIndex)));
						erfassung.put("GeoLat", updateC.isNull(erGeoLatIndex) ? JSONObject.NULL : Double.valueOf(updateC.getDouble(erGeoLatIndex)));
						erfassung.put("GeoRadius", updateC.isNull(erGeoRadIndex) ? JSONObject.NULL : Integer.valueOf(updateC.getInt(erGeoRadIndex)));
						item.put("Erfassung", erfassung);
						
						// The Aenderung block is sent only for rows that have a change time.
						if (!updateC.isNull(aeZeitIndex)) {
							Date aeZeit = new Date(updateC.getLong(aeZeitIndex));
							String aeZeitStr = dtF.format(aeZeit);
							
							JSONObject aenderung = new JSONObject();
							aenderung.put("Zeitpunkt", aeZeitStr);
							aenderung.put("GeoLong", updateC.isNull(aeGeoLongIndex) ? JSONObject.NULL : Double.valueOf(updateC.getDouble(aeGeoLongIndex)));
							aenderung.put("GeoLat", updateC.isNull(aeGeoLatIndex) ? JSONObject.NULL : Double.valueOf(updateC.getDouble(aeGeoLatIndex)));
							aenderung.put("GeoRadius", updateC.isNull(aeGeoRadIndex) ? JSONObject.NULL : Integer.valueOf(updateC.getInt(aeGeoRadIndex)));
							item.put("Aenderung", aenderung);
						}
						
						ret.put(item);
					}
				}
			}
			finally {
				// Closes the cursor even when building an item throws.
				if (updateC != null)
					updateC.close();
			}
			return ret;
	}

	@Override
	public void handleUploadResponse(JSONArray items, SQLiteDatabase db,
			RESTSyncFactory factory, boolean newOnly) throws JSONException {
		// Each response item must contain ClientReference and Ident, otherwise the getter throws
		// JSONException.
		int len = items.length();
		for (int i = 0; i < len; i++) {
			JSONObject resItem = items.getJSONObject(i);
			long id = resItem.getLong("ClientReference");
			updateItemIdent(getTableName(), id, resItem, db);
			// So far so good next step is to save the image of the photo documentation
			Cursor imageC = db.query("EZ_FotoDokumentation", 
									 new String[] { "FilePath", "ImageSynced" }, 
									 "rowid = ?", 
									 new String[] { String.valueOf(id) }, null, null, null);
			try {
				// If the row no longer exists, nothing is marked for it.
				if (imageC.moveToFirst()) {
					boolean imageSynced = imageC.getInt(1) == 1;
					if (!imageSynced) {
						// Let's check first whether there actually are some image data to sync
						File imageFile = new File(imageC.getString(0));
						// A missing file is treated like an image that is already synced, so
						// control falls through and the row is marked synced.
						if (imageFile.exists()) {
						    try {
						    	// upload image
						        FileInputStream imageStream = new FileInputStream(imageFile);
						        int imgLength = (int) imageFile.length();
						        
						        byte[] imageData = new byte[imgLength];
						        try {
						            // The whole file is read into memory in a single read call.
						            imageStream.read(imageData, 0, imgLength);
						        } finally {
						            imageStream.close();
						        }
						        
						        // The image is posted to this handler's service path extended with
						        // the server ident and /data.
						        if (factory.sendImage(getServiceUrl() + "/" +
									    	                     resItem.getString("Ident") + "/data",
									    	                     imageData)) {
						        	// if we succeeded set the sync state
						          	updateTableSyncState(getTableName(), id, db);
						          	ContentValues imageValues = new ContentValues();
						          	imageValues.put("ImageSynced", 1);
						          	db.update("EZ_FotoDokumentation", imageValues, "rowid = ?", new String[] { String.valueOf(id) });
						        }
						    } catch (FileNotFoundException e) {
						        // Read errors are only logged. The continue below still skips the
						        // sync state, so the row stays unsynced.
						        e.printStackTrace();
						    } catch (IOException e) {
								e.printStackTrace();
							}
						    // the sync state is only set once the image has been uploaded
						    continue;
						}
					}
					// Reached when the image was synced before or when the file does not exist.
					updateTableSyncState(getTableName(), id, db);
				}
			}
			finally {
				if (imageC != null)
					imageC.close();
			}
		}
	}

}
