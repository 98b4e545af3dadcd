/*
 * Uploads the terminal's SQLite database file as a raw octet-stream POST to the service URL with
 * dbupload appended, on a background thread. upload returns at once while the volatile uploading
 * flag is set; otherwise it sets the flag and starts a thread that runs sendDatabase and logs any
 * exception, then clears the flag and posts onDone to the main looper. sendDatabase first runs a
 * full WAL checkpoint so the file on disk holds pending writes. It then sends the file with Basic
 * credentials from CustomSettings and throws HttpResponseException when the response is not a
 * success.
 */
package de.DORMETRO.erfasstterminal.util;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dormetro.eins.zwei.drei.erfasst.sync.web.JsonRESTHandler;

import de.DORMETRO.erfasstterminal.data.SQLiteAdapterBase;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Lädt die Datenbank des Terminals zur Fehleranalyse an den Webservice hoch (POST dbupload).
 */
public class DbUploader {
	private static final String DATABASE_NAME = "123erfasst";

	private volatile boolean uploading = false;

	public boolean isUploading() {
		return uploading;
	}

	/**
	 * Startet den Upload im Hintergrund. onDone läuft danach auf dem UI-Thread, auch wenn der
	 * Upload fehlgeschlagen ist.
	 */
	public void upload(Context context, final Runnable onDone) {
		if (uploading)
			return;
		uploading = true;

		final Context appContext = context.getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					sendDatabase(appContext);
				} catch (Exception e) {
					Log.e("DbUploader", "DB-Upload fehlgeschlagen", e);
				} finally {
					// Cleared before onDone is posted, so isUploading already reads false when
					// onDone runs.
					uploading = false;
					if (onDone != null)
						new Handler(Looper.getMainLooper()).post(onDone);
				}
			}
		}).start();
	}

	private void sendDatabase(Context context) throws IOException {
		File dbFile = context.getDatabasePath(DATABASE_NAME);
		if (!dbFile.exists())
			throw new IOException("Datenbank nicht gefunden: " + dbFile);

		// Noch im Journal stehende Änderungen in die Datei schreiben
		Cursor c = SQLiteAdapterBase.getInstance(context).getWritableDatabase().rawQuery("PRAGMA wal_checkpoint(FULL)", null);
		c.moveToFirst();
		c.close();

		String url = CustomSettings.getServiceURL(context);
		// A base ending in api becomes api/dbupload; one already ending in a slash gets no second
		// slash.
		if (!url.endsWith("/"))
			url += "/";
		url += "dbupload";

		String credentials = CustomSettings.getUsername(context) + ":" + CustomSettings.getPassword(context);
		HttpPost method = new HttpPost(url);
		method.setHeader("User-Agent", "Terminal/");
		method.setHeader("Authorization", "Basic " + Base64.encodeBytes(credentials.getBytes()));
		method.setEntity(new FileEntity(dbFile, "application/octet-stream"));

		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
		HttpConnectionParams.setSoTimeout(httpParams, 90000);

		HttpClient httpClient = JsonRESTHandler.getHttpClient(url, httpParams);
		HttpResponse response = httpClient.execute(method);

		JsonRESTHandler.RESTResponse result = new JsonRESTHandler.RESTResponse(response);
		if (!result.isSuccess())
			throw new HttpResponseException(result.getStatusCode(), result.getAsString());
	}
}
