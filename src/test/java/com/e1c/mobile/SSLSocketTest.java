/*
 * Runs SimpleSSLSocket against a one-connection TLS echo server, started on a loopback port before
 * each test with its key and certificate loaded from the PKCS12 store. Trust is set through the
 * standard javax.net.ssl trust store system properties. trustServer points them at the same store,
 * and stopServer clears them and closes the server socket after each test. The tests cover a full
 * exchange and disconnect, connects that fail, and reads and writes on a socket whose streams are
 * not there.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** SimpleSSLSocket against a TLS echo server on loopback with a self-signed certificate. */
@RunWith(RobolectricTestRunner.class)
public class SSLSocketTest {
	/** PKCS12 key store with one EC key for CN=localhost, subject alternative name localhost, password "testpass", made with keytool. */
	private static final String STORE = "src/test/resources/tls.p12";
	/**
	 * Bound to port 0, so the system picks a free port, which the tests read back with
	 * getLocalPort.
	 */
	private ServerSocket mServer;
	/**
	 * Serves one client and ends only when that client closes or an IOException stops it.
	 */
	private Thread mEcho;

	@Before
	public void startServer() throws Exception {
		Engine.start();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(STORE)) {
			keys.load(in, "testpass".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "testpass".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		// Only key managers are given; the null trust managers and random leave the defaults,
		// since the server does not check clients.
		context.init(kmf.getKeyManagers(), null, null);
		mServer = context.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// Echoes the first bytes it reads, then waits for the client to close
		mEcho = new Thread(() -> {
			try (Socket client = mServer.accept()) {
				byte[] buffer = new byte[64];
				int n = client.getInputStream().read(buffer);
				client.getOutputStream().write(buffer, 0, n);
				// Reads until end of stream, so the thread stays alive until the client closes its
				// side.
				while (client.getInputStream().read() >= 0) {}
			} catch (IOException e) {
			}
		});
		mEcho.start();
	}

	@After
	public void stopServer() throws Exception {
		// Closing the server also makes a still-blocked accept throw, and the echo thread swallows
		// that exception.
		mServer.close();
		// Clearing the properties keeps trust from carrying into the next test.
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
	}

	private static void trustServer() {
		System.setProperty("javax.net.ssl.trustStore", STORE);
		System.setProperty("javax.net.ssl.trustStorePassword", "testpass");
	}

	@Test
	public void sendsReadsBackAndDisconnects() throws Exception {
		trustServer();
		SimpleSSLSocket socket = new SimpleSSLSocket();
		assertTrue(socket.Connect("localhost", mServer.getLocalPort()));
		// SendBytes and ReadBytes give the byte count: four bytes are sent and four are echoed
		// back into a 16-byte buffer.
		assertEquals(4, socket.SendBytes("ping".getBytes(), 4));
		byte[] reply = new byte[16];
		assertEquals(4, socket.ReadBytes(reply, reply.length));
		assertEquals("ping", new String(reply, 0, 4));

		socket.Disconnect();
		// The join waits at most five seconds. The echo thread ends only on end of stream, so its
		// being dead shows the close reached the server.
		mEcho.join(5000);
		assertFalse("server saw the connection closed", mEcho.isAlive());
		// Waits for the socket to report neither readable nor writable; only then must both calls
		// give -1.
		Engine.idleUntil(() -> !socket.isReadable() && !socket.isWritable());
		assertEquals(-1, socket.ReadBytes(reply, reply.length));
		assertEquals(-1, socket.SendBytes(reply, 1));
	}

	@Test
	public void untrustedServerOrClosedPortGivesFalse() throws Exception {
		SimpleSSLSocket socket = new SimpleSSLSocket();
		// Without trustServer the self-signed certificate is not trusted, so Connect fails.
		assertFalse(socket.Connect("localhost", mServer.getLocalPort()));
		assertFalse(socket.isReadable());

		trustServer();
		int port;
		// The port is bound and released again, so nothing listens there when Connect tries it.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = closed.getLocalPort();
		}
		assertFalse(new SimpleSSLSocket().Connect("localhost", port));
	}

	@Test
	public void trustedChainForAnotherHostNameGivesFalse() throws Exception {
		// The same trust that lets the first test connect is set here, so the failure comes from
		// the host name.
		trustServer();
		SimpleSSLSocket socket = new SimpleSSLSocket();
		assertFalse(socket.Connect("127.0.0.1", mServer.getLocalPort())); // the chain names localhost only
		assertFalse(socket.isReadable());
	}

	@Test
	public void readOrWriteStartedAsDisconnectClearsTheStreamsGivesMinusOne() throws Exception {
		// The isReadable and isWritable checks passed just before Disconnect cleared the streams
		SimpleSSLSocket socket = new SimpleSSLSocket() {
			@Override
			public boolean isReadable() {
				return true;
			}

			@Override
			public boolean isWritable() {
				return true;
			}
		};
		// The results leave the thread through an array; join makes the thread's writes visible
		// here.
		int[] results = new int[2];
		Thread engine = new Thread(() -> {
			results[0] = socket.ReadBytes(new byte[4], 4);
			results[1] = socket.SendBytes(new byte[4], 4);
		});
		engine.start();
		engine.join(5000);
		// Fails if ReadBytes or SendBytes blocks on a socket with no streams.
		assertFalse("the engine's thread still waits", engine.isAlive());
		assertArrayEquals(new int[] {-1, -1}, results);
	}
}
