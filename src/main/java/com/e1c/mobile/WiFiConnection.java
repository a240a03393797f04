/*
 * Connects to a printer over a TCP socket at the given host and port. connect opens a fresh socket
 * with a 10-second timeout and reports failure as false. The stream getters then expose that
 * socket's streams, and disconnect shuts it down and closes it.
 */
package com.e1c.mobile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class WiFiConnection implements PrinterConnection.IConnection 
{
	
	private String 	_address	= null;
	private int 	_port 		= 0;
	
	private Socket 	_socket 	= null;
	
	public WiFiConnection(String address, int port) 
	{
		_address = address;
		_port = port;
	}

	@Override
	public boolean connect() 
	{
		SocketAddress sockaddr = new InetSocketAddress(_address, _port);

		_socket = new Socket();

		try {
			// The timeout is in milliseconds; a host that does not answer within 10 seconds gives
			// false.
			_socket.connect(sockaddr, 10000);			
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public void disconnect() throws PrintToolsException 
	{
		try 
		{
			if (_socket != null)
			{	
				// Both directions are shut down before close so the peer sees the end of the
				// stream; the socket is closed even when a shutdown fails.
				try {
					_socket.shutdownInput();
					_socket.shutdownOutput();
				} finally {
					_socket.close();
					_socket = null;
				}
			}
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			// Any I/O failure while closing becomes a PrintToolsException; _socket has already
			// been cleared by then.
			throw new PrintToolsException("Closing connection error", 6);
		}
	}

	@Override
	public OutputStream getOutputStream() throws PrintToolsException 
	{
		// Requires a successful connect first; after disconnect _socket is null.
		try {
			return _socket.getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
			throw new PrintToolsException("Error during getting OutputStream", 3);
		}
	}

	@Override
	public InputStream getInputStream() throws PrintToolsException 
	{
		try {
			return _socket.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			throw new PrintToolsException("Error during getting InputStream", 3);
		}
	}

}
