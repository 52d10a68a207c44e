/*
 * Covers the new-location screen reached from Where. Setup opens Where logged out and clicks its
 * only row, New location, to reach NewLocationActivity. The tests type a query and press search,
 * with GivenGeocoder's results list and fails flag deciding what the lookup returns. They check
 * that a picked address is stored and listed on Where, that an empty result or a failed lookup
 * gives the right dialog, and that Retry works. A last test checks that a result still pending
 * when the screen is recreated lands on the new screen.
 */
package com.fentalio.activity;

import static com.fentalio.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.location.Address;
import android.widget.LinearLayout;

import com.valsaro.moreforme.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** "New location…" on the Where screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GivenGeocoder.class)
public class NewLocationTest {
	/**
	 * Kept so a test can pause and resume Where and see an address stored from the new-location
	 * screen.
	 */
	private ActivityController<SearchLocationActivity> where;
	private ActivityController<NewLocationActivity> screen;
	private NewLocationActivity newLocation;
	private LinearLayout found;

	@Before
	public void setUp() throws Exception {
		newProcess();
		launchToTabs(-1, "");
		where = Robolectric.buildActivity(SearchLocationActivity.class).setup();
		LinearLayout stored = where.get().findViewById(R.id.listAddress);
		// With nothing stored yet, Where's address list holds only the New location row.
		waitFor("the New location row", () -> stored.getChildCount() == 1);
		stored.getChildAt(0).performClick();
		screen = followController(NewLocationActivity.class);
		newLocation = screen.get();
		found = newLocation.findViewById(R.id.listAddress);
	}

	/**
	 * Enters text and presses search; results reach found some time later, so callers wait on its
	 * child count.
	 */
	private void search(String text) {
		type(newLocation, R.id.txtWhere, text);
		click(newLocation, R.id.btnSearch);
	}

	@Test
	public void aGeocoderSearchListsAddressesAndAPickedOneIsStoredAndShownOnWhere() throws Exception {
		GivenGeocoder.results.add(address("Hauptplatz 1", "8010 Graz", 47.0708, 15.4382));
		GivenGeocoder.results.add(address("Europaplatz 1", "8020 Graz", 47.0723, 15.4167));
		search("Graz");
		waitFor("addresses", () -> found.getChildCount() == 2);
		// Each row shows street, then postcode and city, joined by a comma and a space.
		assertEquals("Europaplatz 1, 8020 Graz", rowText(found.getChildAt(1)));
		found.getChildAt(1).performClick();
		// Picking an address closes the new-location screen.
		assertTrue(newLocation.isFinishing());

		where.pause().resume();
		LinearLayout stored = where.get().findViewById(R.id.listAddress);
		// After resume, Where lists the stored address first, followed by the New location row,
		// two rows in all.
		waitFor("the stored address", () -> stored.getChildCount() == 2);
		assertEquals("Europaplatz 1, 8020 Graz", rowText(stored.getChildAt(0)));
	}

	@Test
	public void noneFoundOrAFailedLookup() throws Exception {
		search("Atlantis");
		// No results are queued, so the lookup finds nothing and the no-location dialog appears.
		waitFor("dialog", () -> dialog() != null && dialog().isShowing());
		assertEquals(newLocation.getString(R.string.no_loc_found), message(dialog()));

		GivenGeocoder.fails = true;
		search("Graz");
		waitFor("error dialog", () -> message(dialog()).equals(newLocation.getString(R.string.error_connecting)));
		GivenGeocoder.fails = false;
		GivenGeocoder.results.add(address("Hauptplatz 1", "8010 Graz", 47.0708, 15.4382));
		// The positive button retries the search, which now succeeds with the queued Graz address.
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		waitFor("address after Retry", () -> found.getChildCount() == 1);
	}

	@Test
	public void aSearchStillRunningWhenTheDeviceTurnsShowsOnTheNewScreen() throws Exception {
		CountDownLatch turned = new CountDownLatch(1);
		// A results list whose toArray waits on the latch holds back the geocoder's answer until
		// after the recreate. The ten-second bound stops a stuck run from hanging.
		GivenGeocoder.results = new ArrayList<Address>(List.of(address("Hauptplatz 1", "8010 Graz", 47.0708, 15.4382))) {
			@Override
			public Object[] toArray() { // the geocoder answers only after the turn
				try {
					turned.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
				return super.toArray();
			}
		};
		search("Graz");
		screen.recreate();
		turned.countDown();
		// screen.get() now gives the recreated activity, so the pending result must reach its
		// list, not the old one.
		LinearLayout shown = screen.get().findViewById(R.id.listAddress);
		waitFor("the address on the new screen", () -> shown.getChildCount() == 1);
		assertEquals("Hauptplatz 1, 8010 Graz", rowText(shown.getChildAt(0)));
	}
}
