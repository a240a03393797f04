package com.e1c.mobile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * A printer reached over a Bluetooth serial port, and the search for such printers.
 */
public class BluetoothConnection implements PrinterConnection.IConnection 
{
	// The serial port profile, which Bluetooth printers offer.
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * Set once here; equals compares connections by it alone.
	 */
	private String 	_address	= null;

	/**
	 * Null until connect creates it and again after disconnect; equals reads a null socket as a
	 * closed connection. The stream getters need connect to have run first.
	 */
	private BluetoothSocket _socket = null;

	/**
	 * Set while a search runs; it reports the devices found and the end of the search to the
	 * engine.
	 */
	private static BroadcastReceiver sSearchReceiver = null;

	static native void NativeOnDeviceFound(long aCallback, String aName, String aAddress);
	static native void NativeOnSearchFinished(long aCallback);

	/**
	 * The address alone names the device; the name is not needed to connect.
	 */
	public BluetoothConnection(String name, String address) 
	{
		_address = address;
	}

	@Override
	public boolean connect() 
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null)
			return false;

		try {
			BluetoothDevice device = adapter.getRemoteDevice(_address);
			_socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			// A running search slows the connection down.
			adapter.cancelDiscovery();
			// Blocks until the printer answers; a failure comes as IOException and gives false.
			_socket.connect();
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
				_socket.close();
				// A second disconnect then does nothing, and equals stops matching this
				// connection.
				_socket = null;
			}
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			throw new PrintToolsException("Closing connection error", 6);
		}
	}

	@Override
	public OutputStream getOutputStream() throws PrintToolsException 
	{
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

	/**
	 * An open connection equals a new one to its address, so PrinterConnection keeps it; once
	 * disconnected it is opened anew.
	 */
	@Override
	public boolean equals(Object o) 
	{
		// Without a socket the connection equals nothing, not even itself.
		if (!(o instanceof BluetoothConnection) || _socket == null)
			return false;
		return _address.equals(((BluetoothConnection)o)._address);
	}

	/**
	 * With Bluetooth off the user is asked to switch it on and the search goes on in
	 * onBluetoothEnabled; this waits for the answer, so it must not run on the UI thread.
	 */
	static void startSearchingPrinters() throws PrintToolsException 
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null)
			throw new PrintToolsException("Bluetooth is not supported", 1);

		if (adapter.isEnabled())
			startDiscovery(adapter);
		else
			App.startIntent(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), true, App.REQUEST_ENABLE_BT);
	}

	/**
	 * Called with the answer to the request to switch Bluetooth on.
	 */
	static void onBluetoothEnabled() 
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null)
			startDiscovery(adapter);
	}

	private static void startDiscovery(BluetoothAdapter adapter) 
	{
		// Only one receiver is registered at a time; a search asked for while one runs restarts
		// discovery through the same receiver.
		if (sSearchReceiver == null)
		{
			sSearchReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// The filter holds only these two actions, so any other action here is
					// ACTION_DISCOVERY_FINISHED.
					if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction()))
					{
						BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
						NativeOnDeviceFound(PrinterConnection.nativeCallback, device.getName(), device.getAddress());
					}
					else
						finishSearch();
				}
			};
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			// Registered on App.sActivity; finishSearch unregisters it from the same activity.
			App.sActivity.registerReceiver(sSearchReceiver, filter);
		}

		// A search that cannot start, as when the user left Bluetooth off, ends at once with
		// nothing found.
		if (!adapter.startDiscovery())
			finishSearch();
	}

	private static void finishSearch() 
	{
		// Unregistered first, so no found device is reported after the end of the search.
		App.sActivity.unregisterReceiver(sSearchReceiver);
		// Lets the next search register a fresh receiver.
		sSearchReceiver = null;
		NativeOnSearchFinished(PrinterConnection.nativeCallback);
	}
}
