/*
 * Drives App through Robolectric to check three start paths: a configurator broadcast whose
 * template path and debug URL reach the engine's init call, a logo asset folder with no splash
 * image, and a library load failure that ends in an error dialog. Each test calls Engine.start,
 * which resets App.sActivity and the view cache and idles the main looper until App.mContent is
 * set, so no activity is shared between tests. Engine calls are checked as log lines tagged
 * Engine.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The start, and the error dialog when the engine can't load. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void startFromConfiguratorRunsEngineInitWithTemplateAndShowsFirstScreenUnderTheSplash() {
		// The broadcast is handled with no activity alive, the same state Engine.start sets up
		// before it builds App.
		App.sActivity = null;
		Intent intent = new Intent(Starter.START_FROM_CONFIGURATOR)
				.putExtra(Starter.TEMPLATE_PATH, "/sdcard/tpl").putExtra(Starter.DEBUGURL, "http://localhost:1560");
		new Starter().onReceive(RuntimeEnvironment.getApplication(), intent);

		// The template path and debug URL stored by the receiver must flow from here into
		// NativeAppInit, in that order.
		App app = Engine.start();

		assertEquals(1, Engine.calls("NativeLoadLibs").size());
		assertEquals("NativeAppInit(/sdcard/tpl, http://localhost:1560)", Engine.calls("NativeAppInit").get(0));
		// Init consumes the stored template path, so a later plain start does not reuse it.
		assertNull(Starter.sTemplatePath);
		assertTrue(app.mContent instanceof UIView);
		assertSame(app.mContainer, app.mContent.getParent());
		// The splash stays on top of the first screen: the logo image from assets/logo.
		UIView splash = (UIView) app.mContent.getChildAt(app.mContent.getChildCount() - 1);
		// 320 is the width expected of the splash bitmap chosen from assets/logo for this screen,
		// which proves the image splash was picked.
		assertEquals(320, ((android.graphics.Bitmap) splash.mImage).getWidth());
	}

	@Test
	public void logoFolderWithoutSplashImageGivesTheTextSplash() throws Exception {
		App app = Engine.start();
		File apk = new File(app.getCacheDir(), "logos.zip"); // assets/logo holds one file, not logo_WxH.png
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("assets/logo/readme.txt"));
		}
		// The AssetManager is built and fed by reflection because the zip is not an installed
		// package; addAssetPath makes its assets folder visible.
		AssetManager assets = AssetManager.class.getConstructor().newInstance();
		AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
		// chooseSplash takes no context, so an anonymous App whose getAssets returns the zip's
		// assets is how it is pointed at that folder.
		App.sActivity = new App() {
			@Override public AssetManager getAssets() { return assets; }
		};
		assertNull(Utils.chooseSplash(320, 480)); // so getSplash shows its text instead
	}

	@Test
	public void engineThatCannotLoadShowsErrorDialogWhoseButtonFinishes() {
		App app = Engine.start();
		app.onPrepareError();
		// Runs any work that onPrepareError posted to the main looper before the dialog is looked
		// up.
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(app.getString(R.string.error), shadowOf(dialog).getTitle().toString());
		assertEquals(app.getString(R.string.err_libs), shadowOf(dialog).getMessage().toString());
		assertEquals(app.getString(R.string.exit), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// Clicking the Exit button must finish the activity; idling again lets any work posted by
		// the click run first.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(app.isFinishing());
	}
}
