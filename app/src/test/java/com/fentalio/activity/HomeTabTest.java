/*
 * Each test starts a new process and opens the Home tab. The first test, with no location set,
 * expects five category rows with dividers between them, a Button in the top row and the
 * redeemable section hidden. Tapping the Food & Drink row opens a voucher list whose loaded deals
 * must all be among 101, 102, 108 and 111. The second test sets a location next to a shop and
 * expects a redeemable entry for two deals above the categories; tapping it opens a voucher list.
 */
package com.fentalio.activity;

import static com.fentalio.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.fentalio.api.FentalioObject;
import com.fentalio.api.controller.CategoryController;
import com.fentalio.position.LocationProviderServiceSingleton;
import com.valsaro.moreforme.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Home tab. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {
	private FentalioTabHost tabs;

	@Before
	public void setUp() throws Exception {
		newProcess();
		tabs = launchToTabs(-1, "");
	}

	@Test
	public void theCategoriesAroundAndATapListsTheCategorysDeals() throws Exception {
		HomeTabActivity home = openTab(tabs, R.string.tabname_home, HomeTabActivity.class);
		LinearLayout rows = home.findViewById(R.id.listCategory);
		waitFor("categories", () -> rows.getChildCount() > 0);
		// Five rows plus four dividers gives nine children, with the category rows at even
		// indexes.
		assertEquals("5 categories with a divider between each two", 9, rows.getChildCount());
		assertTrue("the top deals row is special", rows.getChildAt(0).findViewById(R.id.txtText) instanceof Button);
		// With no location set, the redeemable section stays hidden.
		assertEquals(View.GONE, home.findViewById(R.id.redeemableLayout).getVisibility());
		// Child 2 is the second category row, the one after the first divider.
		View food = rows.getChildAt(2);
		assertEquals("Food & Drink", rowText(food));

		food.performClick();
		awaitStarted(VoucherListActivity.class);
		// Every deal the category controller now holds must be one of these four ids, so no deal
		// from another category leaks in.
		for (FentalioObject deal : CategoryController.getInstance(home).getCategoryObjects())
			assertTrue(deal.getId() == 101 || deal.getId() == 102 || deal.getId() == 108 || deal.getId() == 111);
	}

	/** The redeemable section (joined where the categories arrive) for a place next to a shop. */
	@Test
	public void dealsRedeemableHereShowAboveTheCategories() throws Exception {
		// Set before the tab opens, so the redeemable request uses these coordinates.
		LocationProviderServiceSingleton.getInstance().setUserLocation(48.2104, 16.3655);
		HomeTabActivity home = openTab(tabs, R.string.tabname_home, HomeTabActivity.class);
		LinearLayout entries = home.findViewById(R.id.redeemableEntryLayout);
		waitFor("redeemable deals", () -> entries.getChildCount() > 0);
		assertEquals(View.VISIBLE, home.findViewById(R.id.redeemableLayout).getVisibility());
		assertEquals("2 " + home.getString(R.string.redeemable_vouchers), rowText(entries.getChildAt(0)));
		entries.getChildAt(0).performClick();
		nextStarted(VoucherListActivity.class);
	}
}
