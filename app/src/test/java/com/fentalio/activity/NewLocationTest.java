package com.fentalio.activity;

import static com.fentalio.activity.TabHostTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valsaro.moreforme.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** A32: "New location…" on the Where screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TabHostTestSupport.GivenGeocoder.class)
public class NewLocationTest {
	private ActivityController<SearchLocationActivity> where;
	private NewLocationActivity newLocation;
	private LinearLayout found;

	@Before
	public void setUp() throws Exception {
		newProcess();
		launchToTabs(-1, "");
		where = Robolectric.buildActivity(SearchLocationActivity.class).setup();
		LinearLayout stored = where.get().findViewById(R.id.listAddress);
		waitFor("the New location row", () -> stored.getChildCount() == 1);
		stored.getChildAt(0).performClick();
		newLocation = Robolectric.buildActivity(NewLocationActivity.class, nextStarted(NewLocationActivity.class)).setup().get();
		found = newLocation.findViewById(R.id.listAddress);
	}

	private void search(String text) {
		((EditText) newLocation.findViewById(R.id.txtWhere)).setText(text);
		newLocation.findViewById(R.id.btnSearch).performClick();
	}

	@Test
	public void aGeocoderSearchListsAddressesAndAPickedOneIsStoredAndShownOnWhere() throws Exception {
		GivenGeocoder.results.add(address("Hauptplatz 1", "8010 Graz", 47.0708, 15.4382));
		GivenGeocoder.results.add(address("Europaplatz 1", "8020 Graz", 47.0723, 15.4167));
		search("Graz");
		waitFor("addresses", () -> found.getChildCount() == 2);
		assertEquals("Europaplatz 1, 8020 Graz", ((TextView) found.getChildAt(1).findViewById(R.id.txtText)).getText().toString());
		found.getChildAt(1).performClick();
		assertTrue(newLocation.isFinishing());

		where.pause().resume();
		LinearLayout stored = where.get().findViewById(R.id.listAddress);
		waitFor("the stored address", () -> stored.getChildCount() == 2);
		assertEquals("Europaplatz 1, 8020 Graz", ((TextView) stored.getChildAt(0).findViewById(R.id.txtText)).getText().toString());
	}

	@Test
	public void noneFoundOrAFailedLookup() throws Exception {
		search("Atlantis");
		waitFor("dialog", () -> dialog() != null && dialog().isShowing());
		assertEquals(newLocation.getString(R.string.no_loc_found), message(dialog()));

		GivenGeocoder.fails = true;
		search("Graz");
		waitFor("error dialog", () -> message(dialog()).equals(newLocation.getString(R.string.error_connecting)));
		GivenGeocoder.fails = false;
		GivenGeocoder.results.add(address("Hauptplatz 1", "8010 Graz", 47.0708, 15.4382));
		click(AlertDialog.BUTTON_POSITIVE);
		waitFor("address after Retry", () -> found.getChildCount() == 1);
	}
}
