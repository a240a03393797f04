/*
 * Hands native-side work to threads and returns each long handle to a matching native method. Work
 * items, timers and Java-thread calls run on a shared pool of 15 core threads; ucall and hourglass
 * sync are posted to the current activity's UI thread. start must run before any dispatch method,
 * which use sExecutor without a null check. exit shuts the pool down, waits up to ten seconds and
 * clears it, so a later start builds a new one.
 */
package com.e1c.mobile;

import android.os.Looper;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class UIThread {
	
	// 
	// Work items, timers and Java thread calls are run on a shared
	// thread pool; ucall and hourglass sync are posted to the UI thread.
	//
	private static ScheduledThreadPoolExecutor sExecutor;

	static class WorkItem implements Runnable {
		long mData;
		WorkItem (long data) {mData = data;}
		@Override public void run() {workItemCallback (mData);}
	}
	static class TimerHandler implements Runnable {
		long mData;
		TimerHandler (long data) {mData = data;}
		@Override public void run() {timerCallback (mData);}
	}
	static class ThreadHandler implements Runnable {
		long mData;
		ThreadHandler (long data) {mData = data;}
		@Override public void run() {NativeCallback (mData);}
	}
	static class UCallHandler implements Runnable {
		long mData;
		UCallHandler (long data) {mData = data;}
		public void run() {PerformOnSystemThread (mData);}
	}

	public static void ucall (long data) {
		// Make sure that application is active
		if (App.sActivity != null) {
			App.sActivity.runOnUiThread (new UCallHandler (data));
		}
	}
	public static void syncHourglassOnUIThread () {
		if (App.sActivity != null) {
			App.sActivity.runOnUiThread (new Runnable () {
				public void run () {
					NativeHourglassSync ();
				}
			});
		}
	}

	//
	// Implementation
	//
	public static boolean isMainThread () {
		// True only on the thread that owns the main looper, which is the Android UI thread.
		return Looper.getMainLooper ().getThread () == Thread.currentThread ();
	}
	public static void dispatchWorkItem (long data) {
		sExecutor.execute (new WorkItem (data));
	}
	public static void dispatchTimer (long data, long timeout) {
		// The handler runs once after the delay in milliseconds; it does not repeat.
		sExecutor.schedule (new TimerHandler (data), timeout, TimeUnit.MILLISECONDS);
	}
	public static void runOnJavaThread (long dlgId) {
		sExecutor.execute (new ThreadHandler (dlgId));
	}
	public static void start () {
		// Repeated calls keep the existing pool.
		if (sExecutor == null)
			sExecutor = new ScheduledThreadPoolExecutor (15);
	}
	public static void exit () {
		if (sExecutor != null) {
			try {
				sExecutor.shutdown ();
				// Tasks already queued still run after shutdown; an interrupt during the wait is
				// ignored and the pool is cleared anyway.
				sExecutor.awaitTermination (10000, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {}
			sExecutor = null;
		}
	}
	//
	// JNI
	public static native void NativeCallback (long dlgId);
	public static native void timerCallback (long data);
	public static native void workItemCallback (long data);
	public static native void PerformOnSystemThread (long data);
	public static native void NativeHourglassSync ();
}
