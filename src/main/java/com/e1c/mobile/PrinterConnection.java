package com.e1c.mobile;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds one static current connection shared by all callers.
 */
public class PrinterConnection {


	private static IConnection actualConnection = null;
	private static final int CONNECTION_BLUETOOTH = 0;
	private static final int CONNECTION_WIFI = 1;
	
	/**
	 * Kept static so other classes can read the callback handle.
	 */
	public static long nativeCallback = 0;
	
	public static void startSearchingPrinters(long nativeCallback) throws PrintToolsException{
		PrinterConnection.nativeCallback = nativeCallback;
		// A zero handle only clears the stored callback and starts no search.
		if (nativeCallback != 0){
			BluetoothConnection.startSearchingPrinters();
		}
		
	}
	
	
	public static boolean connectToPrinter(String name, String address, int port, int connectionType){
		
		IConnection newConnection = null;
		if(connectionType == CONNECTION_BLUETOOTH) {
			newConnection = new BluetoothConnection(name, address);
		}
		else if(connectionType == CONNECTION_WIFI) {
			newConnection = new WiFiConnection(address, port);
		} 

		// An unknown connection type fails without touching the current connection.
		if (newConnection == null) return false;
		if (actualConnection != null){
			// An equal connection is reused as is, so no reconnect happens; this depends on the
			// connection classes' equals.
			if (actualConnection.equals(newConnection)) return true;
			try {
				// A failed disconnect is only logged so the new connection is still tried.
				actualConnection.disconnect();
			} catch (PrintToolsException e) {
				e.printStackTrace();
			}
		}
		
		// If connecting fails the old connection has already been disconnected, yet it stays the
		// current one.
		if (newConnection.connect()){
			actualConnection = newConnection;
			return true;
		}
		return false;
	}
	
	/**
	 * Disconnects and clears the current connection, so later stream getters give null.
	 */
	public static void disconnectFromPrinter() throws PrintToolsException{
		if (actualConnection != null){
			actualConnection.disconnect();
			actualConnection = null;
		}
	}
	
	
	public static OutputStream getOutputStream() throws PrintToolsException{
		if (actualConnection == null) return null;
		return actualConnection.getOutputStream();
	}
	
	public static InputStream getInputStream() throws PrintToolsException{
		if (actualConnection == null) return null;
		return actualConnection.getInputStream();
	}
	
	public interface IConnection{
	    
	    /** This method is responsible for connection with the printer.
	     *
	     * @return the boolean value if printer is exists and can be connected
	     */
		public boolean connect();
	
	    /** This method is responsible for disconnection with the printer.
	     *
	     * @throws PrintToolsException the error occurred while working with printer.
	     */
		public void disconnect() throws PrintToolsException;

	    /** This method is responsible for getting output stream of the printer
	     *
	     * @return instance of OutputStream
	     * @throws PrintToolsException the error occurred while working with printer.
	     */
		public OutputStream getOutputStream() throws PrintToolsException;
	
	    /** This method is responsible for getting input stream of the printer
	     *
	     * @return instance of InputStream
	     * @throws PrintToolsException the error occurred while working with printer.
	     */
		public InputStream getInputStream() throws PrintToolsException;
	}
}
