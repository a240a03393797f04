/*
 * Feeds phone state broadcasts, an SMS and call log rows to a TelephonyToolsImpl and checks what
 * it reports to the engine through the recorded engine calls. Each test starts the engine and
 * makes the tools with an id that leads every reported call; some tests then clear the setup
 * calls. Robolectric delivers the broadcasts only when the main looper idles. Call tracking is
 * followed across a ring with no number, across the controller's destroy and a second start, and
 * through the Calls provider registered under the call log's authority. One test registers a
 * proxied SMS service so that sends can be seen.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ISms;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Call states and a received SMS reach the engine, with the engine's call types. */
@RunWith(RobolectricTestRunner.class)
public class TelephonyTest {
	static Intent phoneState(String state, String number) {
		// Builds the system's phone state broadcast with a state and an incoming number, which may
		// be null.
		return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
	}

	@Test
	public void callStatesAndSmsReachEngineWithCallTypes() {
		App app = Engine.start();
		// The 7 given here is the first argument of every engine call checked below.
		new TelephonyToolsImpl(7);
		Engine.clear();
		// Traced through: the outgoing call to 100 ends at the next idle, giving state 2 then 4
		// with type 1. The call from 200 rings, is answered and ends (0, 1, 3, type 0). The call
		// from 300 rings and ends unanswered, so its end has type 2.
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

	@Test
	public void ringingWithoutNumberThenAnotherCallIsTrackedToo() {
		App app = Engine.start();
		new TelephonyToolsImpl(7);
		Engine.clear();
		// A ring with no number comes first, then a second call that rings and ends unanswered.
		app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, null));
		app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "200"));
		app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE, "200"));
		shadowOf(Looper.getMainLooper()).idle();
		Engine.sController.pause().stop().destroy(); // forgets the call without a number
		List<String> calls = Engine.calls("NativePhoneStateChanged");
		// The count is still three after the destroy, so forgetting the ring with no number
		// reports nothing.
		assertEquals(3, calls.size());
		// The third report is the missed end of the call from 200, with its time kept as the third
		// argument.
		assertTrue(calls.get(2).matches("NativePhoneStateChanged\\(7, 200, \\d+, 3, 2\\)"));
	}

	@Test
	public void smsToThreeNumbersReachesEachOnce() {
		App app = Engine.start();
		new TelephonyToolsImpl(7);
		// Robolectric has no SMS service; this one names subscription 1 and has no IMS
		ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(),
				new Class<?>[] {ISms.class}, (proxy, method, args) -> method.getName().equals("asBinder") ? new Binder()
						: method.getReturnType() == int.class ? 1 : method.getReturnType() == boolean.class ? false : null));
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		TelephonyToolsImpl.sendMessage(new String[] {"100", "200", "300"}, "Hi", null, false);

		List<String> sentTo = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			// Only the last send can be read. Reading three different numbers in order therefore
			// means each send waited for the report on the previous one.
			ShadowSmsManager.TextMultipartParams sent = sms.getLastSentMultipartTextMessageParams();
			sentTo.add(sent.getDestinationAddress());
			if (sent.getSentIntents() != null) { // the radio reports the message sent
				PendingIntent sentIntent = sent.getSentIntents().get(0);
				// Replays the saved sent intent as an ordered broadcast with RESULT_OK, as the
				// radio would after sending.
				app.sendOrderedBroadcast(shadowOf(sentIntent).getSavedIntent(), null, null, null, Activity.RESULT_OK, null, null);
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		assertEquals(Arrays.asList("100", "200", "300"), sentTo);
	}

	/** The call log: one row of date and duration per insert, whatever the query. */
	public static class Calls extends ContentProvider {
		/**
		 * One cursor serves every query; each insert appends a row to it.
		 */
		final MatrixCursor mRows = new MatrixCursor(new String[] {CallLog.Calls.DATE, CallLog.Calls.DURATION});

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return mRows;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			mRows.addRow(new Object[] {values.getAsLong(CallLog.Calls.DATE), values.getAsInteger(CallLog.Calls.DURATION)});
			// Notifies observers of the call log URI, which is how a waiting reader learns of the
			// new row.
			getContext().getContentResolver().notifyChange(uri, null);
			return uri;
		}
	}

	@Test
	public void outgoingCallEndsFromTheCallLogAfterTheAppIsOpenedAgain() {
		Engine.start();
		new TelephonyToolsImpl(7);
		// Tearing the first controller down and starting again checks that the tools made after
		// the restart, with id 8, do the reporting.
		Engine.sController.pause().stop().destroy();
		App app = Engine.start();
		new TelephonyToolsImpl(8);
		// Registers Calls under the call log's authority so that CallLog.Calls.CONTENT_URI reaches
		// it.
		Robolectric.buildContentProvider(Calls.class).create(CallLog.AUTHORITY);

		app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "100"));
		// With no number, the end of the call is worked out from the call log row inserted below.
		app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE, null)); // no number: left to the call log
		long time = System.currentTimeMillis(); // within 400 ms of the call's time
		shadowOf(Looper.getMainLooper()).idle();
		ContentValues call = new ContentValues();
		call.put(CallLog.Calls.DATE, time);
		call.put(CallLog.Calls.DURATION, 30);
		// The inserted row has a date taken just after the broadcasts and a 30-second duration.
		app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(2, Engine.calls("NativePhoneStateChanged").size());
		// The second report is the end of the outgoing call to 100, sent with id 8.
		assertTrue(Engine.calls("NativePhoneStateChanged").get(1).matches("NativePhoneStateChanged\\(8, 100, \\d+, 4, 1\\)"));
	}
}
