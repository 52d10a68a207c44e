package com.caltetor.client.android;

import static com.caltetor.client.android.SdkTestSupport.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.caltetor.client.android.view.CaltetorView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The SDK sample's start command (not part of the test run): launches Main the way the launcher
 * does, lets the offline test-mode server's slider question render, prints the texts on the screen
 * and writes a picture of it to target/caltetor-main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartSample {
	@Test
	public void start() throws Exception {
		Main main = Robolectric.buildActivity(Main.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		CaltetorView banner = all(main.getWindow().getDecorView(), CaltetorView.class).get(0);
		waitFor("the slider question", () -> isSlider(banner));
		idle(2000);

		View screen = main.getWindow().getDecorView();
		System.out.println("Screen texts:");
		for (String text : texts(screen)) System.out.println("  " + text);
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		File file = new File("target", "caltetor-main.png");
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + file.getAbsolutePath());
	}
}
