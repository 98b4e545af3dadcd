/*
 * Sends HTTP requests and reads their responses for the web-service layer. execute attaches the
 * cookies saved from earlier responses. It then replaces the previous HTTP client with a new one
 * that has fixed timeouts and does not follow redirects, and saves any new Set-Cookie headers. The
 * getContent and getJsonParser methods then turn a response body into a string, bytes or a
 * streaming JSON parser. A response must be read before the next execute, because that call shuts
 * down the client the response came from.
 */
package com.dormetro.eins.zwei.drei.erfasst.sync.web;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Verwaltet Cookies und einen HTTP Client (legt es im Hintergrund an).
 * 
 */
public class HttpRequestHandler {
	/**
	 * Set-Cookie headers of the most recent response that had any; they are replaced as a whole,
	 * never merged.
	 */
	private Header[] Cookies = null;
	private HttpClient httpClient = null;

	public HttpPost newHttpPost(String url, String contentType) {
		HttpPost request = new HttpPost(url);
		if (contentType != null)
			request.addHeader("Content-Type", contentType);
		return request;
	}

	public HttpGet newHttpGet(String url) {
		return new HttpGet(url);
	}

	private HttpParams getTimeoutParams(int connectionTimeout, int socketTimeout) {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
		HttpConnectionParams.setSoTimeout(params, socketTimeout);
		return params;
	}

	public HttpResponse execute(HttpUriRequest request, boolean followRedirects) throws ClientProtocolException, IOException {
		// Setze gespeicherte Cookies (z.B. die Authentifizierungs-Cookies):
		if (Cookies != null && Cookies.length > 0) {
			for (Header cookie : Cookies) {
				// Each stored Set-Cookie value is sent back unchanged as its own Cookie header.
				request.addHeader("Cookie", cookie.getValue());
			}
		}

		// Sende Request:
		if (httpClient != null)
			httpClient.getConnectionManager().shutdown();
		// Shutting down the previous client closes its connections, which is why earlier responses
		// must be consumed first. The new client waits up to 30,000 ms to connect and 90,000 ms
		// between received data.
		httpClient = new DefaultHttpClient(getTimeoutParams(30000, 90000));
		httpClient.getConnectionManager().closeExpiredConnections();
		// Redirects are always turned off here, whatever followRedirects says, so a 301 or 302
		// reaches the caller as the response itself.
		httpClient.getParams().setParameter("http.protocol.handle-redirects", Boolean.valueOf(false));
		HttpResponse response = httpClient.execute(request);

		// Speichere Cookies:
		Header[] cookie = response.getHeaders("Set-Cookie");
		// A response without Set-Cookie keeps the old cookies, so a session cookie survives later
		// requests that do not renew it.
		if (cookie != null && cookie.length > 0) {
			Cookies = cookie;
		}

		return response;
	}

	public String getContentString(HttpResponse response) {
		HttpEntity entity = response.getEntity();
		String result = null;

		if (entity == null)
			return result;

		InputStream inputStream;
		try {
			inputStream = entity.getContent();
		} catch (IllegalStateException e2) {
			e2.printStackTrace();
			return result;
		} catch (IOException e2) {
			e2.printStackTrace();
			return null;
		}

		// Decodes with the platform default charset.
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		StringBuilder stringBuilder = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				// Every line, including the last, gets a trailing newline, so non-empty text
				// always ends in "\n"; JSONHandler's trailing-suffix check depends on this.
				stringBuilder.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
			try {
				inputStream.close();
			} catch (IOException e3) {
				e3.printStackTrace();
			}
			return null;
		}
		result = stringBuilder.toString();

		try {
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Without a Content-Length header, reads to the end of the stream. Otherwise reads at most that many bytes in chunks of up to 8192. A
	 * stream that ends early or fails yields null.
	 */
	public byte[] getContentBytes(HttpResponse response) {
		HttpEntity entity = response.getEntity();
		Header[] lengthHeaders = response.getHeaders("content-length");
		// With no header, Integer.MAX_VALUE lets the loop run until the stream ends.
		int contentLength = lengthHeaders.length > 0 ? Integer.valueOf(lengthHeaders[0].getValue()) : Integer.MAX_VALUE;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		InputStream inputStream = null;
		int chunk = 0, point = 0;

		// A response without an entity yields an empty array, not null.
		if (entity == null)
			return output.toByteArray();

		try {
			inputStream = entity.getContent();
			// The read size is capped by the bytes still expected. For example, a length of 10000
			// reads up to 8192 and then up to 1808. The loop also stops when read returns -1 or 0,
			// and the bytes read so far are returned.
			while (point < contentLength && (chunk = inputStream.read(buffer, 0, Math.min(buffer.length, contentLength - point))) > 0) {
				output.write(buffer, 0, chunk);
				point += chunk;
			}

			inputStream.close();
		} catch (IllegalStateException e2) {
			e2.printStackTrace();
			// Returns whatever was read before the entity refused to give its content.
			return output.toByteArray();
		} catch (IOException e2) {
			e2.printStackTrace();
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (IOException e3) {
				e3.printStackTrace();
			}
			return null;
		}

		return output.toByteArray();
	}

	public JsonParser getJsonParser(HttpResponse response) {
		JsonParser parser = null;

		HttpEntity resEntity = response.getEntity();
		if (resEntity != null) {
			// The parser reads directly from the open connection, so it must be consumed before
			// the next execute shuts that connection down. Without an entity, or on any error,
			// null is returned.
			try {
				// Gepufferter Stream direkt auf den Inhalt der Verbindung
				BufferedInputStream inputStream = new BufferedInputStream(resEntity.getContent());

				JsonFactory factory = new JsonFactory();
				parser = factory.createJsonParser(inputStream);

			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return parser;
	}

	/**
	 * Plain GET through execute, so the stored cookies are sent and redirects are not followed;
	 * the body is read with getContentBytes.
	 */
	public byte[] getImage(String imageUri) throws ClientProtocolException, IOException {
		HttpUriRequest req = newHttpGet(imageUri);
		HttpResponse response = execute(req, false);
		if (response != null)
			return getContentBytes(response);

		return null;
	}

}
