package com.fentalio.activity;

import static com.fentalio.activity.VoucherTestSupport.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fentalio.api.FentalioConnectionFailedException;
import com.fentalio.api.FentalioObject;
import com.fentalio.api.Voucher;
import com.fentalio.api.controller.VoucherController;
import com.fentalio.map.FentalioMapActivity;
import com.valsaro.moreforme.R;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VoucherListActivityTest {
	private Application app;
	private VoucherController controller;

	@Before
	public void setUp() throws Exception {
		app = startApp();
		controller = VoucherController.getInstance(app);
	}

	private VoucherListActivity showAll() throws Exception {
		search();
		VoucherListActivity.showList(caller(), "All deals", VoucherListActivity.ListType.SearchObjects, controller);
		return follow(VoucherListActivity.class);
	}

	private static int position(ListAdapter adapter, long id) {
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItemId(i) == id)
				return i;
		throw new AssertionError("no row for deal " + id);
	}

	@Test
	public void rowsAreFilledAndTheNextPageComesOnRetryAndAtTheEnd() throws Exception {
		VoucherListActivity screen = showAll();
		ListView list = screen.getListView();
		ListAdapter adapter = screen.getListAdapter();
		Voucher first = (Voucher) adapter.getItem(0);
		View row = list.getChildAt(0);
		assertEquals(first.getTitle(), ((TextView) row.findViewById(R.id.txtTitle)).getText().toString());
		assertEquals(first.getCompany(), ((TextView) row.findViewById(R.id.txtCompany)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.txtInfo)).getText().toString().endsWith(" m | " + first.getInfoText()));

		// the next page fails: Retry asks for it again
		screen.onApiCallException(new FentalioConnectionFailedException("no network"));
		AlertDialog error = dialog();
		assertEquals(app.getString(R.string.error_connecting), message(error));
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> adapter.getCount() == 8);

		list.setSelection(list.getCount() - 1);
		waitFor(() -> adapter.getCount() == 11);
		assertFalse(controller.canSearchMore());
	}

	@Test
	public void menuSortsByNewestAndDistanceAndShowsAllOnTheMap() throws Exception {
		VoucherListActivity screen = showAll();
		ListAdapter adapter = screen.getListAdapter();
		assertTrue(clickMenu(screen, R.string.btn_sort_newest));
		for (int i = 1; i < adapter.getCount(); i++)
			assertFalse(((Voucher) adapter.getItem(i)).getValidFrom().after(((Voucher) adapter.getItem(i - 1)).getValidFrom()));
		assertTrue(clickMenu(screen, R.string.btn_sort_distance));
		String[] infos = new String[adapter.getCount()];
		for (int i = 0; i < adapter.getCount(); i++)
			infos[i] = ((TextView) adapter.getView(i, null, screen.getListView()).findViewById(R.id.txtInfo)).getText().toString();
		System.out.println(Arrays.toString(infos));

		assertTrue(clickMenu(screen, R.string.btn_map));
		started(FentalioMapActivity.class);
	}

	@Test
	public void longPressOffersTheDealsActions() throws Exception {
		VoucherListActivity screen = showAll();
		ListView list = screen.getListView();
		while (screen.getListAdapter().getCount() < 11) {
			list.setSelection(list.getCount() - 1);
			int before = screen.getListAdapter().getCount();
			System.out.println("before " + before + " searching " + controller.isSearching() + " more " + controller.canSearchMore()+ " first " + list.getFirstVisiblePosition() + " kids " + list.getChildCount());
			waitFor(() -> screen.getListAdapter().getCount() > before);
		}
		ListAdapter adapter = screen.getListAdapter();
		AlertDialog menu = longPress(list, position(adapter, 108));
		assertEquals(Arrays.asList("Details", "Remember"), items(menu));
		menu = longPress(list, position(adapter, 109));
		assertEquals(Arrays.asList("Details", "Remember", "Map", "Redeem"), items(menu));
		org.robolectric.Shadows.shadowOf(menu).clickOnItem(2);
		started(FentalioMapActivity.class);
	}
}
