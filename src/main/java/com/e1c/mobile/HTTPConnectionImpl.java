package com.e1c.mobile;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Sends a body to one URL over HTTP or HTTPS: connect, write the body to the output stream, then
 * disconnect.
 */
public class HTTPConnectionImpl implements IConnection {

	private URL mUrl;
	private HttpURLConnection mConnection;

	/**
	 * A malformed URL fails here with MalformedURLException, which is an IOException.
	 */
	public HTTPConnectionImpl(String url) throws IOException {
		mUrl = new URL(url);
	}

	@Override
	public boolean connect() throws IOException {
		mConnection = (HttpURLConnection) mUrl.openConnection();
		if (mConnection instanceof HttpsURLConnection)
			((HttpsURLConnection) mConnection).setHostnameVerifier(new HostnameVerifier() {
				@Override
				public boolean verify(String s, SSLSession sslSession) {
					// Checks the host name with the default verifier of HttpsURLConnection.
					return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
				}
			});
		// Needed before getOutputStream is allowed; it also turns a GET into a POST.
		mConnection.setDoOutput(true);
		mConnection.connect();
		return true;
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		// Valid only after connect.
		return mConnection.getOutputStream();
	}

	/**
	 * Sends what was written and waits for the server's answer before closing.
	 */
	@Override
	public void disconnect() throws IOException {
		// With no streaming mode set, the body is buffered. Closing the stream ends it, and
		// getResponseCode sends it and blocks until the status arrives.
		mConnection.getOutputStream().close();
		mConnection.getResponseCode();
		mConnection.disconnect();
	}
}
