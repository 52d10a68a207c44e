package com.caltetor.client.android;

import static com.caltetor.client.android.SdkTestSupport.*;

import android.content.Intent;
import android.widget.ImageView;
import com.caltetor.client.android.view.CaltetorSurface;
import com.caltetor.client.android.view.CaltetorView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ExploreTest {
	@Test @Config(qualifiers = "hdpi")
	public void explore() throws Exception {
		Main main = Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		CaltetorView banner = all(main.getWindow().getDecorView(), CaltetorView.class).get(0);
		CaltetorSurface surface = all(main.getWindow().getDecorView(), CaltetorSurface.class).get(0);
		waitForAd(banner);
		answerSlider(banner, surface, 200);
		ImageView tab = (ImageView) surface.getChildAt(0);
		System.out.println("DBG density " + main.getResources().getDisplayMetrics().density + " tab " + tab.getDrawable().getIntrinsicWidth() + " logo " + ((ImageView) banner.getChildAt(0)).getDrawable().getIntrinsicWidth());
	}
}
