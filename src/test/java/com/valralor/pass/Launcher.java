package com.valralor.pass;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as the launcher does (mvn -q test -Dtest=Launcher): starts the server stand-in
 * (stubs/) on localhost:3000, launches the MAIN/LAUNCHER activity, runs the main looper until the
 * splash has handed over, prints the screen now showing and writes a screenshot of it to
 * target/screenshot.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher extends ServerTest {

	@Test
	public void start() throws Exception {
		Activity shown = launch();
		System.out.println("Showing: " + shown.getClass().getName());
		View decor = shown.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File("target/screenshot.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}
}
