/*
 * Opens the company screen for deal 101 and waits for its four detail rows: name, description,
 * website and the vouchers row. Clicking the website row must start a VIEW intent on the site's
 * address. Clicking the second gallery image opens ImageBrowser under the company name. Clicking
 * the vouchers row opens a voucher list whose three entries must survive a pause and resume and a
 * menu click.
 */
package com.fentalio.activity;

import static com.fentalio.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valsaro.moreforme.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CompanyActivityTest {
	@Test
	public void showCompanyShowsTheCompanyItsWebsiteItsDealsAndItsImages() throws Exception {
		startApp();
		CompanyActivity.showCompany(caller(), deal("Free coffee", 101));
		CompanyActivity screen = follow(CompanyActivity.class);
		LinearLayout rows = screen.findViewById(R.id.DetailLayout);
		// The rows arrive from an asynchronous load, so the test polls for all four before reading
		// any of them.
		waitFor(() -> rows.getChildCount() == 4);
		assertEquals("Cafe Central Demo", rowText(rows.getChildAt(0)));
		assertEquals("A classic Viennese coffee house since 1876 (made up).", rowText(rows.getChildAt(1)));
		ImageView logo = screen.findViewById(R.id.imgLogo);
		waitFor(() -> logo.getDrawable() != null);

		rows.getChildAt(2).performClick();
		Intent browser = nextStarted(null);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.cafe-central.example/", browser.getDataString());

		Gallery gallery = screen.findViewById(R.id.imgGallery);
		assertEquals(2, gallery.getAdapter().getCount());
		// Clicks position 1, the second of the two gallery images.
		gallery.performItemClick(gallery.getSelectedView(), 1, 1);
		ImageBrowser images = follow(ImageBrowser.class);
		assertEquals("Cafe Central Demo", text(images, R.id.txtTitle));

		assertEquals(app().getString(R.string.show_vouchers), rowText(rows.getChildAt(3)));
		rows.getChildAt(3).performClick();
		// The vouchers row starts the list only after its own work, so the test waits until an
		// activity has been started before following it.
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		ActivityController<VoucherListActivity> list = followController(VoucherListActivity.class);
		// Cafe Central's deals 101, 102 and 111; they stay after coming back and after sorting
		assertEquals(3, list.get().getListAdapter().getCount());
		list.pause().resume();
		assertEquals(3, list.get().getListAdapter().getCount());
		// The count check right after this click shows that the menu item keeps every row.
		shadowOf(list.get()).clickMenuItem(Menu.FIRST + 11);
		assertEquals(3, list.get().getListAdapter().getCount());
	}
}
