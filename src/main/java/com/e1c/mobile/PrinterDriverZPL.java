/*
 * Drives a ZPL label printer over given streams. Each page image is encoded to GRF bytes by native
 * code, downloaded as a hex graphic and recorded with its height. newPage then prints all recorded
 * images stacked on one label as long as their summed height, and deletes them. startPrinting must
 * come first, since it stores the streams and creates the image list. startPrinting and
 * endPrinting each send a host status query, whose reply a ReadBytesThread hands back through
 * answerBytes and waitObject.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class PrinterDriverZPL implements PrintToolsImpl.IPrinterDriver {
	
		
	private static final String START_FORMAT = "^XA";
	private static final String MEDIA_TRACKING = "^MN%s";
	private static final String LABEL_LENGTH = "^LL%d";
	private static final String LABEL_HOME = "^LH%d,%d";
	private static final int TOP_INDENT = 100;
	private static final String CONFIGURATION_UPDATE = "^JU%s";
	private static final String FIELD_ORIGIN = "^FO%d,%d";
	private static final String RECALL_GRAPHICS = "^XG%s%s,%d,%d";
	private static final String FIELD_SEPARATOR = "^FS";
	private static final String END_FORMAT = "^XZ";
	private static final String PRINT_ORIENTATION = "^PO%s";

	private static final String DOWNLOAD_GRAPHICS = "~DG%s%s,%d,%d,%s\n";
	private static final String HOST_STATUS = "~HS";
	private static final String OBJECT_DELETE = "^ID%s:%s";
	private static final String FIELD_DATA = "^FD%s";
	private static final int HOST_STATUS_MESSAGE_SIZE = 80;
	private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
	private static final int RIBBON_OUT_FLAG = 1;
	private static final int PAPER_OUT_FLAG = 1;
	/**
	 * Holds the name and pixel height of each image downloaded since the last page; it is null
	 * until startPrinting creates it.
	 */
	private ArrayList<Pair<String, Integer>> grfImagesInfoArray;
	
    private OutputStream printerOutputStream = null;
    private InputStream printerInputStream = null;
    /**
     * Set by the reader thread only once a full status reply arrives, and reset to null before
     * each check so an earlier reply is never reused.
     */
    private byte[] answerBytes = null;
    /**
     * One per driver, so a reader wakes only the status check of its own driver.
     */
    private Object waitObject = new Object();
    
	@Override
	public void startPrinting(int paperSize, OutputStream outputStream, InputStream inputStream) throws PrintToolsException {
		this.printerOutputStream = outputStream;
		this.printerInputStream = inputStream;
		if (printerOutputStream == null){
    		throw new PrintToolsException("Output Stream is null", 4);
    	}
		grfImagesInfoArray = new ArrayList<>();
		checkPrinterStatus();
	}
	
	
	@Override
	public void endPrinting() throws PrintToolsException {

		if (printerOutputStream == null){
    		throw new PrintToolsException("Output Stream is null", 4);
    	}
		// Prints whatever images are still pending, so a job with no explicit last newPage still
		// outputs them; after a last newPage nothing is pending and no empty label is sent.
		if (grfImagesInfoArray.size() > 0)
			newPage();
		// The list is already clear, so this normally returns at once.
		eraseImagesDataAndNames();
		checkPrinterStatus();
		try {
			printerOutputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
			throw new PrintToolsException("Error during writing bytes", 4);
		}
		
	}

	@Override
	@SuppressLint("DefaultLocale")
	public void sendImageToPrinter(Bitmap image) throws PrintToolsException {
		
		if (printerOutputStream == null){
    		throw new PrintToolsException("Output Stream is null", 4);
    	}

		int height = image.getHeight();
		int width = image.getWidth();

		int[] pixels = new int[height*width];
		
		image.getPixels(pixels, 0, width, 0, 0, width, height);
		
		byte[] rawBitmapData = encodeBitmapToGRF(pixels, height, width);
		int grfImageSize = rawBitmapData.length;
		// Assumes every row has the same byte count: 2400 bytes over 200 rows gives 12.
		int bytesInRow = grfImageSize / height;
		
		String byteAsString = bytesToHex(rawBitmapData);
		// Names are numbered from the list size, so the second image of a page is IMAGE2.GRF.
		// Because startPrinting and each page clear the list, numbering restarts at IMAGE1.
		String imageName = "IMAGE" + String.valueOf(grfImagesInfoArray.size() + 1) + ".GRF";
		grfImagesInfoArray.add(new Pair<String, Integer> (imageName, height));
		writeBytes(String.format(DOWNLOAD_GRAPHICS,"R" , imageName, grfImageSize, bytesInRow, byteAsString));
	}
	
	@Override
	public void newPage() throws PrintToolsException {
		// For images of heights 200 and 150 the label length becomes 350, and the second loop
		// places them at y offsets 0 and 200. With no images the length is 0 and an empty format
		// is still sent.
		int totalIndention = 0;
		
		for (Pair<String, Integer> elem : grfImagesInfoArray){
			totalIndention += elem.second;
		}
		setPrintingSettings(totalIndention);
		totalIndention = 0;
		
		writeBytes(START_FORMAT);
		writeBytes(String.format(PRINT_ORIENTATION, "I"));
		for (Pair<String, Integer> elem : grfImagesInfoArray){
			writeBytes(String.format(FIELD_ORIGIN, 0, totalIndention));
			writeBytes(String.format(RECALL_GRAPHICS,"R" , elem.first, 1, 1));
			writeBytes(FIELD_SEPARATOR);
			totalIndention += elem.second;
		}
		writeBytes(END_FORMAT);
		eraseImagesDataAndNames();
	}
	

	private void checkPrinterStatus() throws PrintToolsException {
		writeBytes(HOST_STATUS);
		answerBytes = null;
		ReadBytesThread rbThread = new ReadBytesThread(HOST_STATUS_MESSAGE_SIZE, 1000);
		// The reply is collected on another thread; this one blocks until the reader notifies,
		// which it does on data, timeout and error, or for twice the reader's time for the first
		// byte when a reply stops short.
		synchronized(waitObject) {
			// Started under the lock so the reader cannot notify before we wait
			rbThread.start();
			try {
				// The wait is 20 000 ms, against the reader's 1000 polls of 10 ms for a first
				// byte.
				waitObject.wait(2 * 10 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		String answerString;
		
		try {
			answerString = new String(answerBytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new PrintToolsException("Error during reading bytes", 4);	
		} catch (NullPointerException e) {
			e.printStackTrace();
			throw new PrintToolsException("Error during reading bytes", 4);	
		}
		
		// Reads the characters at indexes 5 and 45 of the reply as digits; a 1 at either one
		// raises error code 5.
		if (Character.getNumericValue(answerString.charAt(5)) == RIBBON_OUT_FLAG || Character.getNumericValue(answerString.charAt(45)) == PAPER_OUT_FLAG){
			throw new PrintToolsException("Out of paper", 5);	
		}
	}
	
	private void setPrintingSettings(int labelLength) throws PrintToolsException {
		
		// Sent as its own format before each page, setting the label length to labelLength and the
		// label home to 0,0.
		writeBytes(START_FORMAT);
		writeBytes(String.format(MEDIA_TRACKING, "N"));
		writeBytes(String.format(LABEL_LENGTH, labelLength));
		writeBytes(String.format(LABEL_HOME, 0, 0));
		writeBytes(String.format(CONFIGURATION_UPDATE, "S"));
		writeBytes(END_FORMAT);
	}
	
    private void writeBytes(String s) throws PrintToolsException{
    	try {
			printerOutputStream.write(s.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
			throw new PrintToolsException("Error during writing bytes", 4);	
		}
    }
    
    private String bytesToHex(byte[] bytes) {
    	char[] hexChars = new char[bytes.length*2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking turns a signed byte into 0 to 255. For 0xA7, v is 167: its high nibble 10
            // gives 'A' and its low nibble 7 gives '7'.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
    
    private void eraseImagesDataAndNames() throws PrintToolsException {
    	
    	// With nothing downloaded there is nothing to delete, so no empty format is sent.
    	if (grfImagesInfoArray.size() == 0) return;
    
    	writeBytes(START_FORMAT);
    	for (Pair<String, Integer> elem : grfImagesInfoArray){
			writeBytes(String.format(OBJECT_DELETE, "R", ("R" + elem.first)));
			writeBytes(FIELD_SEPARATOR);
		}
    	writeBytes(END_FORMAT);
    	grfImagesInfoArray.clear();
    }
	private native static byte[] encodeBitmapToGRF(int[] bitmap, int height, int width);

	/**
	 * An inner class, so it reaches the driver's input stream, answerBytes and waitObject; each
	 * status check starts a new one.
	 */
	public class ReadBytesThread extends Thread{
		private int readMessageSize;
		private int timeToWaitBytes;
		
		public ReadBytesThread(int messageSize, int waitTime){
			readMessageSize = messageSize;
			timeToWaitBytes = waitTime;
		}
        public void run() {

        	byte[] incomingMessage = new byte[readMessageSize];
			int incomingIndex = 0;

			try{
				int attempts = 0;
				// Polls every 10 ms, so a waitTime of 1000 gives up after about 10 seconds with no
				// data.
				while (printerInputStream.available() == 0 && attempts < timeToWaitBytes) {
					attempts++;
					Thread.sleep(10);
				}
	        	// With no data in time, it wakes the waiting check without setting answerBytes.
	        	if (printerInputStream.available() == 0)
	        	{
					synchronized (waitObject) {
						waitObject.notify();
					}
					return;
	        	}
	        	// Reads one byte at a time until exactly readMessageSize bytes arrive; an early stream
	        	// end leaves no answer.
	        	while (true) {
        			byte[] incomingChar = new byte[1];
					if (printerInputStream.read(incomingChar, 0, 1) < 0)
						break;
					incomingMessage[incomingIndex++] = incomingChar[0];
					
					if (incomingIndex == readMessageSize){
						answerBytes = incomingMessage.clone();
						break;
					}
				}
	         } catch (Exception e) {
	        	 e.printStackTrace();
	        	 // Any read or sleep failure also wakes the waiter, leaving answerBytes null.
	        	 synchronized (waitObject) {
					waitObject.notify();
				}
	        	 return;
	        }

			 // Reached after a full reply or an early stream end; either way the waiting check
			 // resumes.
			 synchronized (waitObject) {
				 waitObject.notify();
			 }
        }
	}
}
