/*
 * Declares a connection that can be opened, written to through an output stream, and closed.
 */
package com.e1c.mobile;

import java.io.IOException;
import java.io.OutputStream;

public interface IConnection {

	public boolean connect() throws IOException;

	public OutputStream getOutputStream() throws IOException;

	public void disconnect() throws IOException;
}
