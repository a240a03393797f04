/*
 * Starts an HTTP server on a free loopback port whose /upload handler records the request method,
 * a space and the body. It writes "body" through HTTPConnectionImpl and expects "POST body" to
 * arrive. A second connection aims at a port nothing listens on, and its connect must throw
 * ConnectException.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

/** The engine's HTTP connection delivers its body to a server; a refused connection is reported. */
@RunWith(RobolectricTestRunner.class)
public class HttpConnectionTest {
	@Before
	public void startProgram() {
		Engine.start(); // the engine calls this from the running program
	}

	@Test
	public void bodyReachesTheServerAndRefusalIsReported() throws Exception {
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		// Port 0 lets the system choose a free port, which getAddress reads back for the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/upload", exchange -> {
			received.write(exchange.getRequestMethod().getBytes());
			received.write(' ');
			exchange.getRequestBody().transferTo(received);
			// A length of -1 sends the 200 status with no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			IConnection connection = new HTTPConnectionImpl("http://127.0.0.1:" + server.getAddress().getPort() + "/upload");
			assertTrue(connection.connect());
			connection.getOutputStream().write("body".getBytes());
			// The comparison follows disconnect, so the body must have reached the server by the
			// time disconnect returns.
			connection.disconnect();
			assertEquals("POST body", received.toString());
		} finally {
			// Stopping the server in finally frees its port even when an assertion above fails.
			server.stop(0);
		}

		int port;
		// A socket bound to port 0 and closed at once leaves a port with no listener, so the
		// connection below is refused.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = closed.getLocalPort();
		}
		IConnection refused = new HTTPConnectionImpl("http://127.0.0.1:" + port + "/");
		assertThrows(ConnectException.class, refused::connect);
	}
}
