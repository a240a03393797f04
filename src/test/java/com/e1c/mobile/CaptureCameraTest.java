package com.e1c.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

/** A photo from the back camera opened in place of the front one. */
@RunWith(RobolectricTestRunner.class)
public class CaptureCameraTest {
	@After
	public void clearCameras() {
		// ShadowCamera keeps camera infos statically, so they are cleared for the next test.
		ShadowCamera.clearCameraInfo();
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	@Test
	public void frontCameraThatFailsToOpenGivesBackCameraPhotoTurnedForTheBackOne() throws Exception {
		App app = Engine.start();
		// Id 0 faces back and id 1 faces front, as CameraInfo's facing values.
		for (int facing = 0; facing < 2; facing++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = facing;
			ShadowCamera.addCameraInfo(facing, info);
		}
		// The front camera is busy: opening it throws, as the platform does
		((Map) ReflectionHelpers.getStaticField(ShadowCamera.class, "cameraParameters")).put(1, "busy");
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
		CaptureActivity.show(7, CaptureActivity.MODE_PHOTO, CaptureActivity.CAMERA_TYPE_FRONT, 0, 0, 90, false);
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		// Opening id 1 failed, so id 0, the back camera, is the one last opened.
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());

		// The camera delivers a 16x8 picture, left half red, right half blue
		Bitmap picture = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		Paint red = new Paint();
		red.setColor(Color.RED);
		new Canvas(picture).drawRect(0, 0, 8, 8, red);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
		// The shadow camera takes no picture, so the JPEG goes straight to the callback.
		capture.onPictureTaken(jpeg.toByteArray(), (Camera) ReflectionHelpers.getStaticField(CaptureActivity.class, "mCamera"));

		// Split on ", ": the path is second and the MIME type third.
		String[] result = Engine.calls("NativeOnResult").get(0).split(", ");
		assertEquals("image/jpeg", result[2]);
		// A back camera's portrait photo is turned a quarter right, so the left half comes on top
		byte[] file = Files.readAllBytes(Paths.get(result[1]));
		Bitmap photo = BitmapFactory.decodeByteArray(file, 0, file.length);
		// Turned a quarter, the 16x8 picture becomes 8 wide and 16 high.
		assertEquals(8, photo.getWidth());
		// Pixel (4, 2) lies in the top half, which must be red; the bounds allow for JPEG loss.
		assertTrue(Color.red(photo.getPixel(4, 2)) > 200 && Color.blue(photo.getPixel(4, 2)) < 60);
	}
}
