/*
 * Checks the Search tab's text search and its list of matches. "coffee" finds only deal 101, while
 * an empty query gives four results and more pages, and scrolling to the end loads the second
 * page. A query with no match gives an empty list. A failed call shows the connection error, and
 * its Retry runs the search again once requests work.
 */
package com.fentalio.activity;

import static com.fentalio.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.fentalio.api.controller.VoucherController;
import com.valsaro.moreforme.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The search screen, the tab host's Search tab. */
@RunWith(RobolectricTestRunner.class)
public class SearchTabTest {
	private SearchTabActivity search;
	private VoucherController deals;

	@Before
	public void setUp() throws Exception {
		newProcess();
		FentalioTabHost tabs = launchToTabs(-1, "");
		search = openTab(tabs, R.string.tabname_search, SearchTabActivity.class);
		deals = VoucherController.getInstance(search);
	}

	/**
	 * Enters the query, presses search, and waits for the result list screen to start.
	 */
	private void search(String what) throws Exception {
		type(search, R.id.txtWhat, what);
		click(search, R.id.btnSearch);
		awaitStarted(VoucherListActivity.class);
	}

	@Test
	public void aTextSearchListsTheMatchingDealsWithMorePages() throws Exception {
		search("coffee");
		assertEquals(1, deals.getSearchObjects().size());
		assertEquals(101, deals.getSearchObjects().get(0).getId());

		search("");
		// An empty query matches everything, so the first page holds four and more pages are
		// reported.
		assertEquals(4, deals.getSearchObjects().size());
		assertTrue(deals.canSearchMore());
		VoucherListActivity list = Robolectric.buildActivity(VoucherListActivity.class).setup().get();
		// Scrolling with the first item at 0, five visible and five in total reaches the end and
		// asks for the next page, raising the list to eight.
		list.onScroll(list.getListView(), 0, 5, 5);
		waitFor("second page", () -> deals.getSearchObjects().size() == 8);
	}

	@Test
	public void anEmptyResultAndAFailedCall() throws Exception {
		search("no such deal");
		assertEquals(0, deals.getSearchObjects().size());

		// An empty pattern is used so the search call fails until down is closed.
		AutoCloseable down = failRequests("");
		type(search, R.id.txtWhat, "cinema");
		click(search, R.id.btnSearch);
		waitFor("error dialog", () -> dialog() != null && dialog().isShowing());
		assertEquals(search.getString(R.string.error_connecting), message(dialog()));
		down.close();
		// Retry runs the search again once requests work, and cinema finds deal 104 first.
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		awaitStarted(VoucherListActivity.class);
		assertEquals(104, deals.getSearchObjects().get(0).getId());
	}
}
