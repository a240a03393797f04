// Stand-in for the support library's FragmentActivity: the platform's fragment manager does the work.
package android.support.v4.app;

import android.app.Activity;
import android.app.FragmentManager;

@SuppressWarnings("deprecation")
public class FragmentActivity extends Activity {
	/**
	 * Platform FragmentManager, not the support library's.
	 */
	public FragmentManager getSupportFragmentManager() {
		return getFragmentManager();
	}
}
