/*
 * Tests the deal list screen that showList opens with a title, a list type and the controller that
 * holds the deals. The tests check how rows are filled, paging on retry and at the end, sorting
 * from the menu, and the long-press context menu for each kind of deal. They also cover the
 * redeemable, redeemed and remembered lists, and closing when restored without the hand-off.
 * Helpers find a row by deal id, render a row's info text, and long-press a row as the user does.
 */
package com.fentalio.activity;

import static com.fentalio.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.*;

import com.fentalio.api.*;
import com.fentalio.api.controller.*;
import com.fentalio.map.FentalioMapActivity;
import com.fentalio.position.LocationProviderServiceSingleton;
import com.valsaro.moreforme.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VoucherListActivityTest {
	private Application app;
	private VoucherController controller;

	@Before
	public void setUp() throws Exception {
		app = startApp();
		// Every test shares this one controller with the screen, so the tests can check its paging
		// state (canSearchMore, isSearching) directly.
		controller = VoucherController.getInstance(app);
	}

	private VoucherListActivity showAll() throws Exception {
		// An empty search loads the first page into the controller before the list is shown.
		assertEquals(1, controller.search("").getCode());
		VoucherListActivity.showList(caller(), "All deals", VoucherListActivity.ListType.SearchObjects, controller);
		return follow(VoucherListActivity.class);
	}

	/**
	 * Rows are matched by item id, and a missing deal throws AssertionError. Some tests call it
	 * only to assert that a deal is listed.
	 */
	private static int position(ListAdapter adapter, long id) {
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItemId(i) == id)
				return i;
		throw new AssertionError("no row for deal " + id);
	}

	private static String info(ListView list, int position) {
		// A new row view is built for the position with no view to reuse, so its text is current
		// even for rows off the screen.
		return text(list.getAdapter().getView(position, null, list), R.id.txtInfo);
	}

	/** Long-presses a list row as the user does; returns the context menu's dialog. */
	private static AlertDialog longPress(ListView list, int position) {
		// setSelection scrolls the row into the laid-out children. idle lets that layout happen
		// before the child is looked up.
		list.setSelection(position);
		idle();
		// Children are counted from the first visible row. For example, position 12 with first
		// visible position 9 is child 3.
		assertTrue(list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick());
		AlertDialog menu = dialog();
		assertNotNull("no dialog", menu);
		return menu;
	}

	private static ArrayList<String> items(AlertDialog menu) {
		ArrayList<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
			titles.add(menu.getListView().getAdapter().getItem(i).toString());
		return titles;
	}

	@Test
	public void rowsAreFilledAndTheNextPageComesOnRetryAndAtTheEnd() throws Exception {
		VoucherListActivity screen = showAll();
		ListView list = screen.getListView();
		ListAdapter adapter = screen.getListAdapter();
		Voucher first = (Voucher) adapter.getItem(0);
		View row = list.getChildAt(0);
		assertEquals(first.getTitle(), text(row, R.id.txtTitle));
		assertEquals(first.getCompany(), text(row, R.id.txtCompany));
		// The info text starts with the distance in metres, then " | " and the deal's own info
		// text.
		assertTrue(info(list, 0).endsWith(" m | " + first.getInfoText()));

		// A failed next page is fed straight to the screen, and Retry must fetch it again.
		screen.onApiCallException(new FentalioConnectionFailedException("no network")); // the next page failed
		assertEquals(app.getString(R.string.error_connecting), message(dialog()));
		press(dialog(), DialogInterface.BUTTON_POSITIVE); // Retry
		// The retried page brings the count to 8. Scrolling to the last row loads the final page,
		// up to 11, after which the controller has no more to load.
		waitFor(() -> adapter.getCount() == 8);

		list.setSelection(list.getCount() - 1);
		waitFor(() -> adapter.getCount() == 11);
		assertFalse(controller.canSearchMore());
	}

	@Test
	public void menuSortsByNewestAndDistanceAndShowsAllOnTheMap() throws Exception {
		VoucherListActivity screen = showAll();
		ListView list = screen.getListView();
		ListAdapter adapter = screen.getListAdapter();
		// Sorting starts on the first page, and each later page must keep the order.
		assertTrue(clickMenu(screen, R.string.btn_sort_newest)); // on page 1; the next pages keep it
		while (controller.canSearchMore()) {
			int before = adapter.getCount();
			list.setSelection(list.getCount() - 1);
			// The test waits for both the new rows and the end of the search, so the next loop
			// pass cannot scroll while a fetch is still running.
			waitFor(() -> adapter.getCount() > before && !controller.isSearching());
		}
		assertEquals(11, adapter.getCount());
		for (int i = 1; i < adapter.getCount(); i++)
			assertFalse(((Voucher) adapter.getItem(i)).getValidFrom().after(((Voucher) adapter.getItem(i - 1)).getValidFrom()));
		assertTrue(clickMenu(screen, R.string.btn_sort_distance));
		double last = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			if (!info(list, i).contains(" | "))
				continue; // an online voucher has no distance
			// For example, "1.2 km | ..." splits into "1.2" and "km" and gives 1200 m, while "407
			// m | ..." gives 407.
			String[] distance = info(list, i).split(" ");
			double metres = Double.parseDouble(distance[0]) * (distance[1].equals("km") ? 1000 : 1);
			// Distances must never fall. last carries over rows without a distance, so they do not
			// break the order.
			assertTrue(info(list, i) + " after " + last + " m", metres >= last);
			last = metres;
		}
		assertTrue(clickMenu(screen, R.string.btn_map));
		nextStarted(FentalioMapActivity.class);
	}

	@Test
	public void longPressOffersTheDealsActions() throws Exception {
		CategoryController categories = CategoryController.getInstance(app);
		assertEquals(1, categories.getCategories(LocationProviderServiceSingleton.getInstance().getCurrentLocation()).getCode());
		// The category at index 1 of the loaded list is used, and its deals are loaded before the
		// list opens.
		Category food = categories.getCategories().get(1);
		assertEquals(1, categories.getCategoryObjects(food).getCode());
		VoucherListActivity.showList(caller(), food.getName(), VoucherListActivity.ListType.CategoryObjects, categories);
		VoucherListActivity screen = follow(VoucherListActivity.class);
		ListView list = screen.getListView();
		ListAdapter adapter = screen.getListAdapter();

		// A URL deal offers only Details and Remember. Deal 111 also offers Map and Redeem.
		assertEquals(Arrays.asList("Details", "Remember"), items(longPress(list, position(adapter, 108)))); // a URL deal
		AlertDialog menu = longPress(list, position(adapter, 111));
		assertEquals(Arrays.asList("Details", "Remember", "Map", "Redeem"), items(menu));
		// Menu items are clicked by index: 0 Details, 1 Remember, 2 Map, 3 Redeem.
		shadowOf(menu).clickOnItem(0);
		nextStarted(VoucherDetailActivity.class);
		shadowOf(longPress(list, position(adapter, 111))).clickOnItem(2);
		nextStarted(FentalioMapActivity.class);
		shadowOf(longPress(list, position(adapter, 111))).clickOnItem(1);
		// Nobody is logged in, so Remember asks for a login instead of remembering.
		assertEquals(app.getString(R.string.remember_need_login), message(dialog()));

		shadowOf(longPress(list, position(adapter, 111))).clickOnItem(3);
		assertEquals(String.format(app.getString(R.string.question_redeem_once_a_day), 10), message(dialog()));
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		// The redeem answer arrives in the background, so the test waits for the image screen to
		// start.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		nextStarted(ImageActivity.class);
		menu = longPress(list, position(adapter, 111));
		// After redeeming, item 3 becomes Show voucher, and clicking it opens the image at once.
		assertEquals(Arrays.asList("Details", "Remember", "Map", "Show voucher"), items(menu));
		shadowOf(menu).clickOnItem(3);
		nextStarted(ImageActivity.class);
	}

	@Test
	public void redeemableRedeemedAndRememberedListsShowTheirDeals() throws Exception {
		// The user's location is set near the deals so that the redeemable list must contain 101
		// and 102. position throws if either is missing.
		LocationProviderServiceSingleton.getInstance().setUserLocation(48.2104, 16.3655); // at a cafe
		CategoryController categories = CategoryController.getInstance(app);
		assertEquals(1, categories.getCategories(LocationProviderServiceSingleton.getInstance().getCurrentLocation()).getCode());
		VoucherListActivity.showList(caller(), "Here", VoucherListActivity.ListType.RedeemableObjects, categories);
		ListAdapter here = follow(VoucherListActivity.class).getListAdapter();
		position(here, 101);
		position(here, 102);

		UserController users = UserController.getInstance(app);
		// Redeeming works logged out, and the redeemed list then shows the deal with its validity.
		assertEquals(1, users.redeem(deal("", 109), null).getCode()); // logged out
		VoucherListActivity.showList(caller(), "Redeemed", VoucherListActivity.ListType.RedeemedObjects, users);
		ListView redeemed = follow(VoucherListActivity.class).getListView();
		assertEquals("Valid for 30 minutes", info(redeemed, position(redeemed.getAdapter(), 109)));

		logInNewUser();
		// A user is logged in only now, because the remembered list needs one.
		assertEquals(1, users.remember(deal("", 110), false).getCode());
		VoucherListActivity.showList(caller(), "Remembered", VoucherListActivity.ListType.RememberedObjects, users);
		VoucherListActivity remembered = follow(VoucherListActivity.class);
		assertEquals(1, remembered.getListAdapter().getCount());
		AlertDialog menu = longPress(remembered.getListView(), 0);
		assertEquals("Forget", items(menu).get(1));
		shadowOf(menu).clickOnItem(1);
		// The unremember call runs as this private task, and reflection lets the test wait for its
		// background part.
		Field task = UserController.class.getDeclaredField("unrememberTask");
		task.setAccessible(true);
		((AsyncTask<?, ?, ?>) task.get(users)).get(); // the call is done; its result waits for the main thread
		ListView list = remembered.getListView(); // until the main thread takes the result, every row that the list counted is there
		for (int position = 0; position < list.getCount(); position++)
			list.getAdapter().getView(position, null, list);
		waitFor(() -> remembered.getListAdapter().getCount() == 0);
	}

	@Test
	public void aScreenRestoredWithoutItsListCloses() throws Exception {
		newProcess(); // the system restores the screen in a new process, without showList
		// showList hands the title, list type and controller over in these static fields. Clearing
		// all three recreates a restore in a new process.
		for (String name : new String[] { "currentTitle", "currentListType", "currentApiController" }) {
			Field handOff = VoucherListActivity.class.getDeclaredField(name);
			handOff.setAccessible(true);
			handOff.set(null, null);
		}
		ActivityController<VoucherListActivity> restored = Robolectric.buildActivity(VoucherListActivity.class).create();
		if (!restored.get().isFinishing()) // as the system does, a screen that finished in onCreate is not started
			restored.start().postCreate(null).resume();
		assertTrue(restored.get().isFinishing());
	}
}
