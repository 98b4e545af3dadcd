/*
 * Web-service client that sends JSON and image requests through a shared HttpRequestHandler, so
 * cookies set by earlier responses go out with later calls. Because that handler never follows
 * redirects, each method turns a 301 or 302 status into an HttpResponseException. One
 * sendJsonRequest returns a streaming parser; the other reads the whole body, strips a trailing
 * {"d":null} and parses a JSONObject. Images are fetched as bytes with extra query parameters, or
 * uploaded with an MD5 header. getJson is not supported.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.web;

import com.fasterxml.jackson.core.JsonParser;

import de.DORMETRO.erfasstterminal.util.Base64;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONHandler extends WebserviceHandler {
	private HttpRequestHandler mHttpHandler = null;

	/**
	 * The given handler holds the cookie state, so every instance built with the same handler
	 * shares one session.
	 */
	public JSONHandler(HttpRequestHandler httpRequestHandler) {
		super();
		mHttpHandler = httpRequestHandler;
	}

	@Override
	protected void finalize() throws Throwable {
		mHttpHandler = null;
		super.finalize();
	}

	@Override
	public JsonParser sendJsonRequest(String uri, JSONObject requestObject) throws ClientProtocolException, IOException, JSONException {
		HttpPost request = mHttpHandler.newHttpPost(uri, JSON_UTF8);

		// StringEntity ermöglicht im Vergleich zu ByteArrayEntity Unicode-Zeichen zu verwenden.
		if (requestObject != null)
			request.setEntity(new StringEntity(requestObject.toString(), "utf8"));

		HttpResponse response = mHttpHandler.execute(request, false);

		// Check moved status
		if (response != null && response.getStatusLine() != null) {
			// 301 (moved permanently) and 302 (moved temporarily) are the only statuses checked;
			// any other status, including errors, goes on to the parser.
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_MOVED_PERMANENTLY || statusCode == HttpStatus.SC_MOVED_TEMPORARILY)
				throw new HttpResponseException(statusCode, "Webservice moved!");
		}

		return mHttpHandler.getJsonParser(response);
	}

	/**
	 * Unlike the overload above, this one reads the whole body into a string before parsing. A
	 * null response or null body gives a null result, and text that is not a JSON object throws
	 * JSONException.
	 */
	public JSONObject sendJsonRequest(String uri, JSONObject requestObject, boolean isStrictModel) throws ClientProtocolException, IOException, JSONException {
		HttpPost request = mHttpHandler.newHttpPost(uri, JSON_UTF8);
		if (requestObject != null)
			request.setEntity(new StringEntity(requestObject.toString(), "utf8"));

		HttpResponse response = mHttpHandler.execute(request, false);

		// Check moved status
		if (response != null && response.getStatusLine() != null) {
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_MOVED_PERMANENTLY || statusCode == HttpStatus.SC_MOVED_TEMPORARILY)
				throw new HttpResponseException(statusCode, "Webservice moved!");
		}

		// Example of the suffix removal below: the body read with getContentString is
		// {"a":1}{"d":null} plus "\n", 18 chars in all. The substring from 7 to 17 equals
		// {"d":null}, so data becomes the first 7 chars, {"a":1}. The "- 1" skips the newline that
		// getContentString appends.
		String data = null;
		JSONObject result = null;
		if (response != null)
			data = mHttpHandler.getContentString(response);

		/*
		 * Entfernt ein vom WCF-Webservice angehängtes {"d":null} am Ende der Antwort.
		 */
		if (data != null && data.length() > 10 && data.substring(data.length() - 1 - 10, data.length() - 1).equalsIgnoreCase("{\"d\":null}"))
			data = data.substring(0, data.length() - 1 - 10);

		if (data != null) {
			result = new JSONObject(data);
		}
		return result;
	}

	@Override
	public byte[] getImage(String uri, HashMap<String, String> getParams) throws ClientProtocolException, IOException, JSONException {
		// Each entry is appended as &key=value with both parts URL-encoded, so uri must already
		// contain a query part. Entries come in HashMap order, which is unspecified.
		if (getParams != null) {
			Set<Map.Entry<String, String>> parameters = getParams.entrySet();
			for (Map.Entry<String, String> entrySet : parameters) {
				uri += "&" + URLEncoder.encode(entrySet.getKey(), "UTF-8") + "=" + URLEncoder.encode(entrySet.getValue(), "UTF-8");
			}
		}
		HttpGet req = mHttpHandler.newHttpGet(uri);

		HttpResponse response = mHttpHandler.execute(req, false);

		// Check moved status
		if (response != null && response.getStatusLine() != null) {
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_MOVED_PERMANENTLY || statusCode == HttpStatus.SC_MOVED_TEMPORARILY)
				throw new HttpResponseException(statusCode, "Webservice moved!");
		}

		return mHttpHandler.getContentBytes(response);
	}

	@Override
	public JsonRESTHandler.RESTResponse getJson(String uri) throws ClientProtocolException, IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean sendImage(String uri, byte[] content) throws ClientProtocolException, IOException, JSONException {
		// The request is built before the null check, but a null content returns false without
		// sending anything.
		HttpPost request = mHttpHandler.newHttpPost(uri, IMAGE_JPG);

		if (content == null)
			return false;

		try {
			// The Content-MD5 header carries the Base64 text of the 16-byte MD5 digest of the
			// body. If MD5 is unavailable, the upload goes out without this header.
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.reset();
			byte[] MD5Hash = md.digest(content);
			request.addHeader("Content-MD5", Base64.encodeBytes(MD5Hash));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		request.setEntity(new ByteArrayEntity(content));

		HttpResponse response = mHttpHandler.execute(request, false);

		// Check moved status
		if (response != null && response.getStatusLine() != null) {
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_MOVED_PERMANENTLY || statusCode == HttpStatus.SC_MOVED_TEMPORARILY)
				throw new HttpResponseException(statusCode, "Webservice moved!");
		}

		int statusCode = response.getStatusLine().getStatusCode();

		// Only 200 (OK) and 201 (Created) count as a successful upload; every other status returns
		// false.
		if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_CREATED) {
			return true;
		}
		return false;
	}
}
