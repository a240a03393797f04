/*
 * Checks that back, low memory, the visible area, rotation and exit reach the engine as native
 * calls. It also covers how App starts other apps: startDeviceApplication blocks its caller until
 * a result or a not-found report arrives, alongside openURLWithType and Utils.openBrowser.
 * Blocking starts run on a worker thread while the main looper is idled here, because the UI side
 * must post the start and later wake the caller.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Back, low memory, rotation, visible area, exit; starting other apps. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
	@Test
	public void backLowMemoryAndContainerSizeReachEngine() {
		App app = Engine.start();
		Engine.clear();
		// A fresh App has no content, so its back press makes no call; only the started app's back
		// press reaches the engine.
		new App().onBackPressed(); // no content yet: back is not passed on
		app.onBackPressed();
		app.onLowMemory();
		// Laying out the content view at 10 x 20 makes no call; only the container's 200 x 300
		// layout is reported.
		app.mContent.layout(0, 0, 10, 20); // only the container reports its size
		app.mContainer.layout(0, 0, 200, 300);
		assertEquals(Arrays.asList("NativeOnBack()", "NativeOnLowMemory()", "NativeOnDesktopVisibleAreaChanged(200, 300)"),
				Engine.calls());
	}

	@Test
	public void rotationReachesEngineOnlyWhenHeldPast555ms() throws Exception {
		App.OrientationHelper sensor = Engine.start().mOrientationListener;
		Engine.clear();
		// The 270 reading is dropped because 0 follows within 555 ms, and repeating 0 after 600 ms
		// makes no call either.
		sensor.onOrientationChanged(270); // a tilt turned back within 555 ms
		sensor.onOrientationChanged(0);
		Thread.sleep(600);
		sensor.onOrientationChanged(0);
		assertTrue(Engine.calls().isEmpty());

		// A reading of 270 held for 600 ms and followed by 275 reaches the engine once, as
		// orientation 0.
		sensor.onOrientationChanged(270);
		Thread.sleep(600);
		sensor.onOrientationChanged(275);
		assertEquals(Arrays.asList("NativeOnOrientationChanged(0)"), Engine.calls());
	}

	@Test
	public void exitTerminatesEngineAndFinishes() {
		App app = Engine.start();
		Engine.clear();
		// Once the main looper runs, exit ends the engine and then unloads the libraries, in that
		// order, and the activity finishes.
		App.exit();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("NativeAppTerm()", "NativeUnLoadLibs()"), Engine.calls());
		assertTrue(app.isFinishing());
	}

	@Test
	public void startDeviceApplicationWaitsForResultAndItsExtras() throws Exception {
		App app = Engine.start();
		Bundle extras = new Bundle();
		extras.putString("query", "milk");
		// The call runs on its own thread because, with its last argument true, it blocks until
		// the result arrives.
		FutureTask<Integer> task = new FutureTask<>(() -> App.startDeviceApplication("com.example.PICK", "content://example/1",
				"com.example", "com.example.Picker", Intent.CATEGORY_DEFAULT, "text/plain", extras, true));
		Thread thread = new Thread(task);
		thread.start();
		// Idles the looper until the caller is waiting and the posted start has reached the
		// activity.
		Engine.idleUntil(() -> thread.getState() == Thread.State.WAITING && shadowOf(app).peekNextStartedActivityForResult() != null);

		IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(App.REQUEST_CODE_START_APP, started.requestCode);
		assertEquals("Intent { act=com.example.PICK cat=[android.intent.category.DEFAULT] dat=content://example/... typ=text/plain"
				+ " cmp=com.example/.Picker (has extras) }", started.intent.toString());
		assertEquals("milk", started.intent.getStringExtra("query"));

		Intent result = new Intent().setData(Uri.parse("content://example/2")).putExtra("count", 3)
				.putExtra("link", Uri.parse("http://localhost/")).putExtra("tags", new String[] {"a"})
				.putExtra("obj", new java.util.ArrayList<String>());
		// Delivering the result wakes the caller, which returns the result code.
		shadowOf(app).receiveResult(started.intent, Activity.RESULT_OK, result);
		assertEquals(Activity.RESULT_OK, (int) task.get(5, TimeUnit.SECONDS));
		assertEquals("content://example/2", App.getActivityResultData());

		Bundle back = App.getActivityResultExtrasData();
		String[] keys = App.getElementsKeys(back);
		Arrays.sort(keys);
		// Bundle keys come in no fixed order, so they are sorted before comparing.
		assertEquals(Arrays.asList("count", "link", "obj", "tags"), Arrays.asList(keys));
		int[] codes = new int[keys.length];
		for (int i = 0; i < keys.length; i++)
			codes[i] = App.getElementTypeCode(App.getElementValue(back, keys[i]));
		// In sorted key order the codes pair count with 4, link with 10, obj with -1 and tags with
		// 28.
		assertArrayEquals(new int[] {4, 10, -1, 28}, codes);
	}

	@Test
	public void openURLWithTypeDialsViewsFilesWithTypeAndUrls() throws Exception {
		App app = Engine.start();
		assertTrue(App.openURLWithType("tel:+100", "TEL", false));
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals("Intent { act=android.intent.action.DIAL dat=tel:xxxx flg=0x4000000 }", dial.toString());
		assertEquals("tel:+100", dial.getDataString());

		File file = File.createTempFile("doc", ".pdf");
		// The file starts readable by its owner only; opening it must add read permission for
		// others.
		Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-------"));
		assertTrue(App.openURLWithType(Uri.fromFile(file).toString(), "file", false));
		Intent view = shadowOf(app).getNextStartedActivity();
		// The pdf extension gives the type application/pdf.
		assertEquals("Intent { act=android.intent.action.VIEW dat=file:///... typ=application/pdf flg=0x4000000 }", view.toString());
		assertEquals(Uri.fromFile(file), view.getData());
		assertTrue(Files.getPosixFilePermissions(file.toPath()).contains(PosixFilePermission.OTHERS_READ));

		assertTrue(App.openURLWithType("http://localhost/a", "url", false));
		assertEquals("http://localhost/a", shadowOf(app).getNextStartedActivity().getDataString());
		assertEquals(1, App.sActivityResultCode);
	}

	@Test
	public void openBrowserStartsOnlyWhenBrowserResolves() {
		App app = Engine.start();
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/page"));
		// With no browser resolving the intent, openBrowser returns false and starts nothing; once
		// the package manager resolves it, the view intent is started.
		assertFalse(Utils.openBrowser("http://localhost/page"));
		assertNull(shadowOf(app).getNextStartedActivity());
		android.content.pm.ResolveInfo browser = new android.content.pm.ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = browser.activityInfo.name = "browser";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, browser);
		assertTrue(Utils.openBrowser("http://localhost/page"));
		assertEquals(view.getData(), shadowOf(app).getNextStartedActivity().getData());
	}

	@Test
	public void noActivityFoundGivesFalseAndZeroEvenWhenWaiting() throws Exception {
		Engine.start();
		// With checkActivities on, Robolectric fails starts that no activity resolves, so every
		// start here meets ActivityNotFoundException.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		try {
			assertFalse(App.openURLWithType("http://localhost/", "url", false));
			assertTrue(App.sActivityNotFoundError);

			FutureTask<Integer> task = new FutureTask<>(() -> App.startDeviceApplication("com.example.NONE", "", "", "", "", null, null, true));
			Thread thread = new Thread(task);
			thread.start();
			// The caller posts the start and waits; idling runs the start, which fails and wakes
			// the caller, and the call returns 0.
			while (thread.getState() != Thread.State.WAITING) // the start is posted and the caller waits
				Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(0, (int) task.get(5, TimeUnit.SECONDS));

			// The UI thread reports not-found before the caller waits: the lock held here keeps it from waiting
			FutureTask<Integer> early = new FutureTask<>(() -> App.startDeviceApplication("com.example.NONE", "", "", "", "", null, null, true));
			Thread caller = new Thread(early);
			synchronized (App.sWaitObject) {
				caller.start();
				while (caller.getState() != Thread.State.BLOCKED)
					Thread.sleep(5);
				shadowOf(Looper.getMainLooper()).idle();
			}
			// Once the lock is released, the caller must take in the earlier not-found report and
			// return 0 without waiting for a wake-up.
			Engine.idleUntil(early::isDone);
			assertEquals(0, (int) early.get());
		} finally {
			// Restored so that later cases may start activities nothing resolves.
			shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		}
	}
}
