/*
 * Passes every certificate check and the issuer list to the wrapped trust manager and logs each
 * server check to standard output; a rejection from the wrapped manager still propagates as
 * CertificateException.
 */
package com.e1c.mobile;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class SimpleX509TrustManager implements X509TrustManager {
	private X509TrustManager mSystemTrustManager;

	public SimpleX509TrustManager(X509TrustManager systemTrustManager) {
		mSystemTrustManager = systemTrustManager;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		mSystemTrustManager.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		System.out.println(this + ".checkServerTrusted( " + authType + " )");
		mSystemTrustManager.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return mSystemTrustManager.getAcceptedIssuers();
	}
}
