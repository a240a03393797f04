/*
 * Checks the print path from PrintToolsImpl's static calls down to a Bluetooth RFCOMM socket, and
 * the printer search's hand-off between the engine's thread and the main thread. The first test
 * prints a 2x2 image once straight through PrinterDriverPCL3 into memory to get the expected
 * bytes, then prints it twice through PrintToolsImpl and compares what the socket received each
 * time. The second test runs the search on its own thread, answers the enable-Bluetooth request
 * from the main thread, and checks that discovery broadcasts arrive as NativeOnDeviceFound and
 * NativeOnSearchFinished log lines.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Printing over Bluetooth reaches the device's serial-port socket; the search reports the printers found. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class BluetoothPrintTest {
	/**
	 * Named codes for connectToPrinter's connection-kind and driver arguments, so the call reads
	 * as Bluetooth with a PCL3 driver.
	 */
	static final int BLUETOOTH = 0, PCL3 = 0;

	@Test
	public void printingWritesTheDriversBytesToTheDevicesSocket() throws Exception {
		Engine.start();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		// Red, black, white and blue pixels give the driver distinct colour values to encode.
		Bitmap image = Bitmap.createBitmap(new int[] {0xFFFF0000, 0xFF000000, 0xFFFFFFFF, 0xFF0000FF}, 2, 2, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		PrinterDriverPCL3 driver = new PrinterDriverPCL3();
		// Reference output: the same driver, paper size and image written to memory, which each
		// pass's socket bytes must match exactly.
		driver.startPrinting(PaperSizeEnum.A4.getPaperSizeCode(), expected, null);
		driver.sendImageToPrinter(image);
		driver.endPrinting();

		BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
		for (int i = 0; i < 2; i++) { // a second print to the same printer connects anew
			// ShadowBluetoothDevice keeps its socket in a static field; nulling it makes the next
			// connect create a fresh socket with an empty sink, so each pass reads only its own
			// bytes.
			ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null); // the printer's new socket
			assertTrue(PrintToolsImpl.connectToPrinter("printer", "00:11:22:33:44:55", 0, BLUETOOTH, PaperSizeEnum.A4.getPaperSizeCode(), PCL3));
			assertEquals(0, PrintToolsImpl.startPrinting());
			assertEquals(0, PrintToolsImpl.sendImageToPrinter(image));
			assertEquals(0, PrintToolsImpl.endPrinting());

			// With the static socket set by connect, this call hands back that same socket
			// whatever UUID is given, so its sink holds what PrintToolsImpl wrote.
			InputStream sink = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
			// Reads everything written so far in one go; a missing or extra byte fails the array
			// comparison.
			byte[] received = new byte[sink.available()];
			sink.read(received);
			assertArrayEquals(expected.toByteArray(), received);
		}
	}

	@Test
	public void searchAsksToSwitchBluetoothOnThenReportsDevicesFound() throws Exception {
		App app = Engine.start();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(false);
		// startSearchingPrinters blocks until the enable request is answered, so it runs on its
		// own thread, and the FutureTask carries its return code back.
		FutureTask<Integer> search = new FutureTask<>(() -> PrintToolsImpl.startSearchingPrinters(9));
		Thread engine = new Thread(search); // the engine's thread waits for the answer
		engine.start();
		// Waits until the search thread is parked and the request activity is started; answering
		// before then could race the wait.
		Engine.idleUntil(() -> engine.getState() == Thread.State.WAITING && shadowOf(app).peekNextStartedActivityForResult() != null);
		IntentForResult request = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
		assertEquals(App.REQUEST_ENABLE_BT, request.requestCode);
		// The adapter is switched on before the result arrives, as the system does when the user
		// agrees.
		shadowOf(adapter).setEnabled(true);
		shadowOf(app).receiveResult(request.intent, Activity.RESULT_OK, null);
		// 0 is the search's success code; the five-second limit keeps a missed wake-up from
		// hanging the test.
		assertEquals(0, (int) search.get(5, TimeUnit.SECONDS));
		assertTrue(adapter.isDiscovering());

		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
		shadowOf(device).setName("Printer");
		// Drops earlier log lines so only the discovery callbacks are compared.
		Engine.clear();
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(Looper.getMainLooper()).idle();
		// 9 is the search id passed to startSearchingPrinters, echoed in each callback along with
		// the device's name and address.
		assertEquals(Arrays.asList("NativeOnDeviceFound(9, Printer, 00:11:22:33:44:66)", "NativeOnSearchFinished(9)"), Engine.calls());

		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		// With no adapter the search fails at once with 1 and never reaches the enable request.
		assertEquals(1, PrintToolsImpl.startSearchingPrinters(9)); // no adapter
	}
}
