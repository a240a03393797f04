package com.e1c.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 17: call states and a received SMS reach the engine, with the engine's call types. */
@RunWith(RobolectricTestRunner.class)
public class TelephonyTest {
	static Intent phoneState(String state, String number) {
		return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
	}

	@Test
	public void callStatesAndSmsReachEngineWithCallTypes() {
		App app = Engine.start();
		new TelephonyToolsImpl(7);
		Engine.clear();
		app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "100"));
		app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE, "100"));
		app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "200"));
		app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "200"));
		app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE, "200"));
		app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "300"));
		app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE, "300"));
		// An SMS-DELIVER from 5550100 saying "Hi".
		byte[] pdu = {0x00, 0x04, 0x07, (byte) 0x81, 0x55, 0x05, 0x01, (byte) 0xF0, 0x00, 0x00,
				(byte) 0x99, 0x30, (byte) 0x92, 0x51, 0x61, (byte) 0x95, (byte) 0x80, 0x02, (byte) 0xC8, 0x34};
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] {pdu}));
		shadowOf(Looper.getMainLooper()).idle();

		List<String> calls = new ArrayList<>(); // the event times vary, so they are left out
		for (String line : Engine.calls())
			calls.add(line.replaceAll(", \\d{13}", ""));
		// States: 2 outgoing, 4 outgoing ended, 0 ringing, 1 answered, 3 incoming ended.
		// Types: 1 outgoing, 0 incoming, 2 missed.
		assertEquals(Arrays.asList("NativePhoneStateChanged(7, 100, 2, 1)", "NativePhoneStateChanged(7, 100, 4, 1)",
				"NativePhoneStateChanged(7, 200, 0, 0)", "NativePhoneStateChanged(7, 200, 1, 0)",
				"NativePhoneStateChanged(7, 200, 3, 0)", "NativePhoneStateChanged(7, 300, 0, 0)",
				"NativePhoneStateChanged(7, 300, 3, 2)", "NativeOnSmsReceive(7, 5550100, Hi)"), calls);
	}
}
