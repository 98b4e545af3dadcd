package com.dormetro.eins.zwei.drei.erfasst.sync.web;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParser;

import de.DORMETRO.erfasstterminal.util.Base64;
import de.DORMETRO.erfasstterminal.util.CustomSettings;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Klasse zum Bearbeiten von Web Service Verbindungen unter Nutzung der REST Schnittstelle
 */
public class JsonRESTHandler {

	/**
	 * Each constructor call appends the app version once, giving a value such as "Terminal/2.3".
	 */
	private String mUserAgent = "Terminal/";

	/**
	 * Benutzername und Passwort als Base64-kodierte Zeichenkette fuer die Authorisierung
	 */
	private String mAuthenticationString;

	/**
	 * Standard HttpClient, der von der Klasse intern genutzt wird um HTTP-Anfragen durchzufuehren
	 */
	private HttpClient mHttpClient = null;

	/**
	 * Cookies, die der HTTP-Client mit allen Anfragen mitsendet
	 */
	private Header[] mCookies = null;

	/**
	 * Anzahl der Millisekunden, nach der ein Verbindungsversuch abgebrochen wird
	 */
	private static int mConnectionTimeout = 30000;

	/**
	 * Anzahl der Millisekunden, nach der eine Datenübertragung abgebrochen wird
	 */
	private static int mSocketTimeout = 90000;

	/**
	 * Konstruktor der Klasse <code>JsonRESTHandler</code>
	 * 
	 * @param pContext       Android Context fuer die Ermittlung der Version
	 * @param pUser          Benutzername fuer die Authentifizierung
	 * @param pPW            Passwort fuer die Authentifizierung
	 * @param pSocketTimeout Dauer in Millisekunden fuer den Verbindungsaufbau
	 */
	public JsonRESTHandler(Context pContext, String pUser, String pPW, Integer pSocketTimeout) {

		// Basic authentication expects "user:password" joined by one colon and Base64-encoded.
		// getBytes() uses the platform default charset, so non-ASCII credentials depend on the
		// device.
		mAuthenticationString = Base64.encodeBytes((pUser + ":" + pPW).getBytes());

		int timeoutConnection;
		// Set the timeout in milliseconds until a connection is established.
		// The default value is zero, that means the timeout is not used.

		final HttpParams connParams = new BasicHttpParams();

		// Despite its name, pSocketTimeout sets the connect timeout here. The read timeout below
		// always starts from mSocketTimeout (90000 ms).
		timeoutConnection = pSocketTimeout;

		HttpConnectionParams.setConnectionTimeout(connParams, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = mSocketTimeout;
		// 90000 ms lets the server take up to 90 s between data packets before the read is
		// aborted.
		HttpConnectionParams.setSoTimeout(connParams, timeoutSocket);
		// The client type (http or https) is chosen from the configured service URL.
		// executeRequest builds a new client per request from the request URI anyway.
		mHttpClient = getHttpClient(CustomSettings.getServiceURL(pContext), connParams);
		mHttpClient.getConnectionManager().closeExpiredConnections();

		HttpParams httpParams = mHttpClient.getParams();
		// Redirects are not followed, so 301/302 reach the request methods and become
		// HttpResponseException. executeRequest passes this client's params to every new client,
		// so the setting carries over.
		httpParams.setParameter("http.protocol.handle-redirects", false);

		// Versionsnummer der Android Anwendung ermitteln
		PackageManager pm = pContext.getPackageManager();
		try {
			// Example: version name "2.3" yields "Terminal/2.3".
			mUserAgent += pm.getPackageInfo(pContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// An unknown package name still yields a usable agent, "Terminal/1.x".
			mUserAgent += "1.x";
		}
	}

	/**
	 * Konstruktor der Klasse <code>JsonRESTHandler</code>
	 * 
	 * @param pContext Android Context fuer die Ermittlung der Version
	 * @param pUser    Benutzername fuer die Authentifizierung
	 * @param pPW      Passwort fuer die Authentifizierung
	 */
	public JsonRESTHandler(Context pContext, String pUser, String pPW) {

		// Without an explicit value the connect timeout is 30000 ms (30 s).
		this(pContext, pUser, pPW, Integer.valueOf(mConnectionTimeout));
	}

	/**
	 * Bereinigt die Klassenattribute.
	 */
	@SuppressWarnings({"deprecation", "RedundantSuppression"})
	@Override
	protected void finalize() throws Throwable {
		// Freigeben der Referenzen
		mAuthenticationString = null;
		mHttpClient = null;
		mCookies = null;

		// Only references are dropped here. The parent finalizer runs last.
		super.finalize();
	}

	/**
	 * Erstellt ein HTTP-Request mit den Standard-Attributen
	 * 
	 * @return Ein Request mit Standardeinstellungen
	 */
	private HttpPut newPutRequest(String pURL) {
		HttpPut vRequest = new HttpPut(pURL);
		// Every request carries the same User-Agent and Basic credentials. Cookies are added
		// later, in executeRequest.
		vRequest.setHeader("User-Agent", mUserAgent);
		vRequest.setHeader("Authorization", "Basic " + mAuthenticationString);
		return vRequest;
	}

	/**
	 * Erstellt ein HTTP-Request mit den Standard-Attributen
	 * 
	 * @return Ein Request mit Standardeinstellungen
	 */
	private HttpGet newGetRequest(String pURL) {
		HttpGet vRequest = new HttpGet(pURL);
		vRequest.setHeader("User-Agent", mUserAgent);
		// Only GET requests ask for gzip. getContentString unpacks gzip whenever the response
		// declares it, whatever was requested.
		vRequest.setHeader("Accept-Encoding", "gzip");
		vRequest.setHeader("Authorization", "Basic " + mAuthenticationString);
		return vRequest;
	}

	/**
	 * Erstellt ein HTTP-Request mit den Standard-Attributen
	 * 
	 * @return Ein Request mit Standardeinstellungen
	 */
	private HttpPost newPostRequest(String pURL) {
		HttpPost vRequest = new HttpPost(pURL);
		vRequest.setHeader("User-Agent", mUserAgent);
		vRequest.setHeader("Authorization", "Basic " + mAuthenticationString);
		return vRequest;
	}

	/**
	 * Same headers as PUT and POST; a DELETE never carries a body.
	 */
	private HttpDelete newDeleteRequest(String pURL) {
		HttpDelete vRequest = new HttpDelete(pURL);
		vRequest.setHeader("User-Agent", mUserAgent);
		vRequest.setHeader("Authorization", "Basic " + mAuthenticationString);
		return vRequest;
	}
	
	/**
	 * Holt json Daten vom Web Serivce
	 *
	 * @param pURL           URL zum Web Service
	 * @param pSocketTimeout Timeout fuer die Datenuebertragung oder null fuer den Standardwert
	 * @return Inhalt der Antwort
	 * @throws ClientProtocolException Fehler bei der Verbindung zum Server
	 * @throws IOException             Fehler bei der Uebertragung (I/O)
	 */
	public RESTResponse getJson(String pURL, Integer pSocketTimeout) throws ClientProtocolException, IOException {
		// Anfrage fuer den Rueckgabetyp setzen und Attribute setzen
		HttpGet vRequest = newGetRequest(pURL);
		vRequest.addHeader("Accept", "application/json");

		Log.v("URL", pURL);

		// HTTP-Client ausfuehren und Antwort erhalten
		HttpResponse vResponse;
		// Null means executeRequest falls back to mSocketTimeout (90000 ms).
		if (pSocketTimeout == null) {
			vResponse = this.executeRequest(vRequest, true);
		} else {
			vResponse = this.executeRequest(vRequest, true, pSocketTimeout.intValue());
		}

		// Antwort auf Statuscode prüfen
		if ((vResponse != null) && (vResponse.getStatusLine() != null)) {
			int vStatusCode = vResponse.getStatusLine().getStatusCode();
			// Since redirects are not followed, a moved service shows up as 301/302 and is turned
			// into an exception. Other 3xx codes and all error codes are returned to the caller.
			// Only GET also turns 401 into an exception.
			if ((vStatusCode == HttpStatus.SC_MOVED_PERMANENTLY) || (vStatusCode == HttpStatus.SC_MOVED_TEMPORARILY))
				throw new HttpResponseException(vStatusCode, "Webservice moved!");
			else if (vStatusCode == HttpStatus.SC_UNAUTHORIZED)
				throw new HttpResponseException(vStatusCode, "Authentication failed!");
		}

		// RESTResponse-Objekt zurückliefern
		return new RESTResponse(vResponse);
	}

	/**
	 * Holt json Daten vom Web Serivce
	 *
	 * @param pURL URL zum Web Service
	 * @return Inhalt der Antwort
	 * @throws ClientProtocolException Fehler bei der Verbindung zum Server
	 * @throws IOException             Fehler bei der Uebertragung (I/O)
	 */
	public RESTResponse getJson(String pURL) throws ClientProtocolException, IOException {
		return this.getJson(pURL, null);
	}

	/**
	 * Sendet json Daten an ein Web Serivce und erhaelt die json Antwort
	 *
	 * @param pURL      URL zum Web Service
	 * @param pJsonData JSONObject der uebertragen werden soll
	 * @return Inhalt der Antwort
	 * @throws ClientProtocolException Fehler bei der Verbindung zum Server
	 * @throws IOException             Fehler bei der Uebertragung (I/O)
	 * @throws JSONException           Fehler beim Lesen des JSONObject
	 */
	public RESTResponse sendJsonRequest(String pURL, JSONObject pJsonData) throws ClientProtocolException, IOException, JSONException {
		// Anfrage fuer den Rueckgabetyp setzen
		HttpPost vRequest = newPostRequest(pURL);

		// With null data the POST is sent without a body and without a Content-Type header.
		if (pJsonData != null) {
			// Json Daten in die Nachricht einfuegen
			vRequest.addHeader("Content-Type", WebserviceHandler.JSON_UTF8);
			// "utf8" encodes the body to match the charset=utf-8 declared in the header.
			vRequest.setEntity(new StringEntity(pJsonData.toString(), "utf8"));
		}

		// HTTP-Client ausfuehren und Antwort erhalten
		HttpResponse vResponse = this.executeRequest(vRequest, false);

		// Antwort auf Statuscode prüfen
		if ((vResponse != null) && (vResponse.getStatusLine() != null)) {
			int vStatusCode = vResponse.getStatusLine().getStatusCode();
			if ((vStatusCode == HttpStatus.SC_MOVED_PERMANENTLY) || (vStatusCode == HttpStatus.SC_MOVED_TEMPORARILY))
				throw new HttpResponseException(vStatusCode, "Webservice moved!");
		}

		// RESTResponse-Objekt zurückliefern
		return new RESTResponse(vResponse);
	}


	/**
	 * Überträgt json Daten via PUT an ein Web Serivce
	 *
	 * @param pURL      URL zum Web Service
	 * @param pJsonData JSONObject der uebertragen werden soll
	 * @return Inhalt der Antwort
	 * @throws ClientProtocolException Fehler bei der Verbindung zum Server
	 * @throws IOException             Fehler bei der Uebertragung (I/O)
	 */
	public RESTResponse sendJsonPutRequest(String pURL, JSONObject pJsonData) throws ClientProtocolException, IOException {
		// Anfrage fuer den Rueckgabetyp setzen
		HttpPut vRequest = newPutRequest(pURL);

		// With null data the PUT is sent without a body and without a Content-Type header.
		if (pJsonData != null) {
			// Json Daten in die Nachricht einfuegen
			vRequest.addHeader("Content-Type", WebserviceHandler.JSON_UTF8);
			vRequest.setEntity(new StringEntity(pJsonData.toString(), "utf8"));
		}

		// HTTP-Client ausfuehren und Antwort erhalten
		HttpResponse vResponse = this.executeRequest(vRequest, false);

		// Antwort auf Statuscode prüfen
		if ((vResponse != null) && (vResponse.getStatusLine() != null)) {
			int vStatusCode = vResponse.getStatusLine().getStatusCode();
			if ((vStatusCode == HttpStatus.SC_MOVED_PERMANENTLY) || (vStatusCode == HttpStatus.SC_MOVED_TEMPORARILY))
				throw new HttpResponseException(vStatusCode, "Webservice moved!");
		}

		// RESTResponse-Objekt zurückliefern
		return new RESTResponse(vResponse);
	}


	/**
	 * Sendet ein Delete Request
	 *
	 * @param pURL URL zum Web Service
	 * @return Inhalt der Antwort
	 * @throws ClientProtocolException Fehler bei der Verbindung zum Server
	 * @throws IOException             Fehler bei der Uebertragung (I/O)
	 * @throws JSONException           Fehler beim Lesen der Daten
	 */
	public RESTResponse sendDeleteRequest(String pURL) throws ClientProtocolException, IOException, JSONException {
		// Anfrage fuer den Rueckgabetyp setzen
		HttpDelete vRequest = newDeleteRequest(pURL);
		Log.i("URL", pURL);

		// HTTP-Client ausfuehren und Antwort erhalten
		HttpResponse vResponse = this.executeRequest(vRequest, false);

		// Antwort auf Statuscode prüfen
		if ((vResponse != null) && (vResponse.getStatusLine() != null)) {
			int vStatusCode = vResponse.getStatusLine().getStatusCode();
			if ((vStatusCode == HttpStatus.SC_MOVED_PERMANENTLY) || (vStatusCode == HttpStatus.SC_MOVED_TEMPORARILY))
				throw new HttpResponseException(vStatusCode, "Webservice moved!");
		}

		// RESTResponse-Objekt zurückliefern
		return new RESTResponse(vResponse);
	}


	/**
	 * Überträgt json Daten via PUT an ein Web Serivce
	 *
	 * @param pURL      URL zum Web Service
	 * @param pJsonData JSONArray der uebertragen werden soll
	 * @return Inhalt der Antwort
	 * @throws ClientProtocolException Fehler bei der Verbindung zum Server
	 * @throws IOException             Fehler bei der Uebertragung (I/O)
	 * @throws JSONException           Fehler beim Lesen des JSONArray
	 */
	public RESTResponse sendJsonPutRequest(String pURL, JSONArray pJsonData) throws ClientProtocolException, IOException, JSONException {
		// Anfrage fuer den Rueckgabetyp setzen
		HttpPut vRequest = newPutRequest(pURL);

		if (pJsonData != null) {
			// Json Daten in die Nachricht einfuegen
			vRequest.addHeader("Content-Type", WebserviceHandler.JSON_UTF8);
			vRequest.setEntity(new StringEntity(pJsonData.toString(), "utf8"));
		}

		// HTTP-Client ausfuehren und Antwort erhalten
		HttpResponse vResponse = executeRequest(vRequest, false);

		// Antwort auf Statuscode prüfen
		if ((vResponse != null) && (vResponse.getStatusLine() != null)) {
			int vStatusCode = vResponse.getStatusLine().getStatusCode();
			if ((vStatusCode == HttpStatus.SC_MOVED_PERMANENTLY) || (vStatusCode == HttpStatus.SC_MOVED_TEMPORARILY))
				throw new HttpResponseException(vStatusCode, "Webservice moved!");
		}

		// RESTResponse-Objekt zurückliefern
		return new RESTResponse(vResponse);
	}


	/**
	 * Sendet json Daten an ein Web Serivce und erhaelt die json Antwort
	 *
	 * @param pURL      URL zum Web Service
	 * @param pJsonData JSONArray der uebertragen werden soll
	 * @return Inhalt der Antwort
	 * @throws ClientProtocolException Fehler bei der Verbindung zum Server
	 * @throws IOException             Fehler bei der Uebertragung (I/O)
	 * @throws JSONException           Fehler beim Lesen des JSONArray
	 */
	public RESTResponse sendJsonRequest(String pURL, JSONArray pJsonData) throws ClientProtocolException, IOException, JSONException {
		// Anfrage fuer den Rueckgabetyp setzen
		HttpPost vRequest = newPostRequest(pURL);
		Log.i("URL", pURL);

		// With null data the POST is sent without a body and without a Content-Type header.
		if (pJsonData != null) {
			// Json Daten in die Nachricht einfuegen
			vRequest.addHeader("Content-Type", WebserviceHandler.JSON_UTF8);
			vRequest.setEntity(new StringEntity(pJsonData.toString(), "utf8"));
		}

		// HTTP-Client ausfuehren und Antwort erhalten
		HttpResponse vResponse = this.executeRequest(vRequest, false);

		// Antwort auf Statuscode prüfen
		if ((vResponse != null) && (vResponse.getStatusLine() != null)) {
			int vStatusCode = vResponse.getStatusLine().getStatusCode();
			if ((vStatusCode == HttpStatus.SC_MOVED_PERMANENTLY) || (vStatusCode == HttpStatus.SC_MOVED_TEMPORARILY))
				throw new HttpResponseException(vStatusCode, "Webservice moved!");
		}

		// RESTResponse-Objekt zurückliefern
		return new RESTResponse(vResponse);
	}

	/**
	 * Laedt ein Bild vom Web Serivce
	 *
	 * @param pURL URL zum Web Service
	 * @return Inhalt der Antwort
	 * @throws ClientProtocolException Fehler bei der Verbindung zum Server
	 * @throws IOException             Fehler bei der Uebertragung (I/O)
	 * @throws JSONException           Fehler beim Lesen der Daten
	 */
	public RESTResponse getImage(String pURL) throws ClientProtocolException, IOException, JSONException {
		// Anfrage fuer den Rueckgabetyp setzen und Attribute setzen
		HttpGet vRequest = newGetRequest(pURL);
		vRequest.addHeader("Accept", "image/png, image/jpeg");

		// HTTP-Client ausfuehren und Antwort erhalten
		HttpResponse vResponse = this.executeRequest(vRequest, false);

		// Antwort auf Statuscode prüfen
		if ((vResponse != null) && (vResponse.getStatusLine() != null)) {
			int vStatusCode = vResponse.getStatusLine().getStatusCode();
			if ((vStatusCode == HttpStatus.SC_MOVED_PERMANENTLY) || (vStatusCode == HttpStatus.SC_MOVED_TEMPORARILY))
				throw new HttpResponseException(vStatusCode, "Webservice moved!");
		}

		// RESTResponse-Objekt zurückliefern
		return new RESTResponse(vResponse);
	}

	/**
	 * Uebertraegt ein Bild an den Web Serivce
	 *
	 * @param pURL         URL zum Web Service
	 * @param pImageBuffer Puffer mit Byte Daten des zu sendenden Bildes
	 * @return Antwort des Servers, null wenn keine Bilddaten uebergeben wurden
	 * @throws ClientProtocolException Fehler bei der Verbindung zum Server
	 * @throws IOException             Fehler bei der Uebertragung (I/O)
	 * @throws JSONException           Fehler beim Lesen der Daten
	 */
	public RESTResponse sendImage(String pURL, byte[] pImageBuffer) throws ClientProtocolException, IOException, JSONException {
		// Ohne Bilddaten wird keine Anfrage gesendet
		if (pImageBuffer == null)
			return null;

		// Anfrage fuer den Rueckgabetyp setzen
		HttpPost vRequest = newPostRequest(pURL);
		// The body is always declared as JPEG, whatever format the buffer holds.
		vRequest.addHeader("Content-Type", WebserviceHandler.IMAGE_JPG);

		// Prüfsumme der Bildinformation berechnen.
		try {
			// Content-MD5 carries the Base64 form of the raw 16-byte MD5 digest, always 24
			// characters. The server can compare it with the bytes it received.
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.reset();
			byte[] vHash = md.digest(pImageBuffer);
			String vHashString = Base64.encodeBytes(vHash);
			vRequest.addHeader("Content-MD5", vHashString);
		} catch (NoSuchAlgorithmException e1) {
			// Without MD5 support the image is still sent, just without the Content-MD5 header.
			e1.printStackTrace();
		}

		// Nachricht erstellen und Bildinformation hinzufuegen
		vRequest.setEntity(new ByteArrayEntity(pImageBuffer));

		// HTTP-Client ausfuehren und Antwort erhalten
		HttpResponse vResponse = this.executeRequest(vRequest, false);

		// Antwort auf Statuscode prüfen
		if ((vResponse != null) && (vResponse.getStatusLine() != null)) {
			int vStatusCode = vResponse.getStatusLine().getStatusCode();
			if ((vStatusCode == HttpStatus.SC_MOVED_PERMANENTLY) || (vStatusCode == HttpStatus.SC_MOVED_TEMPORARILY))
				throw new HttpResponseException(vStatusCode, "Webservice moved!");
		}

		// RESTResponse-Objekt zurückliefern
		return new RESTResponse(vResponse);
	}

	/**
	 * Fuehrt das uebergebene HTTP-Request aus und speichert das HTTP-Cookie fuer alle folgenden
	 * Anfragen
	 *
	 * @param pRequest    HTTP-Request, welches ausgefuehrt werden soll
	 * @param pAllowRetry wird derzeit nicht ausgewertet
	 * @return Antwort des Servers
	 * @throws IOException             Fehler beim Lesen/Schreiben
	 * @throws ClientProtocolException HTTP-Fehler bei der Verbindung zum Server
	 */
	public HttpResponse executeRequest(HttpUriRequest pRequest, boolean pAllowRetry) throws ClientProtocolException, IOException {
		// Default read timeout is 90000 ms; pAllowRetry is passed on but not evaluated.
		return executeRequest(pRequest, pAllowRetry, mSocketTimeout);
	}

	/**
	 * Fuehrt das uebergebene HTTP-Request aus und speichert das HTTP-Cookie fuer alle folgenden
	 * Anfragen
	 *
	 * @param pRequest       HTTP-Request, welches ausgefuehrt werden soll
	 * @param pAllowRetry    wird derzeit nicht ausgewertet
	 * @param pSocketTimeout Neue Dauer fuer Timeout waehrend einer Verbindung
	 * @return Antwort des Servers
	 * @throws IOException             Fehler beim Lesen/Schreiben
	 * @throws ClientProtocolException HTTP-Fehler bei der Verbindung zum Server
	 */
	public HttpResponse executeRequest(HttpUriRequest pRequest, boolean pAllowRetry, int pSocketTimeout) throws ClientProtocolException, IOException {
		// Cookies dem Request hinzufuegen
		if ((mCookies != null) && (mCookies.length > 0)) {
			Header vCookie;
			for (Header mCookie : mCookies) {
				vCookie = mCookie;
				// Each stored Set-Cookie value is copied verbatim, attributes included, into its
				// own Cookie header. Headers are added, not replaced, so executing the same
				// request object twice repeats them.
				pRequest.addHeader("Cookie", vCookie.getValue());
			}
		}

		// Neue Timeout-Dauer setzen
		HttpParams vParameter = mHttpClient.getParams();
		// This changes the shared params object in place. Every call sets it again, so a custom
		// timeout on one request does not carry into the next.
		HttpConnectionParams.setSoTimeout(vParameter, pSocketTimeout);

		// Neuen HttpClient erstellen, damit das neue Timeout auch uebernommen wird / greift.
		mHttpClient = getHttpClient(pRequest.getURI().toString(), vParameter);
		
		// Request senden und Antwort erhalten
		HttpResponse vResponse = mHttpClient.execute(pRequest);
		
		// Cookies fuer weitere Anfragen speichern
		Header[] vCookies = vResponse.getHeaders("Set-Cookie");
		// Cookies are only replaced when the response sets some. A response without Set-Cookie
		// keeps the previous ones, and a new set replaces the old set entirely rather than
		// merging.
		if ((vCookies != null) && (vCookies.length > 0)) {
			mCookies = vCookies;
		}
		
		return vResponse;
	}

	/**
	 * Erstellt einen HttpClient. Dabei wird zwischen HTTP und HTTPS Verbindungen unterschieden.
	 * Bei HTTPS wird der SNI Header mitgesendet.
	 * 
	 * @param pRequest           die gleiche Information, wie auch in executeRequest(...) genutzt wird
	 * @param pConnectionTimeout Verbindungsparameter fuer den HttpClient
	 * @return Ein HttpClient fuer die Kommunikation mit dem Server
	 */
	public static DefaultHttpClient getHttpClient(String pRequest, final HttpParams pConnectionTimeout) {
		DefaultHttpClient vResult;
		if (pRequest.toLowerCase().startsWith("https")) {
			SchemeRegistry vSchemeRegistry = new SchemeRegistry();
			// Only https is registered, with default port 443. An explicit port in the URL takes
			// precedence over the default.
			vSchemeRegistry.register(new Scheme("https", new TlsSniSocketFactory(), 443));
			ThreadSafeClientConnManager vManager = new ThreadSafeClientConnManager(pConnectionTimeout, vSchemeRegistry);
			vResult = new DefaultHttpClient(vManager, pConnectionTimeout);
		} else { 
			// keine verschlüsselte Verbindung
			vResult = new DefaultHttpClient(pConnectionTimeout);
		};
		return vResult;
	}

	/**
	 * Wraps one server response. The body is a stream that can be read once, so use only one getAs
	 * method per response.
	 */
	public static class RESTResponse {
		private HttpResponse response;

		public RESTResponse(HttpResponse pResponse) {
			// Antwort speichern
			this.response = pResponse;
		}

		/**
		 * @return Status Code of the Response
		 */
		public int getStatusCode() {
			return this.response.getStatusLine().getStatusCode();
		}

		/**
		 * @return true, wenn Antwort als Erfolg interpretiert wird, sonst false
		 */
		public boolean isSuccess() {
			int vStatusCode = getStatusCode();
			// 200 to 299 inclusive count as success. For example, 204 is a success and 301 or 409
			// are not.
			return ((vStatusCode >= HttpStatus.SC_OK) && (vStatusCode <= 299));
		}

		/**
		 * @return HttpResponse object des REST Calls
		 */
		public HttpResponse getHttpResponse() {
			return this.response;
		}

		/**
		 * @return Inhalt der Antwort als byte[]
		 */
		public byte[] getAsBytes() {
			return WebserviceHandler.getContentBytes(this.response);
		}

		/**
		 * @return Inhalt der Antwort als {@link JSONArray}
		 */
		public JSONArray getAsJSONArray() {
			return WebserviceHandler.getJSONArray(this.response);
		}

		/**
		 * @return Inhalt der Antwort als JsonParser
		 */
		public JsonParser getAsJsonParser() {
			return WebserviceHandler.getJsonParser(this.response);
		}

		/**
		 * @return Inhalt der Antwort als String
		 */
		public String getAsString() {
			return WebserviceHandler.getContentString(this.response);
		}

		/**
		 * @return true, wenn die Antwort einen Conflict (409) liefert und der Exceptionname gesperrte Daten meldet, sonst false
		 */
		public boolean isConflictThatIsIgnoredOnTerminal(String pExceptionName) {
			// Both must hold: status 409 and the exception name "LockedDataException".
			return isConflict() && isLockedData(pExceptionName);
		}


		/**
		 * Prueft, ob der Exceptionname aus der Antwort gesperrte Daten meldet
		 *
		 * @param pExceptionName Name der Exception aus der Antwort
		 * @return true, wenn es sich um eine LockedDataException handelt
		 */
		private boolean isLockedData(String pExceptionName) {
			// Exact, case-sensitive match. A null name throws NullPointerException.
			return pExceptionName.equals("LockedDataException");
		}

		/**
		 * Der Statuscode des Responses entspricht der Bedeutung eines dataset conflicts?
		 *
		 * @return true, wenn es sich bei der Antwort um einen Statuscode handelt, der einem conflict entspricht!
		 */
		boolean isConflict() {
			// Package-private; 409 is SC_CONFLICT.
			return getStatusCode() == HttpStatus.SC_CONFLICT;
		}
	}
}
