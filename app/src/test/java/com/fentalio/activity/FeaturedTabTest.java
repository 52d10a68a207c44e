/*
 * Each test starts a new process and opens the tab host, with GivenGeocoder answering location
 * lookups with one fixed address. The first test loads the Featured tab's first page: row 0 is the
 * promotion teasers, and the header shows the address's second line. It then scrolls for the next
 * page and opens a deal with a tap. The second test fails every request, expects the connection
 * error dialog, and after Retry expects the first page.
 */
package com.fentalio.activity;

import static com.fentalio.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.fentalio.api.controller.VoucherController;
import com.valsaro.moreforme.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The Featured tab. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GivenGeocoder.class)
public class FeaturedTabTest {
	/**
	 * Made fresh in setUp, so each test begins on a new tab host.
	 */
	private FentalioTabHost tabs;

	@Before
	public void setUp() throws Exception {
		newProcess();
		// Queued before launchToTabs, so the address is ready when the tab looks up the location.
		GivenGeocoder.results.add(address("Stephansplatz 1", "1010 Wien", LAT, LNG));
		tabs = launchToTabs(-1, "");
	}

	@Test
	public void dealsAndPromotionsTheNextPageAndATapOpensTheDeal() throws Exception {
		FeaturedTabActivity featured = openTab(tabs, R.string.tabname_featured, FeaturedTabActivity.class);
		VoucherController deals = VoucherController.getInstance(featured);
		ListView list = featured.getListView();
		waitFor("first page", () -> featured.getListAdapter().getCount() == 5);
		assertNull("row 0 holds the promotion teasers", featured.getListAdapter().getItem(0));
		assertTrue(deals.getPromotionObjects().size() > 0);
		TextView header = featured.findViewById(R.id.txtLocation);
		waitFor("address header", () -> header.getText().toString().equals("1010 Wien"));

		// Reports a scroll where first plus visible rows reach the total (0 + 6 of 6), the
		// position at which this test expects the next page to be asked for.
		featured.onScroll(list, 0, 6, 6);
		// The count going from 5 to 9 shows the second page adding four rows.
		waitFor("next page", () -> featured.getListAdapter().getCount() == 9);

		// Builds a real row view for position 1, the first deal below the teaser row, because
		// performItemClick needs a view.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		nextStarted(VoucherDetailActivity.class);
	}

	@Test
	public void aFailedCallOffersRetryAndRetryCallsAgain() throws Exception {
		// Not in try-with-resources: the filter must stay on until the dialog shows and be closed
		// by hand before Retry, so the call made again can succeed.
		AutoCloseable down = failRequests("");
		FeaturedTabActivity featured = openTab(tabs, R.string.tabname_featured, FeaturedTabActivity.class);
		waitFor("error dialog", () -> dialog() != null && dialog().isShowing());
		assertEquals(featured.getString(R.string.error_connecting), message(dialog()));
		down.close();
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		waitFor("deals after Retry", () -> featured.getListAdapter().getCount() == 5);
	}
}
