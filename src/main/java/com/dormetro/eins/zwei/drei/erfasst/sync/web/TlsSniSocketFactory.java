package com.dormetro.eins.zwei.drei.erfasst.sync.web;

import android.net.SSLCertificateSocketFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * HTTPS für den Apache HttpClient. Sendet den Hostnamen als SNI, damit Server mit mehreren
 * Zertifikaten auf einer Adresse das passende liefern, and checks the certificate chain and the
 * host name before the socket is handed out.
 */
public class TlsSniSocketFactory implements LayeredSocketFactory {
	private final SSLCertificateSocketFactory mSslFactory = (SSLCertificateSocketFactory) SSLCertificateSocketFactory.getDefault(0);
	private final HostnameVerifier mHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

	/**
	 * Ein noch nicht verbundener TLS-Socket; connectSocket connects it.
	 */
	@Override
	public Socket createSocket() throws IOException {
		return mSslFactory.createSocket();
	}

	@Override
	public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException {
		SSLSocket ssl = (SSLSocket) (sock != null ? sock : createSocket());
		if (localAddress != null || localPort > 0) {
			ssl.bind(new InetSocketAddress(localAddress, Math.max(localPort, 0)));
		}
		ssl.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
		ssl.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
		return handshake(ssl, host);
	}

	@Override
	public boolean isSecure(Socket sock) {
		return sock instanceof SSLSocket;
	}

	/**
	 * TLS über eine bestehende Verbindung (z.B. einen Proxy-Tunnel).
	 */
	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		SSLSocket ssl = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(socket, host, port, autoClose);
		return handshake(ssl, host);
	}

	private SSLSocket handshake(SSLSocket ssl, String host) throws IOException {
		// SNI has to be set before the handshake.
		mSslFactory.setHostname(ssl, host);
		ssl.startHandshake();
		if (!mHostnameVerifier.verify(host, ssl.getSession())) {
			ssl.close();
			throw new SSLPeerUnverifiedException("Zertifikat passt nicht zum Host " + host);
		}
		return ssl;
	}
}
