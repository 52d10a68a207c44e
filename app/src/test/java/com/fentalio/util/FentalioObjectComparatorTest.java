/*
 * Checks the sort menu of the remembered-objects list in VoucherListActivity. A new user remembers
 * objects in a set order, which the list first shows unchanged; the menu item then re-sorts it,
 * putting a web shop deal without a distance last when sorting by distance and a group message
 * last when sorting by newest. ids reads the adapter's order as object ids.
 */
package com.fentalio.util;

import static com.fentalio.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.widget.ListAdapter;

import com.fentalio.activity.VoucherListActivity;
import com.fentalio.api.FentalioObject;
import com.fentalio.api.GroupMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FentalioObjectComparatorTest {
	private static List<Long> ids(ListAdapter adapter) {
		List<Long> ids = new ArrayList<Long>();
		for (int i = 0; i < adapter.getCount(); i++)
			ids.add(((FentalioObject) adapter.getItem(i)).getId());
		return ids;
	}

	@Test
	public void byDistanceTheRememberedWebShopDealGoesLast() throws Exception {
		startApp();
		logInNewUser();
		// remembered far to near, with the web shop deal 103, which has no distance, between
		for (long id : new long[] { 111, 103, 101 })
			assertEquals(1, users().remember(deal("", id), false).getCode());
		VoucherListActivity.showList(caller(), "Remembered", VoucherListActivity.ListType.RememberedObjects, users());
		VoucherListActivity list = follow(VoucherListActivity.class);
		assertEquals(Arrays.asList(111L, 103L, 101L), ids(list.getListAdapter()));
		// Sorting by distance puts 101, the nearest, first and 103, which has no distance, last.
		shadowOf(list).clickMenuItem(Menu.FIRST + 10);
		assertEquals(Arrays.asList(101L, 111L, 103L), ids(list.getListAdapter()));
	}

	@Test
	public void byNewestARememberedGroupMessageGoesLast() throws Exception {
		startApp();
		NewUser user = logInNewUser();
		// The login query from the new user's id and password hash, for the direct API calls
		// below.
		String login = "userId=" + user.id + "&password=" + user.passwordHash;
		// Signing up to group 1 makes the home list begin with its message.
		api("mobilegroups/mobile_sign?signup=1&" + login);
		// the home list starts with the messages of the user's groups, here message 301 of group 1
		FentalioObject message = FentalioObject.parse(api("vouchers/mobile_home?" + login).getJSONArray("list").getJSONObject(0).getJSONObject("listElement"));
		assertTrue(message instanceof GroupMessage);
		assertEquals(1, users().remember(deal("", 111), false).getCode());
		assertEquals(1, users().remember(message, false).getCode());
		assertEquals(1, users().remember(deal("", 101), false).getCode());
		VoucherListActivity.showList(caller(), "Remembered", VoucherListActivity.ListType.RememberedObjects, users());
		VoucherListActivity list = follow(VoucherListActivity.class);
		assertEquals(Arrays.asList(111L, 301L, 101L), ids(list.getListAdapter()));
		// Sorting by newest keeps the deals 111 and 101 in their order and puts message 301 last.
		shadowOf(list).clickMenuItem(Menu.FIRST + 11);
		assertEquals(Arrays.asList(111L, 101L, 301L), ids(list.getListAdapter()));
	}
}
