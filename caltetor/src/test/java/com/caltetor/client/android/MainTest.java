package com.caltetor.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	@Test
	public void startsWithTheAdHolder() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		FrameLayout holder = main.findViewById(R.id.ad_holder);
		assertEquals(1, holder.getChildCount());
		for (int i = 0; i < 30; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
		System.out.println("holder visible " + (holder.getVisibility() == View.VISIBLE));
	}
}
