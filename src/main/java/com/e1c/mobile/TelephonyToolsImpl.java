/*
 * Bridges Android telephony and SMS events to a native peer identified by a long handle. onReceive
 * turns outgoing-call, phone-state and incoming-SMS broadcasts into ActivePhoneCall records kept
 * in a static list shared by every instance. State changes are reported through
 * NativePhoneStateChanged, and a call leaves the list when it reaches idle, either from an IDLE
 * broadcast carrying its number or from the call-log observer finding a matching log row. Static
 * helpers dial numbers, send SMS or MMS through a chooser or as a chain where each confirmed send
 * triggers the next recipient, and write binary data to a file. unregisterReceivers zeroes the
 * instance handle and removes both receivers and the shared observer.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;
import java.util.Vector;

public class TelephonyToolsImpl extends BroadcastReceiver	
{	
	/**
	 * Tracks one call from its first broadcast until idle; it keeps its own copy of the native
	 * handle, and a zero copy marks it as finished so delayed notifications skip it.
	 */
	public class ActivePhoneCall {
		
		public String  number;
		public long callTime;
		public long eventTime;
		public int state;
		public int type;
		/**
		 * Nonzero while the call is live; set to 0 when the call is removed from the list, which
		 * is what isAlive reports.
		 */
		private long m_nativeTelephonyTools = 0;		
		
		public ActivePhoneCall(long nativeTools, String aNumber, long aCallTime, int aState, int aType)
		{
			number = aNumber;
			callTime = aCallTime;
			// eventTime starts equal to callTime; callTime stays fixed and is what the call-log
			// lookup matches against, while eventTime is updated on offhook and idle.
			eventTime = aCallTime;
			state = aState;
			type = aType;
			m_nativeTelephonyTools = nativeTools;
		}
		public void notifyPhoneStateEvent(){
			if (m_nativeTelephonyTools != 0)
			{
				// Reports the current number, eventTime, state and type; does nothing once the
				// call has been removed.
				NativePhoneStateChanged(m_nativeTelephonyTools, number, eventTime, state, type);
			}
		}
		/**
		 * Used for the final report: the call is notified first, then dropped from the shared list
		 * and its handle zeroed so any pending delayed runnable does nothing.
		 */
		public void notifyPhoneStateEvent(boolean removeFromList){
			notifyPhoneStateEvent();
			if (removeFromList)
			{
				sActivePhoneCalls.remove(this);
				m_nativeTelephonyTools = 0;
			}
		}
		/**
		 * Defers the START_INCOMING transition by ms on a Handler bound to the calling thread's
		 * Looper; the runnable performs the state change, not this method.
		 */
		public void notifyPhoneStateEvent(int ms){
			Handler handler = new Handler();
			handler.postDelayed(new ActivePhoneRunable(this), ms);
		}
		
		public boolean isAlive(){
			return m_nativeTelephonyTools != 0;
		}
	}
	/**
	 * Applies a deferred offhook: if the call is still alive and not yet START_INCOMING, it is
	 * switched and notified once.
	 */
	private class ActivePhoneRunable implements Runnable {
		
		private ActivePhoneCall m_PhoneCall;

		ActivePhoneRunable(ActivePhoneCall aPhoneCall)
		{
			m_PhoneCall = aPhoneCall;
		}
		
		public void run() {
			if (m_PhoneCall.isAlive())
			{
				if (m_PhoneCall.state == START_INCOMING){
					return;
				}
				m_PhoneCall.state = START_INCOMING;
				m_PhoneCall.notifyPhoneStateEvent();
			}
			// Drops the reference so the finished runnable no longer holds the call.
			m_PhoneCall = null;
		}
	}
	
	/**
	 * State codes sent to the native side; a call moves from START_INCOMING_RINGING to
	 * START_INCOMING and then to END_INCOMING, or from START_OUTGOING to END_OUTGOING.
	 */
	private static final int START_INCOMING_RINGING = 0;
	private static final int START_INCOMING = 1;
	private static final int START_OUTGOING = 2;
	private static final int END_INCOMING = 3;
	private static final int END_OUTGOING =4;
	private static final int WAS_RINGING_AND_OFFHOOK = 300;

	/**
	 * Native peer handle; zero after unregisterReceivers, which also uses it to avoid
	 * unregistering twice.
	 */
	long m_nativeTelephonyTools = 0;
		
	/**
	 * Shared by all instances: only an instance constructed while it is null registers it, and the
	 * first instance to unregister removes it for everyone.
	 */
	private static CallLogChangeObserver m_CallLogObserver;	
	/**
	 * Receives the sent result of the last part of each recipient's message; only a RESULT_OK
	 * result carrying this process's token continues the chain with the stored index.
	 */
	BroadcastReceiver m_SMSOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (getResultCode() == Activity.RESULT_OK && sSmsToken.equals(intent.getStringExtra(SMS_TOKEN))) {
				String[] numbers = intent.getStringArrayExtra(SMS_NUMBERS); 
				String body = intent.getStringExtra(SMS_TEXT);
				int index = intent.getIntExtra(SMS_INDEX, 0);
				sendNextSms(numbers, body, index);
			}
		}
	};
	
	/**
	 * Registers both receivers at priority 999. The call-log observer is static and is registered
	 * only while none is.
	 */
	TelephonyToolsImpl(long nativeTools){
		m_nativeTelephonyTools = nativeTools;
		Activity activity = App.sActivity;
		IntentFilter smsFilter = new IntentFilter(SENT);
		smsFilter.setPriority(999);
		activity.registerReceiver(m_SMSOutReceiver, smsFilter);
		
		IntentFilter filter = new IntentFilter(SMS_RECEIVED);
		filter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
		filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		filter.setPriority(999);
		activity.registerReceiver(this, filter);
		
		if (m_CallLogObserver == null) {
			m_CallLogObserver = new CallLogChangeObserver(new Handler(), App.sActivity);
			App.sActivity.getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, m_CallLogObserver);
		}

		// Being in sTools lets cleanUp unregister every live instance.
		sTools.add(this);
	}
	
	
	
	static Vector<TelephonyToolsImpl> sTools = new Vector<TelephonyToolsImpl>();
	
	/**
	 * Walks backwards because unregisterReceivers removes the instance from sTools; walking
	 * forwards would skip the element after each removal.
	 */
	static void cleanUp() {
		for (int i = sTools.size()-1; i >=0; --i)
			sTools.get(i).unregisterReceivers();
	}
	
	void unregisterReceivers(){
		removePhoneStateLIstener();
		if (m_nativeTelephonyTools != 0) {
			m_nativeTelephonyTools = 0;
			Activity activity = App.sActivity;
			// Each unregister is wrapped separately so a failure on one receiver does not stop the
			// other being unregistered; exceptions are discarded.
			try {
				activity.unregisterReceiver(m_SMSOutReceiver);
			} catch (Exception e) { }
			try {
				activity.unregisterReceiver(this);
			} catch (Exception e) { }
			sTools.remove(this);
		}
	}
	
	/**
	 * Removes the shared observer and clears the shared call list for all instances, not just this
	 * one.
	 */
	void removePhoneStateLIstener() {
		if (m_CallLogObserver != null) {
			App.sActivity.getContentResolver().unregisterContentObserver(m_CallLogObserver);
			m_CallLogObserver = null;
		}
		sActivePhoneCalls.clear();
	}
	
	/**
	 * Returns the duration of the newest call-log row for the number, or -1 when there is no row,
	 * the query returns null, or the row's date differs from eventCallTimeMillisec by more than
	 * 400 ms. Example: an event at 10,000 ms and a log date of 10,300 gives the logged duration; a
	 * date of 10,500 gives -1.
	 */
	public int getPhoneDuration(String number, long eventCallTimeMillisec){
		// String.valueOf turns a null number into the text "null", and sqlEscapeString quotes the
		// value so the where clause stays well formed.
		String where = "(number=" + DatabaseUtils.sqlEscapeString(String.valueOf(number)) + ")";
		
		if ((Build.MANUFACTURER.contains("samsung")||Build.MANUFACTURER.contains("Samsung")) 
				&& android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			where += " AND logtype='100'"; // additional filter for Samsung devices
		}
		String[] dataTypes = new String[]{CallLog.Calls.DATE, CallLog.Calls.DURATION};
		int duration = -1;
		// The sort string carries LIMIT 1 so only the newest matching row is returned.
		Cursor cursor = App.sActivity.getContentResolver().query(CallLog.Calls.CONTENT_URI, dataTypes, where, null, "date DESC LIMIT 1");
		if (cursor != null) {
			if (cursor.moveToFirst()){
				long time = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
				duration = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.DURATION));
				// The tolerance ties the row to this call, so an earlier call to the same number
				// does not supply its duration.
				if (Math.abs(time - eventCallTimeMillisec) > 400)	{
					duration = -1;
				} 

			}
			cursor.close();
		}
		return duration;
	}
	
	
	
    /**
     * Fires on any call-log change and finishes the first tracked call whose number now has a log
     * row within 400 ms of its callTime, then stops, so one change ends at most one call.
     */
    public class CallLogChangeObserver extends ContentObserver{
        public CallLogChangeObserver(Handler handler, Context context) {
			super(handler);
		}
        @Override
        public void onChange(boolean selfChange) {
        	Iterator<ActivePhoneCall> iter = sActivePhoneCalls.iterator();
        	while (iter.hasNext()) {
				ActivePhoneCall call = iter.next();
				int result = getPhoneDuration(call.number, call.callTime);
				if (result != -1){
					onIdle(call);
					break;
				}
			}
        }
    }
    
    
    
	/**
	 * True only when an activity exists and TelephonyManager reports a phone type other than NONE.
	 */
	public static boolean supportTelephony() {
		boolean supportTelephony = false;
		if (App.sActivity != null) {
			TelephonyManager tm = (TelephonyManager)App.sActivity .getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
				supportTelephony = true;
			}
		}
		
		return supportTelephony;
	
	}
	
	/**
	 * blind uses ACTION_CALL, which places the call directly; otherwise ACTION_DIAL opens the
	 * dialer with the number filled in. Without telephony support nothing happens.
	 */
	public static void dialNumber(String number, boolean blind) {
		if (supportTelephony()) {
			Intent intent = new Intent(blind ? Intent.ACTION_CALL : Intent.ACTION_DIAL);
			intent.setData(Uri.parse("tel:" + number));
			App.sActivity.startActivity(intent);
		}
	}
	
	public static final String SENT = "SMS_SENT"; 
	public static final String SMS_NUMBERS = "SMS_NUMBERS";
	public static final String SMS_INDEX = "SMS_INDEX";
	public static final String SMS_TEXT = "SMS_TEXT";
	private static final String SMS_TOKEN = "SMS_TOKEN";
	/**
	 * Random per process; tagging SENT broadcasts with it lets m_SMSOutReceiver ignore SENT
	 * intents not created by sendNextSms in this run.
	 */
	private static final String sSmsToken = UUID.randomUUID().toString();
	private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
	

	/**
	 * Returns silently on null numbers, a null or empty message, or no telephony. With showDialog
	 * the message goes to a chooser; otherwise it is sent directly, starting at the first
	 * recipient.
	 */
	public static void sendMessage(String[] numbers, String message, String[] attachments, boolean showDialog) {
		if (numbers == null || message == null || message.isEmpty() || !supportTelephony()) {
			return;
		}
		// attachments holds pairs laid out as path, MIME type, path, MIME type; a trailing
		// unpaired element is skipped by the length/2 loop.
		boolean isMMS = attachments != null && attachments.length != 0;
		if (showDialog) {
			Intent intent;
			String number = "";
			// Joins numbers with semicolons, so {"1","2"} becomes "1;2".
			for (int i=0; i<numbers.length; i++) {
				number+=numbers[i];
				if (i!=numbers.length-1) {
					number+=";"; 
				}
			}
			
			if (isMMS) {
				intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				intent.putExtra("address", number);
				intent.putExtra("sms_body", message);
				ArrayList<Uri> files = new ArrayList<Uri>();
				for (int i=0; i< attachments.length/2; i++) {
					String path = attachments[i*2];
					if (path != null) {
						File file = new File(path);
						if (file.exists() && file.canRead()){
							files.add(Uri.fromFile(file));
							// The intent type is set from each readable attachment in turn, so the
							// last readable one's type is the one kept.
							intent.setType(attachments[i*2+1]);
						}
					}
				}
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
			} else {
				intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"+number));
				intent.putExtra("sms_body", message);
			}
			// The chooser has no title; an ActivityNotFoundException is only printed.
			intent = Intent.createChooser(intent, null);
			try {
				App.sActivity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		} else { 
			sendNextSms(numbers, message, 0);
		}
	}

	/**
	 * Sends the message to numbers[index]. For every recipient but the last, the final part
	 * carries a sent PendingIntent holding the next index, so m_SMSOutReceiver sends to the next
	 * recipient only after this one is confirmed. Example: with three numbers, index 0 sends with
	 * index 1 attached, index 1 with index 2, and index 2 sends with no callback, ending the
	 * chain.
	 */
	public static void sendNextSms(String[] numbers, String message, int index) {
		SmsManager smsManager  = SmsManager.getDefault();
		ArrayList<String> parts = smsManager.divideMessage(message);
		if (index != numbers.length-1) {
			Intent intent = new Intent(SENT);
			intent.setPackage(App.sActivity.getPackageName());
			intent.putExtra(SMS_TOKEN, sSmsToken);
			intent.putExtra(SMS_NUMBERS, numbers);
			intent.putExtra(SMS_TEXT, message);
			intent.putExtra(SMS_INDEX, index+1);
			// FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent, replacing its
			// extras with this step's numbers, text and index.
			PendingIntent sentPI = PendingIntent.getBroadcast(App.sActivity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			ArrayList<PendingIntent> sentIntents  = new ArrayList<PendingIntent>();
			// Only the last part gets the callback, so the next send is triggered by the last
			// part's sent result.
			for (int i=0; i<parts.size(); i++) {
				if (i==parts.size()-1) {
					sentIntents.add(sentPI);
				} else {
					sentIntents.add(null);
				}
			}
			smsManager.sendMultipartTextMessage(numbers[index], null, parts, sentIntents, null);
		} else {
			smsManager.sendMultipartTextMessage(numbers[index], null, parts, null, null);
		}
	}
	
	/**
	 * Writes the bytes to a file named by the current millisecond time in the exchange directory,
	 * adding an extension from the MIME type when one is known; returns the path, or null on an
	 * I/O error. Example: type "image/png" at time 1000 gives ".../1000.png".
	 */
	public static String createFileFromBinaryData(byte[] binaryData, String fileType) {
		String path = null;    
		try {
			path = Utils.getExchangeDirectory()  + "/";   
			File dir = new File(path);
			dir.mkdirs(); 
			path+=new Date().getTime();
			String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(fileType);
			if (ext != null && !ext.isEmpty()) {
				path+="."+ext;
			}
			File file = new File(path);  
			if (!file.exists()) {
				file.createNewFile();
			}
			// Closing in finally releases the file even when the write fails; the exception still
			// reaches the outer catch.
			FileOutputStream stream = new FileOutputStream(file);
			try {
				stream.write(binaryData);
			} finally {
				stream.close();
			}
			return path;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Calls tracked across all instances; entries are added on an outgoing call or a newly ringing
	 * number and removed by onIdle through notifyPhoneStateEvent(true).
	 */
	private static ArrayList<ActivePhoneCall> sActivePhoneCalls = new ArrayList<ActivePhoneCall>();
	
	@Override
	public void onReceive(Context context, Intent intent){
		// One wall-clock reading stamps the event in every branch; it becomes callTime for new
		// calls and is later compared with call-log dates.
		long eventTimeMillisec = (new Date()).getTime();
		// Outgoing calls are recorded without the telephony check that the other branches make.
		if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL))
		{
			final String number = intent.getExtras().getString(Intent.EXTRA_PHONE_NUMBER);
			ActivePhoneCall ApCall = new ActivePhoneCall(m_nativeTelephonyTools, number, eventTimeMillisec, START_OUTGOING, CallLogImpl.get1cCallType(CallLog.Calls.OUTGOING_TYPE));
			sActivePhoneCalls.add(ApCall);
			ApCall.notifyPhoneStateEvent();
		}
		else if (supportTelephony() && intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED))
		{
			String phoneState = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
			String number = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
			
			// A ringing broadcast for a number already tracked is ignored, so repeated RINGING
			// broadcasts do not create duplicates.
			if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) 
			{
				Iterator<ActivePhoneCall> iter = sActivePhoneCalls.iterator();
				while (iter.hasNext()) {
					ActivePhoneCall call = iter.next();
					if (TextUtils.equals(call.number, number)){
						return;
					}
				}
				ActivePhoneCall ApCall = new ActivePhoneCall(m_nativeTelephonyTools, number, eventTimeMillisec, START_INCOMING_RINGING, CallLogImpl.get1cCallType(CallLog.Calls.INCOMING_TYPE));
				sActivePhoneCalls.add(ApCall);
				ApCall.notifyPhoneStateEvent();

			}
			else if (phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
			{
				// When OFFHOOK arrives without a number, the first ringing call in the list is
				// taken as answered; with a number, only a ringing call with that number matches.
				if (number == null || number.isEmpty())
				{
					Iterator<ActivePhoneCall> iter = sActivePhoneCalls.iterator();
					while (iter.hasNext()) {
						ActivePhoneCall call = iter.next();
						if (call.state == START_INCOMING_RINGING){
							onOffhook(call, eventTimeMillisec);
							return;
						}
					}
				}
				else{
					Iterator<ActivePhoneCall> iter = sActivePhoneCalls.iterator();
					while (iter.hasNext()) {
						ActivePhoneCall call = iter.next();
						if (number.equals(call.number) && call.state == START_INCOMING_RINGING){
							onOffhook(call, eventTimeMillisec);
							return;
						}
					}
				}
			}
			else if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE))
			{
				// IDLE without a number ends no call here; the call-log observer is the other path
				// that can finish it.
				if (number == null || number.isEmpty()){
					return;
				}
				else
				{
					Iterator<ActivePhoneCall> iter = sActivePhoneCalls.iterator();
					while (iter.hasNext()) {
						ActivePhoneCall call = iter.next();
						if (number.equals(call.number)){
							call.eventTime = eventTimeMillisec;
							onIdle(call);
							return;
						}
					}
				}
				
			}
		}
		else if (supportTelephony() && intent.getAction().equals(SMS_RECEIVED)){
			Bundle extras = intent.getExtras();       
			if (extras != null) {
				// A long SMS arrives as several PDUs; their bodies are joined in order and the
				// sender is taken from the first.
				Object[] pdus = (Object[]) extras.get( "pdus" );
				if (pdus.length != 0)
				{
					SmsMessage[] messages = new SmsMessage[pdus.length];
					StringBuilder bodyBuilder = new StringBuilder();
					for ( int i = 0; i < pdus.length; i++) {
						messages[i] = SmsMessage.createFromPdu((byte[])(pdus[i]));
						bodyBuilder.append(messages[i].getMessageBody());
			       }
					String number = messages[0].getOriginatingAddress();
					String body = bodyBuilder.toString();
					
					// Incoming SMS is forwarded only while this instance still holds a handle.
					if (m_nativeTelephonyTools != 0) {
						NativeOnSmsReceive(m_nativeTelephonyTools, number, body, eventTimeMillisec);
					}
				}
			}
		}
		
	}
	
    
    /**
     * With more than one tracked call, the switch to START_INCOMING is deferred 200 ms through
     * ActivePhoneRunable; with a single call it happens at once, and a call already START_INCOMING
     * is not reported again.
     */
    public void onOffhook(ActivePhoneCall startCall, long eventTime)
    {
    	startCall.eventTime = eventTime;
		if (sActivePhoneCalls.size() > 1)
		{
			startCall.notifyPhoneStateEvent(200);
		}
		else{
			if (startCall.state != START_INCOMING){
				startCall.state = START_INCOMING;
				startCall.notifyPhoneStateEvent();
			}
		}
    	
    }
    
    /**
     * Maps the start state to its end state: a call still ringing becomes END_INCOMING with the
     * missed type, an answered one END_INCOMING, an outgoing one END_OUTGOING; it is then reported
     * and removed from the list.
     */
    public void onIdle(ActivePhoneCall startCall){
		if (startCall.state == START_INCOMING_RINGING)
		{
			startCall.state = END_INCOMING;
			startCall.type = CallLogImpl.get1cCallType(CallLog.Calls.MISSED_TYPE);
		}
		else if (startCall.state == START_INCOMING){
			startCall.state = END_INCOMING;
		}
		else if (startCall.state == START_OUTGOING){
			startCall.state = END_OUTGOING;
		}
		startCall.notifyPhoneStateEvent(true);
    }
	
	private static native void NativePhoneStateChanged(long nParent, String phoneNumber, long eventTime, int callState, int callType);
	private static native void NativeOnSmsReceive(long nParent, String number, String message, long eventTime);
}
