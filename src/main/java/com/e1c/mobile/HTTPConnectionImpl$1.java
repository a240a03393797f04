package com.e1c.mobile;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class HTTPConnectionImpl$1 implements HostnameVerifier {

	final HTTPConnectionImpl outer;

	HTTPConnectionImpl$1(HTTPConnectionImpl outer) {
		
		this.outer = outer;
	}


	@Override
	public boolean verify(String s, SSLSession sslSession) {
		
		// Checks the host name with the default verifier of HttpsURLConnection.
		return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
	}
}
