/*
 * Main activity that shows a splash, loads the native libraries on a background thread and then
 * starts the native app on the UI thread. Content passed to show replaces the splash inside a
 * reusable container. Device orientation is sampled, debounced and then forwarded to native code.
 * Lifecycle events fan out to registered listeners. External activities can be started, and the
 * calling thread can wait for the result. The static sActivity holds the current instance; a new
 * instance created while one exists takes over its views and listeners and finishes the old one.
 */
package com.e1c.mobile;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;

public class App extends Activity implements Runnable {
	public interface ActivityListener {
		void onResume();
		void onPause();
		void onDestroy();
		void onRotate();
	}
	
	/**
	 * Turns raw sensor angles into a candidate orientation and commits it only after it has stayed
	 * unchanged for DEVICE_ORIENTATION_TIMEOUT. It is disabled while system auto-rotation is off.
	 */
	class OrientationHelper extends OrientationEventListener {
		OrientationHelper(Activity context) {
			super(context);
			sDeviceOrientation = sDeviceChangedOrientation = Utils.getScreenOrientation();
			setRequestedOrientation(sDeviceOrientation);
			mRotationLocked = (Settings.System.getInt( getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0 ) == 0);
			getContentResolver().registerContentObserver(
			        Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, mContentObserver );
			if (mRotationLocked)
				disable();
		}

		@Override
		public void onOrientationChanged(int orientation) {
			if (orientation != ORIENTATION_UNKNOWN) {
				// The angle is mapped to a quarter turn whose boundaries fall at 45, 135, 225 and
				// 315 degrees. For example, 10 gives (395 % 360) / 90 = 0, 90 gives 315 / 90 = 3,
				// 180 gives 225 / 90 = 2 and 270 gives 135 / 90 = 1.
				int devOrientation = Utils.getScreenOrientationByRotation(((405 - orientation) % 360) / 90);
				if (sDeviceChangedOrientation != devOrientation) {
					sDeviceOrientationChangedTime = System.currentTimeMillis();
					sDeviceChangedOrientation = devOrientation;
				}
			} else
				if (sDeviceChangedOrientation != sDeviceOrientation) {
					sDeviceOrientationChangedTime = System.currentTimeMillis();
					sDeviceChangedOrientation = sDeviceOrientation;
				}
			
			// A timestamp of 0 means no change is pending. The check runs only when a sensor event
			// arrives, so a candidate is committed on the first event more than 555 ms after it
			// appeared. Before content exists, the orientation is applied directly; after that,
			// native code is told instead.
			if (sDeviceOrientationChangedTime != 0 && System.currentTimeMillis() - sDeviceOrientationChangedTime > DEVICE_ORIENTATION_TIMEOUT) {
				sDeviceOrientationChangedTime = 0;
				if (sDeviceOrientation != sDeviceChangedOrientation) {
					if (mContent != null)
						NativeOnOrientationChanged(sDeviceOrientation = sDeviceChangedOrientation);
					else
						setInterfaceOrientation(sDeviceOrientation = sDeviceChangedOrientation);
				}
			}
		}
		
		/**
		 * The rotation lock also covers every enable from onResume, so the listener stays off
		 * while auto-rotation is disabled.
		 */
		@Override
		public void enable() {
			if (!mRotationLocked)
				super.enable();
		}
	}
	
	
	/**
	 * Watches the system auto-rotation setting and turns the orientation listener on or off when
	 * the setting flips.
	 */
	ContentObserver mContentObserver = new ContentObserver(new Handler()) {
		
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			if (mOrientationListener != null) {
				boolean rotationLocked = (Settings.System.getInt( getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0 ) == 0);
				if (mRotationLocked != rotationLocked) {
					mRotationLocked = rotationLocked;
					if (rotationLocked)
						mOrientationListener.disable();
					else
						mOrientationListener.enable();
				}
			}
		}
	};
	
	
	public static native void NativeAppInit(String aPath, String aUrl);
	public static native void NativeAppTerm();
	public static native void NativeOnBack();
    public static native void NativeOnOrientationChanged(int aOrientation);
    public static native void NativeOnDesktopVisibleAreaChanged(int aLeft, int aTop);
    public static native void NativeOnLowMemory();
    
    public static native boolean NativeLoadLibs();
	public static native void NativeUnLoadLibs();

	/**
	 * Result of the last started activity, read back by native code through the getters below.
	 */
	public static int sActivityResultCode;
	public static String sActivityResultData;
	public static Bundle sActivityResultExtrasData;
	public static boolean sActivityNotFoundError;

	static final int REQUEST_CODE_START_APP = 1000;
	public static final int REQUEST_ENABLE_BT = 2000;
	public static int sRequestCode;
	static Intent sIntent;
	static App sActivity;
	static Object sWaitObject = new Object();

	/**
	 * -1 means not yet known; getDeviceOrientation fills it in lazily.
	 */
	static int sDeviceOrientation = -1;
	static int sDeviceChangedOrientation = -1;
	static long sDeviceOrientationChangedTime;
	/**
	 * Milliseconds a new orientation must persist before it is committed.
	 */
	final static int DEVICE_ORIENTATION_TIMEOUT = 555;

	static final boolean TRACE_VIEWS = false;

	/**
	 * Listeners notified in registration order. A replacing instance takes this list over in
	 * onCreate.
	 */
	ArrayList<ActivityListener> mActivityListeners = new ArrayList<ActivityListener>();
	
	/**
	 * Null until the first setContent. While it is null, back presses are ignored and orientation
	 * is applied without asking native code.
	 */
	ViewGroup mContent;
	View mSplash;
	UIView mContainer;

	/**
	 * Last Configuration orientation seen, used to fire onRotate only on a real change.
	 */
	int m_oldOrientation;
	boolean mRotationLocked;
	static final int REQUEST_PURCHASE_FLOW = 3000;
    
	boolean mIsActive;
	OrientationHelper mOrientationListener;

	public static int getDeviceOrientation() {
		if (sDeviceOrientation == -1)
			sDeviceOrientation = Utils.getScreenOrientation();
		return sDeviceOrientation;
	}

	/**
	 * Also false while no activity exists.
	 */
	public static boolean isInterfaceOrientationSupported(int orientation) {
		// Reverse orientations (8 and 9) are unavailable before SDK 9
		return (
			sActivity != null &&
			(Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO || (orientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT && orientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE))
		);
	}

	public static void setInterfaceOrientation(int aOrientation) {
		if (isInterfaceOrientationSupported( aOrientation )) {
			UIView.hideActionMode();
			sActivity.setRequestedOrientation( aOrientation );
		}
	}
    
	public void addActivityListener(ActivityListener l) {
		mActivityListeners.add(l);
	}
	
	public void removeActivityListener(ActivityListener l) {
		mActivityListeners.remove(l);
	}

	/**
	 * The view must be a ViewGroup, otherwise the cast throws ClassCastException.
	 */
	public static void show(IView content) {
		sActivity.setContent( (ViewGroup)content );
	}
	
	/**
	 * Sizes the splash to the work area. If no image fits, it uses a black text view.
	 */
	static View getSplash(Activity context) {
		Rect rect = Utils.getWorkArea();
		int w = rect.width(), h = rect.height();

		String baseName = Utils.chooseSplash(w, h);
		View content;
		if (baseName != null) {
			UIView iv = (UIView)UIView.create(0);
			iv.mImage = Utils.loadBitmap(context, baseName);
			iv.mContentMode = UIView.eContentModeAspectFillBottom;
			iv.layout(0, 0, w, h);
			content = iv;
		} else {
			TextView tv = new TextView(context);
			tv.setText("There is no logo image.");
			tv.setBackgroundColor(Color.BLACK);
			tv.setTextColor(Color.WHITE);
			tv.layout(0, 0, w, h);
			content = tv;
		}
		
		return content;
	}
	

	/**
	 * The container is created once and reused. On the first call, the container replaces the
	 * splash, and the splash is re-added on top of the new content at its own size; mSplash must
	 * therefore be non-null then. After that, mSplash is dropped.
	 */
	void setContent(ViewGroup content) {
		if (mContent != null) {
			Animation a = mContent.getAnimation();
			if (a != null) a.cancel();
		}
		if (mContainer == null) {
			mContainer = (UIView)UIView.create(0);
			mContainer.setScrollContainer(true);
			mContainer.mInteractive = true;
			mContainer.mContentMode = UIView.eContentModeContainer;
		}
		mContainer.removeAllViews();
		mContainer.addView(content);
		if (mContent == null) {
			setContentView(mContainer);
			content.layout(0, 0, mSplash.getWidth(), mSplash.getHeight());
			content.addView(mSplash);
			mSplash.layout(0, 0, mSplash.getWidth(), mSplash.getHeight());
			mSplash = null;
		}
		
		mContent = content;
	}


	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Configuration conf = getResources().getConfiguration();
		m_oldOrientation = conf.orientation;
		
		// A null sActivity means a cold start; otherwise this instance replaces a running one.
		if (sActivity == null) {
			// New start.
			UIView.initStatic();
			
			sActivity = this;
			setContentView(mSplash = getSplash(this));
			new Thread(this).start();
		} else {
			// New Intent
			App old = sActivity;
			// Giving the old activity a blank view detaches the shared container from its window,
			// so the container can be attached here.
			old.setContentView(new View(old));
			mSplash = old.mSplash;
			mContainer = old.mContainer;
			mContent = old.mContent;
			mActivityListeners = old.mActivityListeners;
			// The old instance gets an empty list, so its finish and onDestroy do not notify
			// listeners that now belong to this instance.
			old.mActivityListeners = new ArrayList<ActivityListener>();
			sActivity = this;
			if (mContainer != null) {
				setContentView(mContainer);
				PushNotificationService.processStartingIntent(getIntent());
			} else
				setContentView(mSplash);
			old.finish();
		}

		mOrientationListener = new OrientationHelper(this);
	}
	
	/**
	 * If the native probe throws, the libraries are not usable in this process, so the intent is
	 * started as a new task and handled through onCreate instead.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		try {
			PushNotificationService.NativeFake();
		} catch (Throwable e) {
			setIntent( intent );
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity( intent );
			return;
		}
		super.onNewIntent(intent);
		PushNotificationService.processNewIntent( intent );
	}

	@Override
	protected void onPause() {

		if ( mOrientationListener != null )
			mOrientationListener.disable();
		
		for (ActivityListener l : mActivityListeners)
			l.onPause();
		super.onPause();
		
		// Set only after the listeners and super have run.
		mIsActive = false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		for (ActivityListener l : mActivityListeners)
			l.onResume();

		if ( mOrientationListener != null )
			mOrientationListener.enable();

		mIsActive = true;
	}

	@Override
	protected void onDestroy() {
		UIView.sUIViewCache.clear();

		if ( mOrientationListener != null )
			mOrientationListener.disable();
		mOrientationListener = null;
		getContentResolver().unregisterContentObserver(mContentObserver);
		
		for (ActivityListener l : mActivityListeners)
			l.onDestroy();

		// A replaced instance finishing later leaves sActivity and telephony state alone.
		if (sActivity == this) {
			TelephonyToolsImpl.cleanUp();
			sActivity = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Back is ignored while only the splash is shown.
	 */
	@Override
	public void onBackPressed() {
		if (mContent != null)
			NativeOnBack();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// While still on the splash, it is rebuilt so it matches the new screen size.
		if (mContent == null)
			setContentView(mSplash = getSplash(this));
		
		if( m_oldOrientation != newConfig.orientation ) {
			for (ActivityListener l : mActivityListeners)
				l.onRotate();
			m_oldOrientation = newConfig.orientation;
		}
	}

	/**
	 * Posted to the UI thread because run calls it from the loader thread; the dialog's only
	 * button finishes the activity.
	 */
	public void onPrepareError() {
		runOnUiThread( new Runnable() {
			public void run() { new AlertDialog.Builder( App.this )
    			.setTitle( R.string.error )
    			.setMessage( R.string.err_libs )
    			.setNegativeButton( R.string.exit, new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface aDialog, int aWhich ) { finish(); }
				} )
				.create().show();
			}
		} );
	}
	
	/**
	 * Loader thread: starter comes first, NativeLoadLibs decides whether 1cem is loaded, and
	 * native init then runs on the UI thread while this thread blocks until init finishes. Any
	 * Throwable, such as a failed library load, ends in the error dialog.
	 */
	public void run() {
		try { Thread.sleep( 100 ); } catch (InterruptedException e) {}
		try {
			System.loadLibrary( "starter" );
			if (NativeLoadLibs()) {
				System.loadLibrary( "1cem" );
				final Object waitObj = new Object();
				// Held from the post until wait releases it, so the notify cannot come before the wait.
				synchronized (waitObj) {
					runOnUiThread(new Runnable() {
						public void run() {
							UIThread.start();
							NativeAppInit(Starter.sTemplatePath, Starter.sDebugUrl);
							// Cleared once they have been handed to native init.
							Starter.sTemplatePath = null;
							Starter.sDebugUrl = null;
							PushNotificationService.processStartingIntent(getIntent());
							synchronized (waitObj) {
								waitObj.notify();
							}
						}
					});
					try {
						waitObj.wait();
					} catch (InterruptedException e) {
					}
				}
			} else
				onPrepareError();
		} catch (Throwable e) {
			onPrepareError();
		}
	}
	
	
	/**
	 * Does nothing without an activity. Otherwise it tears down on the UI thread: native app, UI
	 * thread, libraries, graphics statics, and then the activity.
	 */
	public static void exit() {
		if (sActivity != null)
			sActivity.runOnUiThread( new Runnable() {
				public void run() {
					NativeAppTerm();
					UIThread.exit();
					NativeUnLoadLibs();
					GraphicsImpl.cleanUpStatic();
					sActivity.finish();
					UIEdit.sInflater = null;
				}
			} );
	}

	/**
	 * Notifies sWaitObject for every request code, so a thread blocked in startIntent always
	 * resumes. Result data is stored only for REQUEST_CODE_START_APP, and only when the intent is
	 * non-null.
	 */
	@Override
	protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
		super.onActivityResult( aRequestCode, aResultCode, aData );
		
		if (aRequestCode == REQUEST_CODE_START_APP) {
			sActivityResultCode = aResultCode;
			if (aData != null) {
				sActivityResultData = aData.getDataString();
				sActivityResultExtrasData = aData.getExtras();
			}
		}
		if (aRequestCode == REQUEST_ENABLE_BT)
			BluetoothConnection.onBluetoothEnabled();
		if (aRequestCode == REQUEST_PURCHASE_FLOW)
			IabHelper.handleActivityResult(aRequestCode, aResultCode, aData);
		
		synchronized (sWaitObject) {
			sWaitObject.notify();
		}
	}
	
	/**
	 * With wait, the calling thread blocks until onActivityResult or a not-found error notifies
	 * sWaitObject. Without wait, a successful start sets the result code to 1. It returns false
	 * only when no activity matches the intent.
	 */
	public static boolean startIntent(Intent intent, boolean wait, int requestCode) {
		sActivityNotFoundError = false;
		if (wait) {
			sIntent = intent;
			sRequestCode = requestCode;
			// Held from the post until wait releases it, so the notify cannot come before the wait.
			synchronized (sWaitObject) {
				sActivity.runOnUiThread( new Runnable() {
					public void run() {
						try {
							sActivity.startActivityForResult(sIntent, sRequestCode);
						} catch (ActivityNotFoundException e) {
							System.out.println("Activity not found: " + sIntent);
							sActivityNotFoundError = true;
							synchronized (sWaitObject) {
								sWaitObject.notify();
							}
						}
						sIntent = null;
					}
				} );
				try {
					sWaitObject.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} else {
			try {
				sActivity.startActivity(intent);
				sActivityResultCode = 1;
			} catch (ActivityNotFoundException e) {
				System.out.println("Activity not found: " + intent);
				sActivityNotFoundError = true;
			}
		}
		return !sActivityNotFoundError;
	}
	

	@SuppressLint("DefaultLocale")
	public static boolean openURLWithType(String aUrl, String aType, boolean aWait) {
		boolean lOk = false;
		if (sActivity != null) {
			Uri uri = Uri.parse(aUrl);
			Intent intent = new Intent(aType.equalsIgnoreCase("tel") ? Intent.ACTION_DIAL : Intent.ACTION_VIEW, uri);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if (aType.equalsIgnoreCase("file")) {
	            String extension;
	            int dot = aUrl.lastIndexOf('.');
	            // A dot at index 0, or no dot at all, leaves the MIME type unset.
	            if (dot > 0) {
	                // The extension after the last dot, lowercased, used to look up the MIME type.
	                extension = aUrl.substring(dot + 1).toLowerCase();
	                String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	                intent.setDataAndType(uri, type);
	            }
	            String name = uri.getPath();
	            if (name != null) {
		            File f = new File(name);
		            // Makes the file readable by all users, so the receiving app can open it;
		            // setReadable is called through reflection because it needs SDK 9.
		            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
		            	Method m;
		            	try {
						    m = File.class.getMethod("setReadable", boolean.class, boolean.class);
						    m.invoke(f, true, false);
		            	} catch (Throwable e) {
		            	}
		            }
	            }
	        } else
	            intent.setData(uri);
			lOk = startIntent(intent, aWait, 0);
		}
		return lOk;
	}

	/**
	 * Keys come back in the key set's iteration order.
	 */
	public static String[] getElementsKeys(Bundle bundle) {
		Set<String> set = bundle.keySet();
		String[] array = new String[set.size()];
		set.toArray(array);
		return array;
	}

	public static Object getElementValue(Bundle bundle, String key) {
		return bundle.get(key);
	}

	/**
	 * Matches exact classes, so subclasses get -1, except Uri, which uses instanceof. Single
	 * values map to 0 to 14 and arrays to 20 to 28; for example, Integer gives 4 and int[] gives
	 * 24. A null value throws NullPointerException when its class is read.
	 */
	public static int getElementTypeCode(Object value) {
		Class<? extends Object> valClass = value.getClass();
		return valClass.equals(Byte.class) ? 0 :
			valClass.equals(Character.class) ? 1 :
			valClass.equals(Double.class) ? 2 :
			valClass.equals(Float.class) ? 3 :
			valClass.equals(Integer.class) ? 4 :
			valClass.equals(Long.class) ? 5 :
			valClass.equals(Short.class) ? 6 :
			valClass.equals(Boolean.class) ? 7 :
			valClass.equals(String.class) ? 8 :
			valClass.equals(Bundle.class) ? 9 :
			value instanceof Uri ? 10 :
			valClass.equals(Bitmap.class) ? 11 :
			valClass.equals(Account.class) ? 12 :
			valClass.equals(Address.class) ? 13 :
			valClass.equals(Location.class) ? 14 :
			valClass.equals(byte[].class) ? 20 :
			valClass.equals(char[].class) ? 21 :
			valClass.equals(double[].class) ? 22 :
			valClass.equals(float[].class) ? 23 :
			valClass.equals(int[].class) ? 24 :
			valClass.equals(long[].class) ? 25 :
			valClass.equals(short[].class) ? 26 :
			valClass.equals(boolean[].class) ? 27 :
			valClass.equals(String[].class) ? 28 : -1;
	}

	public static Bundle getActivityResultExtrasData() {
		return sActivityResultExtrasData;
	}

	public static String getActivityResultData() {
		return sActivityResultData;
	}

	
	/**
	 * The result fields are cleared first, so stale data is never returned. aPackageName,
	 * aClassName and aCategory must be non-null, because isEmpty is called on them. A class name
	 * is used only together with a package. It returns 0 when there is no activity or no match;
	 * without wait, a successful start returns 1.
	 */
	public static int startDeviceApplication(String aAction, String aData, String aPackageName, String aClassName, String aCategory, String aType, Bundle aExtra, boolean aWait) {
		sActivityResultCode = 0;
		sActivityResultData = null;
		sActivityResultExtrasData = null;
		if (sActivity != null) {
			Intent intent = new Intent();
			intent.setAction( aAction );
			if ( !aPackageName.isEmpty() ) {
				if ( aClassName.isEmpty() )
					intent.setPackage( aPackageName );
				else
					intent.setClassName(aPackageName, aClassName);
			}
			if ( !aCategory.isEmpty() )
				intent.addCategory( aCategory );
			
			boolean lIsType = aType != null && !aType.isEmpty();
			boolean lIsURI = aData != null && !aData.isEmpty();
			// Data and type are set together because setData and setType each clear the other.
			if ( lIsType && lIsURI )
				intent.setDataAndType( Uri.parse( aData ), aType );
			else
				if ( lIsType )
					intent.setType( aType );
				else
					if ( lIsURI )
						intent.setData( Uri.parse( aData ) );
			if ( aExtra != null && aExtra.size() > 0 )
				intent.putExtras( aExtra );
			if (startIntent(intent, aWait, REQUEST_CODE_START_APP))
				return sActivityResultCode;
		}
		return 0;
	}

	/**
	 * Only hides the action bar; any reflection failure is ignored.
	 */
	static void hideContextMenu() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && sActivity != null) {
			// The action bar is reached through reflection to stay compatible with older SDKs
			try {
				Method m = Activity.class.getMethod("getActionBar");
				Object actionBar = m.invoke(sActivity);
				if (actionBar != null) {
					m = Class.forName("android.app.ActionBar").getMethod("hide");
					m.invoke(actionBar);
				}
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Blocking descendant focus while the view clears its focus keeps the released focus from
	 * moving to another child; the previous setting is restored afterwards.
	 */
	static boolean resetFocus(View view) {
		if (sActivity != null && sActivity.mContainer != null) {
			ViewGroup parent = sActivity.mContainer;
			parent.setFocusable(true);
			int lDF = parent.getDescendantFocusability();
			parent.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			view.clearFocus();
			parent.setDescendantFocusability(lDF);
			return true;
		}
		return false;
	}
	
	/**
	 * Uses the same focus block while removing the view; the view's parent must be a ViewGroup.
	 */
	static boolean removeViewWithFocus(View view) {
		if (sActivity != null && sActivity.mContainer != null) {
			ViewGroup parent = sActivity.mContainer;
			parent.setFocusable(true);
			int lDF = parent.getDescendantFocusability();
			parent.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			ViewGroup lViewParent = (ViewGroup)view.getParent();
			lViewParent.removeView(view);
			parent.setDescendantFocusability(lDF);
			return true;
		}
		return false;
	}

	/**
	 * Renders the current content into an ARGB_8888 bitmap of the same size. It returns null
	 * without content, and a zero width or height makes createBitmap throw.
	 */
	static Bitmap createSnapshot() {
		Bitmap b = null;
		if (sActivity != null && sActivity.mContent != null) {
			b = Bitmap.createBitmap( sActivity.mContent.getWidth(), sActivity.mContent.getHeight(), Bitmap.Config.ARGB_8888 );
			Canvas c = new Canvas(b);
			sActivity.mContent.draw(c);
		}
		return b;
	}

	@Override
	public void onLowMemory() {
		// Native code is told first, before the framework handles low memory.
		NativeOnLowMemory();
		super.onLowMemory();
	}
}
