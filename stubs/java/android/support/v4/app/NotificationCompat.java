// Stand-in for the support library's NotificationCompat: hands each call on to the platform's
// Notification.Builder and Notification.BigTextStyle.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

@SuppressWarnings("deprecation")
public class NotificationCompat {
	public static final int DEFAULT_VIBRATE = Notification.DEFAULT_VIBRATE;
	public static final int DEFAULT_LIGHTS = Notification.DEFAULT_LIGHTS;
	public static final int DEFAULT_ALL = Notification.DEFAULT_ALL;
	public static final int PRIORITY_HIGH = Notification.PRIORITY_HIGH;

	public static class Builder {
		private final Notification.Builder mBuilder;

		public Builder(Context context) {
			mBuilder = new Notification.Builder(context);
		}

		public Builder setSmallIcon(int icon) { mBuilder.setSmallIcon(icon); return this; }
		public Builder setContentTitle(CharSequence title) { mBuilder.setContentTitle(title); return this; }
		public Builder setContentText(CharSequence text) { mBuilder.setContentText(text); return this; }
		public Builder setContentIntent(PendingIntent intent) { mBuilder.setContentIntent(intent); return this; }
		public Builder setDeleteIntent(PendingIntent intent) { mBuilder.setDeleteIntent(intent); return this; }
		public Builder setDefaults(int defaults) { mBuilder.setDefaults(defaults); return this; }
		public Builder setSound(Uri sound) { mBuilder.setSound(sound); return this; }
		public Builder setNumber(int number) { mBuilder.setNumber(number); return this; }
		/**
		 * This stub's setStyle accepts only BigTextStyle and passes on its platform style; the
		 * support library's takes any NotificationCompat.Style.
		 */
		public Builder setStyle(BigTextStyle style) { mBuilder.setStyle(style.mStyle); return this; }
		public Builder setAutoCancel(boolean autoCancel) { mBuilder.setAutoCancel(autoCancel); return this; }
		public Builder setTicker(CharSequence ticker) { mBuilder.setTicker(ticker); return this; }
		public Builder setPriority(int priority) { mBuilder.setPriority(priority); return this; }
		public Notification build() { return mBuilder.build(); }
	}

	public static class BigTextStyle {
		final Notification.BigTextStyle mStyle = new Notification.BigTextStyle();

		public BigTextStyle setBigContentTitle(CharSequence title) { mStyle.setBigContentTitle(title); return this; }
		public BigTextStyle bigText(CharSequence text) { mStyle.bigText(text); return this; }
	}
}
