// Stand-in for the support library's WakefulBroadcastReceiver: holds a partial wake lock from
// PowerManager while the service it starts handles the intent.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {
	private static final String EXTRA_WAKE_LOCK_ID = "android.support.v4.content.wakelockid";
	private static final SparseArray<PowerManager.WakeLock> sWakeLocks = new SparseArray<PowerManager.WakeLock>();
	private static int sLastId;

	public static ComponentName startWakefulService(Context context, Intent intent) {
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wakeful:service");
		synchronized (sWakeLocks) {
			intent.putExtra(EXTRA_WAKE_LOCK_ID, ++sLastId);
			sWakeLocks.put(sLastId, wakeLock);
		}
		// Acquired with no timeout, so it stays held until completeWakefulIntent; the support
		// library's acquires it for at most 60 seconds.
		wakeLock.acquire();
		ComponentName service = context.startService(intent);
		if (service == null)
			completeWakefulIntent(intent);
		return service;
	}

	public static boolean completeWakefulIntent(Intent intent) {
		int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
		PowerManager.WakeLock wakeLock;
		synchronized (sWakeLocks) {
			wakeLock = sWakeLocks.get(id);
			sWakeLocks.remove(id);
		}
		if (wakeLock == null)
			return false;
		wakeLock.release();
		return true;
	}
}
