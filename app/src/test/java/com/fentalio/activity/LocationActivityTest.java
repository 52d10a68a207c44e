/*
 * Drives the location detail screen for deal 101 under Robolectric and checks each thing it
 * offers. The test waits for the detail rows to appear, then clicks them in layout order: title,
 * street, city, call, mail, opening hours and deals. Each click is checked through the intent or
 * activity it starts, which the TestApp helpers pick up. The image gallery and the deal list
 * reached from the last row are followed the same way. The fixed child indexes tie the test to
 * that row order.
 */
package com.fentalio.activity;

import static com.fentalio.TestApp.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.Gallery;
import android.widget.LinearLayout;

import com.valsaro.moreforme.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LocationActivityTest {
	@Test
	public void showLocationShowsAddressCallMailHoursDealsAndImages() throws Exception {
		startApp();
		LocationActivity.showLocation(caller(), deal("Free coffee", 101), 0);
		LocationActivity screen = follow(LocationActivity.class);
		LinearLayout rows = screen.findViewById(R.id.DetailLayout);
		// The rows are filled after the screen starts, so the test waits for all seven before
		// reading any index; reading earlier could hit a missing child.
		waitFor(() -> rows.getChildCount() == 7);
		assertEquals("Cafe Central Demo - Herrengasse", rowText(rows.getChildAt(0)));
		assertEquals("Herrengasse 14", rowText(rows.getChildAt(1)));
		assertEquals("1010 Wien", rowText(rows.getChildAt(2)));

		rows.getChildAt(3).performClick();
		Intent call = nextStarted(null);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+43 1 5333763", call.getDataString());

		rows.getChildAt(4).performClick();
		// The mail row starts an intent that wraps the send intent in its EXTRA_INTENT extra, so
		// the action and recipient are read from the inner intent.
		Intent mail = nextStarted(null).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "herrengasse@cafe-central.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		assertEquals(screen.getString(R.string.openinghours), text(rows.getChildAt(5), R.id.txtTitle));
		// The hours row's text spans seven lines, counted by splitting on the newline.
		assertEquals(7, rowText(rows.getChildAt(5)).split("\n").length);

		Gallery gallery = screen.findViewById(R.id.imgGallery);
		assertEquals(2, gallery.getAdapter().getCount());
		// Clicking the first gallery image opens the image browser, titled with the location's
		// name.
		gallery.performItemClick(gallery.getSelectedView(), 0, 0);
		assertEquals("Cafe Central Demo - Herrengasse", text(follow(ImageBrowser.class), R.id.txtTitle));

		rows.getChildAt(6).performClick();
		// The deals row starts its list some time after the click, so the test waits until a
		// started activity is recorded before following it.
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		ActivityController<VoucherListActivity> list = followController(VoucherListActivity.class);
		// deals 101 and 102 are offered at Herrengasse; they stay after sorting and after coming back
		assertEquals(2, list.get().getListAdapter().getCount());
		shadowOf(list.get()).clickMenuItem(Menu.FIRST + 10);
		assertEquals(2, list.get().getListAdapter().getCount());
		list.pause().resume();
		assertEquals(2, list.get().getListAdapter().getCount());
	}
}
