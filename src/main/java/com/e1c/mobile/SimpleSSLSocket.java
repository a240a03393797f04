/*
 * Gives callers blocking TLS byte I/O to a host and port while each network step runs on another
 * thread. Connect runs the handshake in an AsyncTask and waits for it. ReadBytes and SendBytes
 * hand a buffer to a worker thread through the shared message object and wait on its monitor until
 * the worker stores the byte count or -1 and notifies. Disconnect closes the streams and socket on
 * its own thread without waiting, and isReadable and isWritable report whether the streams are
 * non-null.
 */
package com.e1c.mobile;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SimpleSSLSocket {
	private String mHost;
	private int mPort;
	private Message message = new Message();

	/**
	 * Returns true only when the handshake and host name check passed and both streams were set;
	 * any failure, including interruption while waiting, gives false.
	 */
	public boolean Connect(String host, int port) {
		boolean result = false;
		mHost = host;
		mPort = port;
		try {
			ConnectThread connectThread = new ConnectThread();
			connectThread.execute();
			connectThread.get();
			if (mOstream != null && mIstream != null) {
				result = true;
			}
		} catch (Exception e) {
		}
		return result;
	}

	public void Disconnect() {
		new DisconnectThread().start();
	}

	/**
	 * Returns the count read, -1 at end of stream, on error or on interruption, and -1 when no
	 * stream is open; the caller holds the monitor while starting the worker, so the worker cannot
	 * notify before wait releases it.
	 */
	public int ReadBytes(byte[] byteData, int size) {
		int result = -1;
		if (isReadable()) {
			synchronized (message) {
				message.size = size;
				message.byteData = byteData;
				new ReadThread().start();
				try {
					message.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					message.size = -1;
				}
				result = message.size;
			}
		}
		return result;
	}

	/**
	 * Returns size when the write succeeds and -1 otherwise; the buffer is copied before the
	 * worker uses it.
	 */
	public int SendBytes(byte[] byteData, int size) {
		int result = -1;
		if (isWritable()) {
			synchronized (message) {
				message.size = size;
				message.byteData = byteData.clone();
				new WriteThread().start();
				try {
					message.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					message.size = -1;
				}
				result = message.size;
			}
		}
		return result;
	}

	public boolean isReadable() {
		return mIstream != null;
	}

	public boolean isWritable() {
		return mOstream != null;
	}

	private SSLSocket mSSLsocket = null;
	private OutputStream mOstream = null;
	private InputStream mIstream = null;

	/**
	 * Carries the requested size in and the resulting byte count out between a caller and its
	 * worker thread.
	 */
	private class Message {
		public int size;
		public byte[] byteData;
	}

	/**
	 * Wraps the platform's default X509 trust manager, opens a plain socket and layers TLS over
	 * it; on failure the plain socket is closed and the streams stay null, which Connect treats as
	 * failure.
	 */
	private class ConnectThread extends AsyncTask<Void, Void, Void> {
		protected Void doInBackground(Void... params) {
			Socket sock = null;
			try {
				TrustManagerFactory tmf = TrustManagerFactory
						.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				KeyStore ts = null;
				tmf.init(ts);
				TrustManager tms[] = tmf.getTrustManagers();
				for (int i = 0; i < tms.length; ++i) {
					if (tms[i] instanceof X509TrustManager) {
						tms[i] = new SimpleX509TrustManager(
								(X509TrustManager) tms[i]);
						break;
					}
				}
				SSLContext ctx = SSLContext.getInstance("SSL");
				ctx.init(null, tms, null);
				sock = new Socket(mHost, mPort);
				mSSLsocket = (SSLSocket) ctx.getSocketFactory().createSocket(
						sock, mHost, mPort, false);
				mSSLsocket.startHandshake();
				// The socket checks only the chain, so the host name is checked as HttpsURLConnection does
				if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(mHost, mSSLsocket.getSession()))
					throw new SSLPeerUnverifiedException(mHost);
				mOstream = mSSLsocket.getOutputStream();
				mIstream = mSSLsocket.getInputStream();
			} catch (Exception e) {
				e.printStackTrace();
				if (sock != null) {
					try {
						sock.close();
					} catch (IOException e1) {
					}
				}
			}
			return null;
		}
	}

	private class DisconnectThread extends Thread {
		@Override
		public void run() {
			super.run();
			if (mOstream != null) {
				try {
					mOstream.close();
				} catch (IOException e) {
				}
				mOstream = null;
			}
			if (mIstream != null) {
				try {
					mIstream.close();
				} catch (IOException e) {
				}
				mIstream = null;
			}
			if (mSSLsocket != null) {
				try {
					mSSLsocket.close();
				} catch (IOException e) {
				}
				mSSLsocket = null;
			}
		}
	}

	private class ReadThread extends Thread {
		@Override
		public void run() {
			super.run();
			synchronized (message) {
				// Size is set to -1 before reading, so an exception leaves -1 as the result.
				int n = message.size;
				message.size = -1;
				try {
					// mIstream is null when Disconnect ran after the isReadable check
					message.size = mIstream.read(message.byteData, 0, n);
				} catch (IOException | NullPointerException e) {
				}
				message.notify();
			}
		}
	}

	private class WriteThread extends Thread {
		@Override
		public void run() {
			super.run();
			synchronized (message) {
				try {
					mOstream.write(message.byteData, 0, message.size);
				} catch (IOException | NullPointerException e) {
					message.size = -1;
				}
				message.notify();
			}
		}
	}
}
