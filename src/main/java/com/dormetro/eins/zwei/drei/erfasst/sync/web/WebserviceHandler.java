package com.dormetro.eins.zwei.drei.erfasst.sync.web;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Basis Klasse für die Web Service Verbindungen mit dem Server.
 */
public abstract class WebserviceHandler {

	/**
	 * JSON HTTP Mime Type
	 */
	public static String JSON_UTF8 = "application/json; charset=utf-8";
	/**
	 * JPG HTTP Mime Type
	 */
	public static String IMAGE_JPG = "image/jpeg";
	/**
	 * PNG HTTP Mime Type
	 */
	public static String IMAGE_PNG = "image/png";

	/**
	 * Wartet auf eine Serverantwort und gibt sie als JsonParser zurück
	 * 
	 * @param pResponse Serverantwort die geparsed werden soll
	 * @return Den Inhalt der Antwort als JsonParser 
	 */
	public static JsonParser getJsonParser(HttpResponse pResponse) {
		HttpEntity vEntity = pResponse.getEntity();
		// Without an entity, or when the stream cannot be opened, the result is null.
		if (vEntity != null) {
			try {
				// Eingang für den Stream der Antwort öffnen
				BufferedInputStream bisForContent = new BufferedInputStream(vEntity.getContent());
				// Einen JsonParser erzeugen und diesen parsen lassen.
				// Das Ergebnis wird hier zurück gegeben
				JsonFactory jf = new JsonFactory();
				// The parser reads the stream lazily, so parse errors surface only when tokens are
				// read. Unlike getContentString, gzip content is not unpacked here.
				return jf.createJsonParser(bisForContent);
			} catch (JsonParseException jpe){
				jpe.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Wandelt das Content des Response Objekts in einen String um.
	 *
	 * @param pResponse HttpResponse Objekt welches gelesen werden soll
	 * @return String des Inhalts vom Server
	 */
	public static String getContentString(HttpResponse pResponse) {
		String vResult = null;
		HttpEntity vEntity = pResponse.getEntity();
		if (vEntity != null) {
			InputStream vStream = null;
			try {
				Header vContentEncoding = pResponse.getFirstHeader("Content-Encoding");
				// Content kommt eventuell als GZIP Komprimierte Daten, unabhängig vom Accept-Encoding Header!
				// Muss demnach entpackt werden.
				if (vContentEncoding != null && "gzip".equals(vContentEncoding.getValue())) {
					vStream = new GZIPInputStream(vEntity.getContent());
				} else {
					// Ansonsten so wie es kommt...
					vStream = vEntity.getContent();
				}
			} catch (IllegalStateException e1) {
				e1.printStackTrace();
				// vResult is still null here, so both error paths return null.
				return vResult;
			} catch (IOException e1) {
				e1.printStackTrace();
				return null;
			}

			// Bytes are decoded with the platform default charset.
			BufferedReader vReader = new BufferedReader(new InputStreamReader(vStream));
			StringBuilder vSb = new StringBuilder();

			String vLine;
			try {
				while ((vLine = vReader.readLine()) != null) {
					// Every line gets "\n", so CRLF becomes LF and the result always ends in a
					// newline. For example, "a\r\nb" becomes "a\nb\n".
					vSb.append(vLine + "\n");
				}
			} catch (IOException e) {
				e.printStackTrace();
				try {
					vStream.close();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
				return null;
			}
			vResult = vSb.toString();
			try {
				vStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return vResult;
	}

	/**
	 * Wartet auf eine Serverantwort und gibt sie als Byte[] zurück.
	 * Der Inhalt wird als GZIP-komprimiert erwartet.
	 * 
	 * Nutzt einen begrenzten Puffer, um die eventuelle Grösse vom Content besser im Speicher steuern zu können.
	 * 
	 * @param pResponse Serverantwort die gelesen werden soll
	 * @return Den Inhalt der Antwort als Byte[]
	 */
	public static byte[] getContentBytes(HttpResponse pResponse) {
		HttpEntity vEntity = pResponse.getEntity();
		byte[] vBuffer = new byte[1024];
		ByteArrayOutputStream vByteArrayStream = new ByteArrayOutputStream();	
		if (vEntity != null) {
			BufferedInputStream bisForContent = null;
			try {
				// Eingang für den Stream der Antwort öffnen
				bisForContent = new BufferedInputStream(vEntity.getContent());
				// The body is always treated as gzip, independent of Content-Encoding. A plain
				// body fails here.
				GZIPInputStream vGZipStream = new GZIPInputStream(bisForContent);
				// Ganzen Inhalt auslesen und zurückgeben!
				int vLength;
				while((vLength = vGZipStream.read(vBuffer)) != -1){
					vByteArrayStream.write(vBuffer, 0 , vLength);
				}
				vGZipStream.close();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} finally {
				if (bisForContent != null) {
					try {
						bisForContent.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		// Null when the body breaks off or is not gzip. No entity gives an empty array.
		return vByteArrayStream.toByteArray();
	}

	/**
	 * Wartet auf eine Serverantwort und gibt sie als JSONArray zurück
	 * 
	 * @param pResponse Serverantwort die geparsed werden soll
	 * @return Den Inhalt der Antwort als JSONArray
	 */
	@SuppressWarnings("null")
	public static JSONArray getJSONArray(HttpResponse pResponse) {
		HttpEntity entity = pResponse.getEntity();
		if (entity != null) {
			JSONArray vArray = null;
			try {
				String vString = WebserviceHandler.getContentString(pResponse);
				if(vString != null){
					// The check is on the first character only, so leading whitespace or an empty
					// body yields null.
					if(vString.startsWith("[")){
						// Aus dem String ein JSONArray parsen
						vArray = new JSONArray(vString);
					}else if(vString.startsWith("{")){
						// Aus dem String ein JSONObject parsen, welches in ein JSONArray eingesetzt wird
						vArray = new JSONArray();
						// A single object is wrapped so callers always get an array. For example,
						// {"a":1} becomes [{"a":1}].
						vArray.put(new JSONObject(vString));
					}
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
				return null;
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}

			return vArray;
		}

		return null;
	}

	/**
	 * Ruft die angeforderte URL ab und gibt den Header "Location" eventueller Redirects (HTTP 3xx) zurück
	 *  
	 * @param pURL URL die abgerufen werden soll
	 * @return ["Location" Header des Redirects] oder {@code null}
	 * @throws IOException 
	 */
	public static String getRedirectURL(String pURL) throws IOException {
		String vURL = null;
  
		HttpURLConnection vConnection = null;
		URL vUrl = new URL(pURL);
		vConnection = (HttpURLConnection) vUrl.openConnection();
		// Redirects must not be followed, otherwise the 3xx code and its Location header would
		// never be seen.
		vConnection.setInstanceFollowRedirects(false);
		vConnection.connect();
		int vResponseCode = vConnection.getResponseCode();
		// Covers 300 to 308. Any other code returns null.
		if (vResponseCode >= 300 && vResponseCode <= 308) {
			vURL = vConnection.getHeaderField("Location");
			// Query Anteil anhängen, wenn nötig
			if (vUrl.getQuery() != null) { 
				if (vURL != null) { 								
					// The original query is appended to Location. For example, request "?a=1" with
					// Location "/y" gives "/y?a=1".
					vURL = vURL + (vURL.contains("?") ? "&" : "?") + vUrl.getQuery();				
				};			
			};
		}
		vConnection.disconnect();
		return vURL;
	}

	/**
	 * Fragt einen Server nach Informationen in Form von JSON Daten
	 * 
	 * @param pURL URL zum WebService welche die Informationen bereitstellt
	 * @return JSON Daten
	 * @throws ClientProtocolException Fehler beim Abfragen des Servers
	 * @throws IOException Fehler beim verarbeiten der Server-Antwort
	 */
	public abstract JsonRESTHandler.RESTResponse getJson(String pURL) throws ClientProtocolException, IOException;

	/**
	 * Sendet JSON Daten an einen Web Serivce und erhält die JSON Antwort
	 * 
	 * @param pURL URL zum Web Service
	 * @param pJsonData Die JSON Daten welche an den Server übertragen werden sollen
	 * @return Antwort des Web Service (in Json Form)
	 * @throws ClientProtocolException Fehler bei der Kommunikation mit dem Server
	 * @throws IOException Fehler beim Verarbeiten der Serveranrfage
	 * @throws JSONException FEhler beim Lesen des JSON Datenworts
	 */
	public abstract JsonParser sendJsonRequest(String pURL, JSONObject pJsonData) throws ClientProtocolException, IOException, JSONException;

	/**
	 * Sendet JSON Daten an einen Web Serivce und erhält die JSON Antwort
	 * 
	 * @param pURL URL zum Web Service
	 * @param pJsonArray Die JSON Daten welche an den Server übertragen werden sollen
	 * @return Antwort des Web Service (in Json Form)
	 * @throws ClientProtocolException Fehler bei der Kommunikation mit dem Server
	 * @throws IOException Fehler beim Verarbeiten der Serveranrfage
	 * @throws JSONException FEhler beim Lesen des JSON Datenworts
	 */
	@SuppressWarnings("RedundantThrows")
	public JSONArray sendJsonRequest(String pURL, JSONArray pJsonArray) throws ClientProtocolException, IOException, JSONException{
		// The default returns null. Subclasses override it to send array data.
		return null;
	};
	/**
	 * Sendet ein Bild an einen Web Serivce und erhält die JSON Antwort
	 * 
	 * @param pURL URL zum Web Service
	 * @param pImageBuffer Bilddaten die an den Server übertragen werden sollen
	 * @return Bestimmt ob der Upload erfolgreich war (true) oder nicht (false)
	 * @throws ClientProtocolException Fehler bei der Kommunikation mit dem Server
	 * @throws IOException Fehler beim Verarbeiten der Serveranrfage
	 * @throws JSONException FEhler beim Lesen des JSON Datenworts
	 */
	public abstract boolean sendImage(String pURL, byte[] pImageBuffer) throws ClientProtocolException, IOException, JSONException;

	/**
	 * Holt ein Bild von einem Web Serivce
	 * 
	 * @param pURL          URL zum Web Service als @String
	 * @param pEncodeParams zusätzliche Parameter der Anfrage
	 * @return Bilddaten, null wenn das anfragen der Bilder fehlschlug
	 * @throws ClientProtocolException Fehler bei der Kommunikation mit dem Server
	 * @throws IOException             Fehler beim Verarbeiten der Serveranrfage
	 * @throws JSONException           FEhler beim Lesen des JSON Datenworts
	 */
	public abstract byte[] getImage(String pURL, HashMap<String, String> pEncodeParams) throws ClientProtocolException, IOException, JSONException;


}
