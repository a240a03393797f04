/*
 * Serves a one-connection printer on loopback and runs the engine's PrintToolsImpl against it with
 * the PCL3 and ZPL drivers, checking the bytes each driver writes and the codes it returns.
 * Printer is a thread started by its own constructor that records each received byte and answers
 * each status query; connect comes after construction, and finish joins the thread, which ends
 * when the connection closes. print runs startPrinting, sendImageToPrinter and endPrinting in that
 * order, stopping at the first nonzero code. The last test calls the drivers directly on in-memory
 * streams to reach failures a live socket does not readily give.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Printing over Wi-Fi: the engine prints an image with each driver to a printer the test serves on loopback. */
@RunWith(RobolectricTestRunner.class)
public class WiFiPrintTest {
	/**
	 * WIFI is the connection type and PCL3, ZPL the driver codes passed to connectToPrinter; W and
	 * K are opaque white and black ARGB.
	 */
	static final int WIFI = 1, PCL3 = 0, ZPL = 1;
	static final int W = 0xFFFFFFFF, K = 0xFF000000;

	/** The test's printer: keeps what it receives and answers each host status query "~HS" with 80 bytes. */
	static class Printer extends Thread {
		/**
		 * Port 0 picks a free port and backlog 1 fits the single connection accepted in run.
		 */
		final ServerSocket mServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();
		final byte[] mStatus;

		Printer(char aPaperOut) throws IOException {
			// Eighty status bytes of '0' with aPaperOut at index 45; '1' there makes startPrinting
			// return 5.
			mStatus = ("0".repeat(45) + aPaperOut + "0".repeat(34)).getBytes();
			start();
		}

		@Override
		public void run() {
			// Both sockets close when the engine's stream ends (read gives -1) or fails, which
			// ends the thread and lets finish return.
			try (ServerSocket server = mServer; Socket socket = server.accept()) {
				InputStream in = socket.getInputStream();
				for (int b; (b = in.read()) != -1; ) {
					mReceived.write(b);
					// Testing the whole received text after each byte answers a query as soon as
					// its last character arrives, while the engine waits for the reply.
					if (received().endsWith("~HS"))
						socket.getOutputStream().write(mStatus);
				}
			} catch (IOException e) {
			}
		}

		String received() {
			// ISO-8859-1 maps each byte to the char of the same value, so binary image data
			// survives as text and charAt gives the byte back.
			return new String(mReceived.toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1);
		}

		/** Connects the engine's print tools to this printer with the given driver. */
		void connect(int aDriver) {
			assertTrue(PrintToolsImpl.connectToPrinter("printer", "127.0.0.1", mServer.getLocalPort(), WIFI,
					PaperSizeEnum.A4.getPaperSizeCode(), aDriver));
		}

		String finish() throws InterruptedException {
			// Waits at most 10 seconds, so the received bytes are complete only once the engine
			// has closed or disconnected.
			join(10000);
			return received();
		}
	}

	static int print(int[] aPixels, int aWidth) {
		// 0 is success; any other code from a step is returned as is and the later steps are
		// skipped.
		int code = PrintToolsImpl.startPrinting();
		if (code == 0)
			code = PrintToolsImpl.sendImageToPrinter(Bitmap.createBitmap(aPixels, aWidth, aPixels.length / aWidth, Bitmap.Config.ARGB_8888));
		return code == 0 ? PrintToolsImpl.endPrinting() : code;
	}

	@Test
	public void pcl3SendsEachRowAsThreePackBitsPlanes() throws Exception {
		Engine.start();
		Printer printer = new Printer('0');
		printer.connect(PCL3);
		// Two 20-pixel rows: the first is 16 white, then red, green, blue and black at 16..19; the
		// second is all black.
		int[] pixels = new int[40];
		Arrays.fill(pixels, 0, 16, W);
		Arrays.fill(pixels, 20, 40, K);
		pixels[16] = 0xFFFF0000;
		pixels[17] = 0xFF00FF00;
		pixels[18] = 0xFF0000FF;
		pixels[19] = K;

		assertEquals(0, print(pixels, 20));

		// Each plane is "ESC*b<n>V" (planes 1, 2) or "ESC*b<n>W" (plane 3, ending the row) and n bytes of PackBits.
		String sent = printer.finish();
		List<String> planes = new ArrayList<>();
		Matcher m = Pattern.compile("\u001b\\*b(\\d+)([VW])").matcher(sent);
		// Each header's n says how many data bytes follow, so the next search starts past them and
		// image bytes are never read as a header.
		for (int at = 0; m.find(at); at = m.end() + Integer.parseInt(m.group(1)))
			planes.add(m.group(2) + unpack(sent.substring(m.end(), m.end() + Integer.parseInt(m.group(1)))));
		// A set bit is a full red, green or blue component, most significant pixel first, padded
		// to whole bytes: white gives ff ff, and pixels 16, 17 and 18 set 80, 40 and 20 in their
		// own planes; black rows are all zero.
		assertEquals(Arrays.asList("Vffff80", "Vffff40", "Wffff20", "V000000", "V000000", "W000000"), planes);
	}

	/** Decodes TIFF PackBits to hex. */
	static String unpack(String aData) {
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < aData.length(); ) {
			// The char is cast back to a signed byte: 0..127 copies the next n + 1 bytes
			// literally, -1..-127 repeats the next byte 1 - n times, and -128 is skipped.
			int n = (byte) aData.charAt(i++);
			if (n >= 0)
				for (int k = 0; k <= n; k++)
					hex.append(String.format("%02x", (int) aData.charAt(i++)));
			else if (n != -128)
				for (int k = 0, b = aData.charAt(i++); k <= -n; k++)
					hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	@Test
	public void zplUploadsTheImageAsGrfHexAfterAskingThePrinterStatus() throws Exception {
		Engine.start();
		Printer printer = new Printer('0');
		printer.connect(ZPL);
		// Row 1: black, grey just below half, grey at half, white..., black; row 2 all black.
		int[] pixels = {K, 0xFF7F7F7F, 0xFF808080, W, W, W, W, W, W, K, K, K, K, K, K, K, K, K, K, K};

		assertEquals(0, print(pixels, 10));

		String sent = printer.finish();
		// The status query goes out before any image.
		assertTrue(sent, sent.startsWith("~HS"));
		assertTrue(sent, sent.contains("~DGRIMAGE1.GRF,4,2,C040FFC0\n"));
		assertTrue(sent, sent.contains("^FO0,0^XGRIMAGE1.GRF,1,1^FS^XZ"));
	}

	@Test
	public void zplPrinterOutOfPaperGivesCode5AndPrintingAfterDisconnectCode4() throws Exception {
		Engine.start();
		Printer printer = new Printer('1');
		printer.connect(ZPL);

		// The '1' at index 45 of the reply makes startPrinting return 5 before anything is
		// printed.
		assertEquals(5, PrintToolsImpl.startPrinting());

		assertEquals(0, PrintToolsImpl.disconnectLastConnection());
		// Disconnecting closes the socket and ends the thread, which has received only the one
		// query.
		assertEquals("~HS", printer.finish());
		assertEquals(4, PrintToolsImpl.startPrinting()); // no connection is left
	}

	@Test
	public void statusReplyCutShortOrFailedLastFlushGivesCode4() throws Exception {
		Engine.start();
		try { // the printer's stream ends after 10 of the 80 status bytes
			// The ZPL driver reads 80 status bytes; a stream that ends after 10 throws
			// PrintToolsException with code 4.
			new PrinterDriverZPL().startPrinting(0, new ByteArrayOutputStream(), new ByteArrayInputStream("0".repeat(10).getBytes()));
			fail();
		} catch (PrintToolsException e) {
			assertEquals(4, e.getErrorCode());
		}
		PrinterDriverPCL3 driver = new PrinterDriverPCL3();
		// The PCL3 driver gets null for input, and this output fails only on flush, so
		// startPrinting succeeds and the last flush in endPrinting becomes code 4.
		driver.startPrinting(PaperSizeEnum.A4.getPaperSizeCode(), new ByteArrayOutputStream() {
			@Override
			public void flush() throws IOException {
				throw new IOException("the printer is gone");
			}
		}, null);
		try {
			driver.endPrinting();
			fail();
		} catch (PrintToolsException e) {
			assertEquals(4, e.getErrorCode());
		}
	}
}
