/*
 * Checks the Where screen opened from the Featured tab's address header. With a real fix, deal 102
 * is third in the featured list. Picking a stored Graz address makes it the location, closes
 * Where, and reloads the list with 106 third. A new Where then shows that address ticked. Choosing
 * nearby clears the user location and brings 102 back to third. The third featured id serves as a
 * marker of which location the list was loaded for.
 */
package com.fentalio.activity;

import static com.fentalio.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.fentalio.api.controller.VoucherController;
import com.fentalio.position.LocationProvider;
import com.fentalio.position.LocationProviderServiceSingleton;
import com.fentalio.storage.FentalioStorage;
import com.valsaro.moreforme.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** "Where", from the Featured tab's address header. */
@RunWith(RobolectricTestRunner.class)
public class SearchLocationTest {
	/**
	 * Whether the row's selection box is ticked.
	 */
	private static boolean checked(View row) {
		return ((CheckBox) row.findViewById(R.id.cbxSelected)).isChecked();
	}

	@Test
	public void nearbyWithARealFixOrAStoredAddressBecomesTheLocationAndTheTabReloads() throws Exception {
		newProcess();
		FeaturedTabActivity featured = openTab(launchToTabs(-1, ""), R.string.tabname_featured, FeaturedTabActivity.class);
		VoucherController deals = VoucherController.getInstance(featured);
		waitFor("deals at the fix", () -> featured.getListAdapter().getCount() > 1);
		assertEquals("third nearest to the fix", 102, deals.getFeaturedObjects().get(2).getId());
		// Storing an address first gives Where two address rows: the stored one and New location.
		FentalioStorage.getInstance().addSearchLocation(address("Hauptplatz 1", "8010 Graz", 47.0708, 15.4382));

		featured.findViewById(R.id.txtLocation).performClick();
		SearchLocationActivity where = follow(SearchLocationActivity.class);
		LinearLayout addresses = where.findViewById(R.id.listAddress);
		waitFor("stored addresses", () -> addresses.getChildCount() == 2);
		View nearby = ((LinearLayout) where.findViewById(R.id.listNearby)).getChildAt(0);
		// Before any address is picked, nearby is enabled and selected.
		assertTrue(nearby.isEnabled());
		assertTrue(checked(nearby));
		// Picking the stored address sets its coordinates as the location and finishes Where.
		addresses.getChildAt(0).performClick();
		LocationProvider location = LocationProviderServiceSingleton.getInstance();
		assertEquals(47.0708, location.getCurrentLocation().getLatitude(), 1e-6);
		assertTrue(where.isFinishing());
		// Waits until the reload has ended, not just started, before reading the third deal.
		waitFor("deals around Graz", () -> !deals.isGettingFeaturedObjects() && deals.getFeaturedObjects().get(2).getId() == 106);

		where = Robolectric.buildActivity(SearchLocationActivity.class).setup().get();
		LinearLayout again = where.findViewById(R.id.listAddress);
		waitFor("stored addresses", () -> again.getChildCount() == 2);
		// The picked address stays selected on a new Where screen, and nearby is no longer ticked.
		assertTrue(checked(again.getChildAt(0)));
		nearby = ((LinearLayout) where.findViewById(R.id.listNearby)).getChildAt(0);
		assertFalse(checked(nearby));
		nearby.performClick();
		// Choosing nearby clears the user location, so the list goes back to the fix.
		assertNull(location.getUserLocation());
		waitFor("deals at the fix again", () -> !deals.isGettingFeaturedObjects() && deals.getFeaturedObjects().get(2).getId() == 102);
	}
}
