/*
 * Opens FentalioMapActivity through its showMap entry points and checks the two overlays it puts
 * on the MapView: the first holds the user's position, the second one marker per deal location.
 * Tapping a marker shows a card for its deal; clicking the card either asks through a dialog
 * before starting route directions or opens the deal detail. The menu test centres on the position
 * and toggles satellite and traffic. open stores the screen and map in fields that tap and the
 * menu checks use, so it must run first.
 */
package com.fentalio.map;

import static com.fentalio.TestApp.*;
import static org.junit.Assert.*;

import android.content.*;
import android.view.View;

import com.fentalio.activity.VoucherDetailActivity;
import com.fentalio.api.FentalioObject;
import com.google.android.maps.MapView;
import com.valsaro.moreforme.R;

import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FentalioMapActivityTest {
	private FentalioMapActivity screen;
	private MapView map;

	@Before
	public void setUp() throws Exception {
		startApp();
	}

	/**
	 * Overlay 0 must be the position overlay, its first item titled "My position", and overlay 1
	 * the deals; another order fails the cast.
	 */
	private FentalioMapOverlayLocation open() {
		screen = follow(FentalioMapActivity.class);
		map = (MapView) screen.findViewById(R.id.map);
		assertEquals("My position", ((FentalioMapOverlayPosition) map.getOverlays().get(0)).getItem(0).getTitle());
		return (FentalioMapOverlayLocation) map.getOverlays().get(1);
	}

	/**
	 * Snippets, in overlay order, carry the address of each marker's location.
	 */
	private static ArrayList<String> snippets(FentalioMapOverlayLocation deals) {
		ArrayList<String> snippets = new ArrayList<String>();
		for (int i = 0; i < deals.size(); i++)
			snippets.add(deals.getItem(i).getSnippet());
		return snippets;
	}

	/** Taps marker i; returns the card's deal part. */
	private View tap(FentalioMapOverlayLocation deals, int i) {
		// onTap gives true when the tap was handled; the card's parent is the container that must
		// become visible.
		assertTrue(deals.onTap(i));
		View card = screen.findViewById(R.id.LayoutVoucher);
		assertEquals(View.VISIBLE, ((View) card.getParent()).getVisibility());
		return card;
	}

	@Test
	public void aGroupDealShowsItsLocationAndTheCardOffersTheRoute() throws Exception {
		FentalioMapActivity.showMap(caller(), deal("", 106));
		FentalioMapOverlayLocation deals = open();
		assertEquals("City Spa", text(screen, R.id.txtTitle));
		assertEquals(Arrays.asList("Wiedner Hauptstrasse 32, 1040 Wien"), snippets(deals));
		// Latitudes are microdegrees: 48193700 is 48.1937 degrees, the daddr of the route URL
		// below.
		assertEquals(48193700, deals.getItem(0).getPoint().getLatitudeE6());

		View card = tap(deals, 0);
		assertEquals("Spa day for two: half price", text(card, R.id.txtTitle));
		card.performClick();
		assertEquals(screen.getString(R.string.info_maps), message(dialog()));
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		// saddr is the current position, 48.2082,16.3738 (48208200 microdegrees, as the menu test
		// centres on) and daddr the deal's location.
		assertEquals("http://maps.google.com/maps?saddr=48.2082,16.3738&daddr=48.1937,16.368", nextStarted(null).getDataString());
	}

	@Test
	public void oneLocationOfADealAndAllDealsOfAList() throws Exception {
		// With index 1 only that one location of deal 101 is shown.
		FentalioMapActivity.showMap(caller(), deal("", 101), 1);
		assertEquals(Arrays.asList("Mariahilfer Strasse 88, 1070 Wien"), snippets(open()));

		ArrayList<FentalioObject> list = new ArrayList<FentalioObject>(Arrays.asList(deal("", 101), deal("", 106)));
		FentalioMapActivity.showMap(caller(), "Some deals", list);
		FentalioMapOverlayLocation deals = open();
		assertEquals("Some deals", text(screen, R.id.txtTitle));
		// Three markers: deal 106 gave one above and deal 101 at least two, one per location.
		assertEquals(3, deals.size());
		// In list mode the card opens the deal detail instead of the route dialog.
		tap(deals, 2).performClick();
		nextStarted(VoucherDetailActivity.class);
	}

	@Test
	public void menuCentresOnMyPositionAndSwitchesTheMode() throws Exception {
		FentalioMapActivity.showMap(caller(), deal("", 106));
		open();
		assertTrue(clickMenu(screen, R.string.my_position));
		assertEquals(48208200, map.getController().getCenter().getLatitudeE6());
		assertTrue(clickMenu(screen, R.string.opt_satellite));
		assertTrue(map.isSatellite());
		assertTrue(clickMenu(screen, R.string.opt_map));
		assertFalse(map.isSatellite());
		// Traffic toggles: the same item turns it on, then off again.
		assertTrue(clickMenu(screen, R.string.opt_traffic));
		assertTrue(map.isTraffic());
		assertTrue(clickMenu(screen, R.string.opt_traffic));
		assertFalse(map.isTraffic());
	}
}
