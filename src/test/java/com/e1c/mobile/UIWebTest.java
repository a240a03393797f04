package com.e1c.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The engine's web view loading pages, following links, focused and touched. */
@RunWith(RobolectricTestRunner.class)
public class UIWebTest {
	/** The engine's create and doSync of a 60 x 60 web view at (40, 40) of the shown root. */
	static UIWeb shown(boolean touch) {
		Engine.start();
		UIWeb web = (UIWeb) UIWeb.create(13);
		web.doSync(true, touch, false, false, false, 0, 0, false, 0, false, 0, true, 0, 0, 60, 60, true, 40, 40,
				false, 0, false, 1, 1, false, 1, false, null, null, false, 0, false, 0, 0, 0, 0, false, 0, false, false,
				false, 0, 0);
		// Robolectric's WebView hands setFrame to a provider it lacks, so layout() leaves it at
		// 0 x 0; the test gives it the frame UIWeb asked for.
		web.setLeft(10);
		web.setTop(10);
		web.setRight(70);
		web.setBottom(70);
		// A 60 x 60 frame centred at (40, 40) spans 10 to 70 on each axis, which is what the
		// setters above give it. show also clears the recorded engine calls, so each test sees
		// only its own.
		ViewsTest.show(0, web);
		return web;
	}

	@Test
	public void linkGoesToEngineAndFinishedPageIsReported() {
		UIWeb web = shown(true);

		web.loadHTMLString("<a href='http://localhost/next'>next</a>");
		WebViewClient client = shadowOf(web).getWebViewClient();
		// True means the web view does not follow the link itself; the engine hears of it as
		// NativeOnLoadStarting.
		boolean taken = client.shouldOverrideUrlLoading(web, "http://localhost/next");
		client.onPageFinished(web, "http://localhost/next");

		ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
		assertEquals("<a href='http://localhost/next'>next</a>", page.data);
		assertEquals("text/html", page.mimeType);
		assertTrue(taken);
		assertEquals("[NativeOnLoadStarting(13, http://localhost/next), NativeOnLoadComplete(13, http://localhost/next)]",
				Engine.calls().toString());
	}

	@Test
	public void fileIsLoadedWithTheTypeOfItsExtensionAndMissingFileFails() throws Exception {
		UIWeb web = shown(true);
		File file = File.createTempFile("page", ".txt");
		Files.write(file.toPath(), "plain words".getBytes("UTF-8"));

		boolean loaded = web.loadFile(file.getPath(), "txt");
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();

		assertTrue(loaded);
		assertEquals("plain words", page.data);
		assertEquals("text/plain", page.mimeType);
		// A missing file gives false rather than an exception, and an extension with no known type
		// falls back to text/html.
		assertFalse(web.loadFile(file.getPath() + ".gone", "txt"));
		web.loadData("<b>x</b>", "unknownext");
		assertEquals("text/html", shadowOf(web).getLastLoadDataWithBaseURL().mimeType);
	}

	@Test
	public void focusAndTouchesReachEngineUntilDetached() {
		UIWeb web = shown(true);

		// Robolectric's WebView hands focus requests to the missing provider; the test makes the
		// focus change Android would.
		web.onFocusChanged(true, View.FOCUS_DOWN, null);
		// (20, 25) of the root lies inside the web view's 10..70 frame. The engine gets those root
		// coordinates, not the view's own (10, 15).
		ViewsTest.touch(App.sActivity, MotionEvent.ACTION_DOWN, 20, 25);
		web.detachNative();
		// Once detached, the loss of focus no longer reaches the engine, so only the gain is
		// recorded.
		web.onFocusChanged(false, View.FOCUS_DOWN, null);

		assertEquals("[NativeOnFocusChanged(13, true), NativeOnTouchEvent(13, 0, 0, 1, int[10]{0, 0, 0...}, "
				+ "float[10]{20, 0, 0...}, float[10]{25, 0, 0...}, true)]", Engine.calls().subList(0, 2).toString());
		assertEquals(1, Engine.calls("NativeOnFocusChanged").size());
	}

	@Test
	public void borderWidthWithTheDefaultColorDrawsNoBorder() {
		UIWeb.sStrokePaint = null; // as before any web view had a border color
		UIWeb web = shown(true);
		web.doSync(false, false, false, false, true, 0, 2, false, 0, false, 0, false, 0, 0, 0, 0, false, 0, 0,
				false, 0, false, 1, 1, false, 1, false, null, null, false, 0, false, 0, 0, 0, 0, false, 0, false, false,
				false, 0, 0);
		Bitmap frame = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
		web.draw(new Canvas(frame));
		// The corner, where a border would be drawn, stays transparent.
		assertEquals(0, frame.getPixel(0, 0));
	}
}
