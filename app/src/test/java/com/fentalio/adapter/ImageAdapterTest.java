/*
 * Tests the image galleries on the company and location screens. When a view of the large image
 * browser is reused for another image before its own image has arrived, no update listener may
 * stay on the company or location. For each screen the test waits for its rows, opens the browser
 * from the gallery, reuses the view of image 0 for image 1, waits for all the images, and then
 * counts the listeners left on the owner.
 */
package com.fentalio.adapter;

import static com.fentalio.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.LinearLayout;

import com.fentalio.activity.CompanyActivity;
import com.fentalio.activity.ImageBrowser;
import com.fentalio.activity.LocationActivity;
import com.fentalio.api.Company;
import com.fentalio.api.Location;
import com.valsaro.moreforme.R;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageAdapterTest {
	/** Opens the image browser from the screen's gallery; the large gallery's view of image 0 is reused for image 1 before image 0 arrives. */
	private static void browseAndRecycle(Gallery gallery) {
		// Clicking item 1 of the screen's gallery opens the image browser.
		gallery.performItemClick(null, 1, 1);
		Gallery large = follow(ImageBrowser.class).findViewById(R.id.imgView);
		BaseAdapter images = (BaseAdapter) large.getAdapter();
		// The view made for image 0 is passed as the view to reuse for image 1, so it changes
		// images while image 0 is still loading.
		View view = images.getView(0, null, large);
		images.getView(1, view, large);
	}

	/** The update listeners that the company or location holds. */
	private static int listeners(Object owner) throws Exception {
		// The private listener list is read by reflection, since the test needs its size.
		Field field = owner.getClass().getDeclaredField("updateListener");
		field.setAccessible(true);
		return ((List<?>) field.get(owner)).size();
	}

	@Test
	public void aViewReusedBeforeItsImageArrivesLeavesNoListenerBehind() throws Exception {
		startApp();
		CompanyActivity.showCompany(caller(), deal("Free coffee", 101));
		CompanyActivity companyScreen = follow(CompanyActivity.class);
		waitFor(() -> ((LinearLayout) companyScreen.findViewById(R.id.DetailLayout)).getChildCount() == 4);
		Gallery gallery = companyScreen.findViewById(R.id.imgGallery);
		Company company = (Company) gallery.getAdapter().getItem(0);
		// Image 0 must not be loaded yet, or the view would not be reused before its image
		// arrives.
		assertFalse(company.isImageLoaded(0));
		browseAndRecycle(gallery);
		waitFor("the company's images", () -> company.isLogoLoaded() && company.isPreviewLoaded(0) && company.isPreviewLoaded(1)
				&& company.isImageLoaded(0) && company.isImageLoaded(1));
		// idle runs the callbacks still queued on the main thread before the listeners are
		// counted.
		idle();
		assertEquals(0, listeners(company));

		// The same check runs on the location screen, whose details fill 7 rows.
		LocationActivity.showLocation(caller(), deal("Free coffee", 101), 0);
		LocationActivity locationScreen = follow(LocationActivity.class);
		waitFor(() -> ((LinearLayout) locationScreen.findViewById(R.id.DetailLayout)).getChildCount() == 7);
		gallery = locationScreen.findViewById(R.id.imgGallery);
		Location location = (Location) gallery.getAdapter().getItem(0);
		assertFalse(location.isImageLoaded(0));
		browseAndRecycle(gallery);
		waitFor("the location's images", () -> location.isLogoLoaded() && location.isPreviewLoaded(0) && location.isPreviewLoaded(1)
				&& location.isImageLoaded(0) && location.isImageLoaded(1));
		idle();
		assertEquals(0, listeners(location));
	}
}
