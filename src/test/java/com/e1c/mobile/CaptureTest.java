/*
 * Exercises CaptureActivity from the engine's show call through camera preview, focus and shot to
 * the NativeOnResult log line, and covers back, a video start that fails, and leaving the app
 * during audio recording. The show and open helpers call CaptureActivity.show with a numeric
 * handle, then build the activity from the intent App started. That handle comes back as the first
 * field of the result, so each test can tell its result apart. The camera is read from
 * CaptureActivity's static mCamera by reflection.
 */
package com.e1c.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/** A photo capture reports its file to the engine; back reports no file. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class CaptureTest {
	/**
	 * Opens a back-camera photo capture with zero width and height and returns the activity once
	 * it is set up.
	 */
	static CaptureActivity show(App app, long nativeStruct) {
		CaptureActivity.show(nativeStruct, CaptureActivity.MODE_PHOTO, CaptureActivity.CAMERA_TYPE_BACK, 0, 0, 90, false);
		// show only starts an intent; building the activity from that intent and calling setup
		// runs it through create, start and resume.
		return Robolectric.buildActivity(CaptureActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
	}

	@Test
	public void photoReportsItsFileAndBackReportsNone() throws Exception {
		App app = Engine.start();
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		CaptureActivity capture = show(app, 5);
		// mCamera is a private static field, so it is read by reflection with no instance.
		Field field = CaptureActivity.class.getDeclaredField("mCamera");
		field.setAccessible(true);
		Camera camera = (Camera) field.get(null);

		// The surface appears: the preview starts on it.
		ViewGroup layout = (ViewGroup) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
		// The preview is the layout's first child; surfaceCreated is called by hand because no
		// real surface is ever made.
		CameraPreview preview = (CameraPreview) layout.getChildAt(0);
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(preview.getHolder());
		assertTrue(shadowOf(camera).isPreviewing());

		// A tap focuses; the camera then delivers its JPEG.
		((ViewGroup) layout.getChildAt(1)).getChildAt(0).performClick();
		// The tap only requests focus; the picture callback is then invoked directly below.
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A 4x3 JPEG: after saving, a height of 4 shows the photo was turned a quarter.
		Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		capture.onPictureTaken(jpeg.toByteArray(), camera);

		List<String> results = Engine.calls("NativeOnResult");
		assertEquals(1, results.size());
		// The regex keeps only the path; a line of any other shape is left whole, and reading it
		// as a file then fails.
		String file = results.get(0).replaceAll("^NativeOnResult\\(5, (.*\\.jpg), image/jpeg, 0\\)$", "$1");
		byte[] saved = Files.readAllBytes(Paths.get(file));
		assertEquals(4, BitmapFactory.decodeByteArray(saved, 0, saved.length).getHeight()); // turned a quarter for portrait
		// After a result the activity finishes and releases the camera.
		assertTrue(capture.isFinishing());
		assertTrue(shadowOf(camera).isReleased());

		Engine.clear();
		// Back with no shot reports null path and null type for handle 6.
		show(app, 6).onBackPressed();
		assertEquals("NativeOnResult(6, null, null, 0)", Engine.calls("NativeOnResult").get(0));
	}

	/**
	 * Like show but returns the controller, so a test can drive lifecycle steps such as pause;
	 * results carry handle 8.
	 */
	static ActivityController<CaptureActivity> open(App app, int mode, int width, int height) {
		CaptureActivity.show(8, mode, CaptureActivity.CAMERA_TYPE_BACK, width, height, 0, false);
		return Robolectric.buildActivity(CaptureActivity.class, shadowOf(app).getNextStartedActivity()).setup();
	}

	@Test
	public void photoSizeMissingFromTheCameraIsTakenOfTheSameAspect() {
		App app = Engine.start();
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		// The picture sizes are set before the activity opens camera 0; 1280x720 is not among
		// them.
		Camera.open(0).getParameters().set("picture-size-values", "1920x1080,1280x960,640x480");
		open(app, CaptureActivity.MODE_PHOTO, 1280, 720);
		Camera camera = ReflectionHelpers.getStaticField(CaptureActivity.class, "mCamera");
		// 1280x720 is 16:9; of the listed sizes only 1920x1080 shares that aspect, while 1280x960
		// and 640x480 are 4:3.
		assertEquals("1920x1080", camera.getParameters().get("picture-size"));
	}

	@Test
	public void videoThatFailsToStartLeavesThePreviewAndTheButtonForAnotherTry() {
		App app = Engine.start();
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		CaptureActivity capture = open(app, CaptureActivity.MODE_VIDEO, 0, 0).get();
		Camera camera = ReflectionHelpers.getStaticField(CaptureActivity.class, "mCamera");
		ImageButton button = ReflectionHelpers.getField(capture, "mCaptureButton");
		camera.startPreview(); // as once the preview's surface is up
		button.performClick(); // the camera has no camcorder profile here, so the recorder's setup fails
		// A failed recorder setup must leave the preview running and the button clickable, with no
		// result reported.
		assertTrue(shadowOf(camera).isPreviewing());
		assertTrue(button.hasOnClickListeners());
		assertTrue(Engine.calls("NativeOnResult").isEmpty());
	}

	@Test
	public void recordingRunningWhenTheAppIsLeftIsReported() {
		App app = Engine.start();
		ActivityController<CaptureActivity> controller = open(app, CaptureActivity.MODE_AUDIO, 0, 0);
		CaptureActivity capture = controller.get();
		((ImageButton) ReflectionHelpers.getField(capture, "mCaptureButton")).performClick();
		// Pausing with a recording under way ends the capture: one result with the 3gp file and
		// audio/3gpp, and the activity finishes.
		controller.pause();
		List<String> results = Engine.calls("NativeOnResult");
		assertEquals(1, results.size());
		// The message argument shows the actual line when the pattern does not match.
		assertTrue(results.get(0), results.get(0).matches("NativeOnResult\\(8, .*\\.3gp, audio/3gpp, 0\\)"));
		assertTrue(capture.isFinishing());
	}
}
