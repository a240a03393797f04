package com.e1c.mobile;

import android.provider.CallLog;

/**
 * Call types between the platform's call log and the engine.
 */
public class CallLogImpl {

	/**
	 * CallLog.Calls numbers its types from 1; the engine numbers them from 0.
	 */
	private static final int CALL_TYPE_INCOMING = 0;
	private static final int CALL_TYPE_OUTGOING = 1;
	private static final int CALL_TYPE_MISSED = 2;

	/**
	 * Maps a CallLog.Calls type to the engine's call type; any other type gives -1.
	 */
	public static int get1cCallType(int callLogType) {
		switch (callLogType) {
		case CallLog.Calls.INCOMING_TYPE:
			return CALL_TYPE_INCOMING;
		case CallLog.Calls.OUTGOING_TYPE:
			return CALL_TYPE_OUTGOING;
		case CallLog.Calls.MISSED_TYPE:
			return CALL_TYPE_MISSED;
		}
		// Other types, such as voicemail, have no engine code.
		return -1;
	}
}
