package com.e1c.mobile;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/**
 * The program's start under Robolectric, which plays Android: launches App, waits for the engine's
 * first screen, prints what reached the engine and writes the window to target/screen.png.
 * Run with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Engine.start();
		for (String line : Engine.calls())
			System.out.println("Engine: " + line);
		Bitmap screen = App.createSnapshot();
		// The path is relative to the working directory; under mvn that is the project root, whose
		// target directory the build makes.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			// PNG is lossless, so the quality of 100 has no effect.
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen " + screen.getWidth() + "x" + screen.getHeight() + " written to target/screen.png");
	}
}
