package com.e1c.mobile;

import android.graphics.Bitmap;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static facade: every method returns an int error code, 0 on success, or a boolean, rather than
 * throwing PrintToolsException.
 */
public class PrintToolsImpl {

	private static final int PRINTER_DRIVER_PCL3 = 0;
	private static final int PRINTER_DRIVER_ZPL = 1;
	private static int paperSize = 0;
	private static IPrinterDriver printerDriver = null;
	
	/**
	 * printerDriver is null until connectToPrinter succeeds with a known driver type; calling this
	 * first throws NullPointerException, which is not caught.
	 */
	public static int sendImageToPrinter(Bitmap image) {
		try{
			printerDriver.sendImageToPrinter(image);
		}
		catch (PrintToolsException e){
			return e.getErrorCode();
		}
		return 0;
	}
	
	public static int newPage()
	{
		try{
			printerDriver.newPage();
		}
		catch (PrintToolsException e){
			return e.getErrorCode();
		}
		return 0;
	}
	
	public static int startPrinting(){
		try{
			// Streams come from the current connection and are null when none exists; both drivers
			// then throw with code 4.
			printerDriver.startPrinting(paperSize, PrinterConnection.getOutputStream(), PrinterConnection.getInputStream());
		}
		catch (PrintToolsException e){
			return e.getErrorCode();
		}
		return 0;
	}
	
	/**
	 * The printer is disconnected only if the driver finished without throwing.
	 */
	public static int endPrinting() {
		try{
			printerDriver.endPrinting();
			PrinterConnection.disconnectFromPrinter();
		}
		catch (PrintToolsException e){
			return e.getErrorCode();
		}
	
		return 0;
	}		
		
	/**
	 * paperSize is the PaperSizeEnum code, kept for the later startPrinting call; the driver is
	 * replaced even if the connection then fails.
	 */
	public static boolean connectToPrinter(String name, String address, int port, int connectionType, int paperSize, int driverType) {
		PrintToolsImpl.paperSize = paperSize;
		if (driverType == PRINTER_DRIVER_PCL3){
			printerDriver = new PrinterDriverPCL3();
		}
		else if (driverType == PRINTER_DRIVER_ZPL){
			printerDriver = new PrinterDriverZPL();
		}
		else return false;
		return PrinterConnection.connectToPrinter(name, address, port, connectionType);
	}
	
	public static int disconnectLastConnection() {
		try{
			PrinterConnection.disconnectFromPrinter();
		}
		catch (PrintToolsException e){
			return e.getErrorCode();
		}
		return 0;
	}
	
	public static int startSearchingPrinters(long nativeCallback){
		try {
			PrinterConnection.startSearchingPrinters(nativeCallback);
		} catch (PrintToolsException e) {
			return e.getErrorCode();
		} 
		return 0;
	}
	
	public interface IPrinterDriver{
		
		
	    /**
	     * Execute all necessary operations to start printing on the printer.
	     *
	     * @throws PrintToolsException the error occurred while working with printer.
	     *
	     */
		public void startPrinting(int paperSize, OutputStream outputStream, InputStream inputStream) throws PrintToolsException;

	    /**
	     * Execute all necessary operations to end printing on the printer.
	     *
	     * @throws PrintToolsException the error occurred while working with printer.
	     */
		public void endPrinting() throws PrintToolsException;
		
	    /**
	     * Sends page image to printer.
	     * 
	     * @param image image to print.
	     *
	     * @throws PrintToolsException the error occurred while working with printer.
	     */

		public void sendImageToPrinter(Bitmap image) throws PrintToolsException;
		
	    /**
	     * Sends page separator to printer.
	     *
	     * @throws PrintToolsException the error occurred while working with printer.
	     */

		public void newPage() throws PrintToolsException;
	}
}
