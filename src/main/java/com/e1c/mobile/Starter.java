/*
 * Handles the broadcast that asks a developer build to open a template, optionally with a debug
 * URL. If the activity exists and has content, native code starts the template at once and the
 * static fields are cleared. Otherwise the path and URL stay in the static fields, and when there
 * is no activity the app is launched.
 */
package com.e1c.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class Starter extends BroadcastReceiver {

	static final String START_FROM_CONFIGURATOR = "com.e1c.mobile.START_TEMPLATE";
	static final String TEMPLATE_PATH = "templatepath";
	static final String DEBUGURL = "debugUrl";

	static String sTemplatePath;
	static String sDebugUrl;

	public static native void startTemplate(String template, String debugUrl);

	@Override
	public void onReceive(Context context, Intent intent) {

		Utils.trace(this + ".onReceive( " + context + ", " + intent + " )");

		Utils.trace("context.getPackageName() = " + context.getPackageName());
		Utils.trace("intent.getAction() = " + intent.getAction());

		if (Utils.isDeveloperPlatform(context)
				&& intent.getAction().equals(START_FROM_CONFIGURATOR)) {

			sTemplatePath = intent.getStringExtra(TEMPLATE_PATH);
			sDebugUrl = intent.getStringExtra(DEBUGURL);

			Utils.trace("sTemplatePath = " + sTemplatePath);
			Utils.trace("sDebugUrl = " + sDebugUrl);

			// The fields are cleared only after a direct start, so they still hold the request
			// while the activity has no content.
			if (App.sActivity != null) {
				if (App.sActivity.mContent != null) {
					startTemplate(sTemplatePath, sDebugUrl);
					sTemplatePath = null;
					sDebugUrl = null;
				}
			} else {
				final PackageManager pm = context.getPackageManager();
				Intent launchIntent = pm.getLaunchIntentForPackage(context
						.getPackageName());
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(launchIntent);
			}
			// Only ordered broadcasts carry a result, so the result code is set and delivery
			// stopped only for them.
			if (isOrderedBroadcast()) {
				setResultCode(12345);
				abortBroadcast();
			}
		}
	}
}
