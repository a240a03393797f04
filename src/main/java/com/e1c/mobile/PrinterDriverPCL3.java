package com.e1c.mobile;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PrinterDriverPCL3 implements PrintToolsImpl.IPrinterDriver {
	
	public static final String RESET_PRINTER = "\u001BE";
	
	public static final String PAPER_SIZE = "\u001B&l%dA";
	
	public static final int IMAGE_ENCODING_TIFF4 = 2;	
	
	private static final int PAPER_SIZE_CUSTOM = 101;
	private static final int PAPER_SIZE_A4 = 26;
	private static final int PAPER_SIZE_LEGAL = 3;
	private static final int PAPER_SIZE_B5 = 45;
	private static final int PAPER_SIZE_LETTER = 2;
	private static final int PAPER_SIZE_EXECUTIVE = 1;

	
	private static final int PAPER_SIZE_A5 = 25;

	
	private static final int PAPER_SIZE_ENV_10 = 81;
	private static final int PAPER_SIZE_ENV_DL = 90;
	
	private static final int PAPER_SIZE_ENV_C6 = 92;
	
	private static final int PAPER_SIZE_JAPANESE_POSTCARD = 71;
	private static final int PAPER_SIZE_A6 = 73;
	private static final int PAPER_SIZE_DBL_JAPANESE_POSTCARD_ROTATED = 72;
	
	private static final int DPI = 300;
	
	public static final String NEW_PAGE = "\u000c";
	
	public static final String TOP_MARGIN = "\u001B&l%dE";
	
	public static final String RESOLUTION = "\u001b*t%dR";
	
	public static final String TRANSFER_DATA_BY_ROW = "\u001b*b%dW";
	
	public static final String TRANSFER_DATA_BY_PLANE = "\u001b*b%dV";
	
	public static final String Y_OFFSET = "\u001B*b%dY";

	public static final String SIMPLE_COLOR = "\u001b*r%dU";
	public static final int SIMPLE_COLOR_RGB_PALETTE = 3; 
	
	public static final String RASTER_GRAPHICS_PRESENTATION = "\u001b*r0F";
	
	public static final String START_RASTER_MODE = "\u001b*r1A";
	
	public static final String IMAGE_FORMAT_ENCODING = "\u001b*b%dM";
	
	public static final String END_RASTER_MODE = "\u001b*rC";
	
	public static final String MOVE_HORIZONTAL = "\u001b*p%dX";
	
	public static final String START_JOB = "\u001b%-12345X";
	public static final String END_JOB = "\u001b%-12345X";
	
	public static final String LEFT_SIDE_MARGIN = "\u001b&a%dL";
	public static final String CLEAR_HORIZONTAL_MARGIN = "\u001b9";
	
	public static final String PERFORATION_SKIP_MODE = "\u001b&l%dL";
	
	
    private OutputStream printerOutputStream = null;
    private InputStream printerInputStream = null;
    
	public static int getPCL3PaperSizeCode(PaperSizeEnum paperSize){
		
		int pcl3Size;
		if (paperSize == PaperSizeEnum.A4 || paperSize == PaperSizeEnum.AUTO) pcl3Size = PAPER_SIZE_A4;
		
		else if (paperSize == PaperSizeEnum.CUSTOM) pcl3Size = PAPER_SIZE_CUSTOM;
		
		else if (paperSize == PaperSizeEnum.LETTER) pcl3Size = PAPER_SIZE_LETTER;
		
		else if (paperSize == PaperSizeEnum.LEGAL) pcl3Size = PAPER_SIZE_LEGAL;
		
		else if (paperSize == PaperSizeEnum.EXECUTIVE) pcl3Size = PAPER_SIZE_EXECUTIVE;
		
		else if (paperSize == PaperSizeEnum.A5) pcl3Size = PAPER_SIZE_A5;
		
		else if (paperSize == PaperSizeEnum.B5) pcl3Size = PAPER_SIZE_B5;
		
		else if (paperSize == PaperSizeEnum.ENV_10) pcl3Size = PAPER_SIZE_ENV_10;
		
		else if (paperSize == PaperSizeEnum.ENV_DL) pcl3Size = PAPER_SIZE_ENV_DL;
		
		else if (paperSize == PaperSizeEnum.ENV_C6) pcl3Size = PAPER_SIZE_ENV_C6;
		
		else if (paperSize == PaperSizeEnum.JAPANESE_POSTCARD) pcl3Size = PAPER_SIZE_JAPANESE_POSTCARD;
		
		else if (paperSize == PaperSizeEnum.A6) pcl3Size = PAPER_SIZE_A6;
		
		else if (paperSize == PaperSizeEnum.DBL_JAPANESE_POSTCARD_ROTATED) pcl3Size = PAPER_SIZE_DBL_JAPANESE_POSTCARD_ROTATED;
		else pcl3Size = PAPER_SIZE_A4;
		
		return pcl3Size;
	}
	
	@Override
	public void startPrinting(int paperSize, OutputStream outputStream, InputStream inputStream) throws PrintToolsException {

		PaperSizeEnum psize = PaperSizeEnum.AUTO;
		for (PaperSizeEnum size : PaperSizeEnum.values()) {
			if (size.getPaperSizeCode() == paperSize) psize = size;
		}
		this.printerOutputStream = outputStream;
		if (printerOutputStream == null){
    		throw new PrintToolsException("Output Stream is null", 4);
    	}
		
		//Send print job settings to printer
		//Start job and reset printer
		writeBytes(START_JOB);
		writeBytes(RESET_PRINTER);
		
		//Set paper size
		writeBytes(String.format(PAPER_SIZE, getPCL3PaperSizeCode(psize)));
	
		//Set top margin zero position
		writeBytes(String.format(TOP_MARGIN, 0));
		
		//Disable perforation skip mode
		writeBytes(String.format(PERFORATION_SKIP_MODE, 0));
		
		
		//Set resolution
		writeBytes(String.format(RESOLUTION, DPI));
		
		//Set simple color
		writeBytes(String.format(SIMPLE_COLOR, SIMPLE_COLOR_RGB_PALETTE));
		
		//Set graphics presentation
		writeBytes(RASTER_GRAPHICS_PRESENTATION);
		
		//Start Raster mode in ref point
		writeBytes(START_RASTER_MODE);
		
		//Set TIFF image encoding
		writeBytes(String.format(IMAGE_FORMAT_ENCODING, IMAGE_ENCODING_TIFF4));
	}

	@Override
	public void endPrinting() throws PrintToolsException {
		

		if (printerOutputStream == null){
    		throw new PrintToolsException("Output Stream is null", 4);
    	}
		
		//Send job end commands
		writeBytes(END_RASTER_MODE);
		
		writeBytes(END_JOB);
		
		writeBytes(RESET_PRINTER);
		try {
			printerOutputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
			throw new PrintToolsException("Error during writing bytes", 4);
		}
		
	}

	@Override
	public void sendImageToPrinter(Bitmap image) throws PrintToolsException {
		if (printerOutputStream == null){
    		throw new PrintToolsException("Output Stream is null", 4);
    	}
		byte[][] rowdata;

		int height = image.getHeight();
		int width = image.getWidth();

		int[] pixels = new int[height*width];
		
		image.getPixels(pixels, 0, width, 0, 0, width, height);
		
		rowdata = coloredTIFFEncoding(pixels, height, width);
		
		// Rows come in groups of three color planes; the last plane of each group ends the row
		int plane = 1;
		for (int rowIndex = 0; rowIndex < rowdata.length; rowIndex++) {
			if (plane != 3){
				writeBytes(String.format(TRANSFER_DATA_BY_PLANE, rowdata[rowIndex].length));
			}
			else {
				writeBytes(String.format(TRANSFER_DATA_BY_ROW, rowdata[rowIndex].length));	
			}
			
			plane++;
			if (plane > 3) {
				plane = 1;
			}
			
			try {
				printerOutputStream.write(rowdata[rowIndex]);
			} catch (IOException e) {
				e.printStackTrace();
				throw new PrintToolsException("Error during writing bytes", 4);
			}
		}
	}
	
	@Override
	public void newPage() throws PrintToolsException {
		if (printerOutputStream == null){
    		throw new PrintToolsException("Output Stream is null", 4);
    	}
		writeBytes(NEW_PAGE);
	}
	
    private void writeBytes(String s) throws PrintToolsException{
    	try {
			printerOutputStream.write(s.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
			throw new PrintToolsException("Error during writing bytes", 4);	
		}
    }
	
	private native static byte[][] coloredTIFFEncoding(int[] bitmap, int height, int width);
}
