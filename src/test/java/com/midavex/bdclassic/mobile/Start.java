/*
 * Opens a ready app with every voice, draws its window's decor view into a bitmap and saves that
 * bitmap as a PNG.
 */
package com.midavex.bdclassic.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): opens the app as its launcher would, with the host's part played by
 * Robolectric, and writes what the screen shows to target/screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		View decor = Host.open().get().getWindow().getDecorView();
		// The width and height come from the layout that setup already ran inside open. Native
		// graphics mode makes the drawing produce real pixels.
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(screen));
		// The path is relative to the working directory, and opening the file fails if the target
		// directory does not exist.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
