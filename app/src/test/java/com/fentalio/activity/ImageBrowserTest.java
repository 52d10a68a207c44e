/*
 * Opens the company screen for deal 109 and clicks its second gallery image, which opens the image
 * browser on City Spa with three images. The browser's preview strip and large gallery must both
 * start at position 1. A preview click must move the large gallery, and each drag on the large
 * gallery must move both one image back. The drag helper feeds the gallery a slow series of touch
 * events, as a finger would.
 */
package com.fentalio.activity;

import static com.fentalio.TestApp.*;
import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.LinearLayout;

import com.valsaro.moreforme.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageBrowserTest {
	@Test
	public void previewStripAndLargeGalleryStayInStep() throws Exception {
		startApp();
		CompanyActivity.showCompany(caller(), deal("manicure", 109));
		CompanyActivity company = follow(CompanyActivity.class);
		waitFor(() -> ((LinearLayout) company.findViewById(R.id.DetailLayout)).getChildCount() > 0);
		Gallery companyGallery = company.findViewById(R.id.imgGallery);
		// Position 1 is the image both browser galleries are expected to open on.
		companyGallery.performItemClick(null, 1, 1);

		ImageBrowser browser = follow(ImageBrowser.class);
		assertEquals("City Spa", text(browser, R.id.txtTitle));
		Gallery preview = browser.findViewById(R.id.imgPreview);
		Gallery large = browser.findViewById(R.id.imgView);
		assertEquals(3, large.getAdapter().getCount());
		waitFor(() -> preview.getSelectedItemPosition() == 1 && large.getSelectedItemPosition() == 1);

		preview.performItemClick(null, 2, 2);
		waitFor(() -> large.getSelectedItemPosition() == 2);
		// Dragging from x 50 to x 300, left to right, goes back one image: first from 2 to 1, then
		// from 1 to 0.
		drag(large, 50, 300);
		waitFor(() -> large.getSelectedItemPosition() == 1 && preview.getSelectedItemPosition() == 1);
		drag(large, 50, 300);
		waitFor(() -> large.getSelectedItemPosition() == 0 && preview.getSelectedItemPosition() == 0);
	}

	/** A slow swipe of a finger across the view. */
	private static void drag(View view, float fromX, float toX) {
		// All events share one down time t and are stamped 100 ms apart, so the swipe reads as
		// slow, not as a fling.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		for (int i = 1; i <= 10; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, toX, 100, 0));
	}
}
