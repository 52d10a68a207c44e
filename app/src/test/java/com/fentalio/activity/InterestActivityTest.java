/*
 * Runs the same checks on InterestActivity and GroupActivity, chosen by a boolean in the helpers.
 * The first page has five rows; all pages give eight interests or seven groups. A logged-in user
 * ticks the first visible row and saves, and on reopening only that row is signed up. A failed
 * second page is loaded again by Retry. On a small screen, a save that the server refuses or that
 * fails must leave the list open for its next page.
 */
package com.fentalio.activity;

import static com.fentalio.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.fentalio.api.Group;
import com.fentalio.api.Interest;
import com.fentalio.api.controller.GroupController;
import com.fentalio.api.controller.InterestController;
import com.valsaro.moreforme.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Interests and groups: the same list screen twice. */
@RunWith(RobolectricTestRunner.class)
public class InterestActivityTest {
	/**
	 * Starts the chosen screen from the caller and returns the activity that was launched.
	 */
	private static ListActivity open(boolean groups) {
		if (groups)
			GroupActivity.showGroups(caller());
		else
			InterestActivity.showInterests(caller());
		return groups ? follow(GroupActivity.class) : follow(InterestActivity.class);
	}

	/** All rows arrived and no page is on its way, so no result is left over for the next test. */
	private static boolean loaded(ListActivity list, int count) {
		// Checks the loading flag of the controller that matches the screen type, so a count that
		// is right but still loading does not count as done.
		return list.getListAdapter().getCount() == count && !(list instanceof GroupActivity
				? GroupController.getInstance(list).isLoadingGroups() : InterestController.getInstance(list).isLoadingInterests());
	}

	private static boolean signedUp(Object item) {
		// Interest and Group have no shared type here, so the item is cast by its class.
		return item instanceof Group ? ((Group) item).isSignedup() : ((Interest) item).isSignedup();
	}

	/** Opens the list, scrolls to its end for the second page, and waits for all rows. */
	private static ListActivity openAll(boolean groups, int count) throws Exception {
		ListActivity list = open(groups);
		waitFor("first page", () -> list.getListAdapter().getCount() > 0);
		ListView view = list.getListView();
		// Selecting the last row brings the list to its end, which starts the load of the next
		// page.
		view.setSelection(view.getCount() - 1);
		waitFor("all pages", () -> loaded(list, count));
		return list;
	}

	private void checkMarksAreSaved(boolean groups, int count) throws Exception {
		startApp();
		assertEquals(1, login(newUser().name, PASSWORD));
		ListActivity list = openAll(groups, count);
		ListView view = list.getListView();
		// The adapter position of the first visible child, so the same item can be checked after
		// the list is opened again.
		int row = view.getFirstVisiblePosition();
		view.getChildAt(0).performClick();
		assertTrue(((CheckBox) view.getChildAt(0).findViewById(R.id.cbxSelected)).isChecked());
		if (groups)
			waitFor("group image", () -> ((ImageView) view.getChildAt(0).findViewById(R.id.imgGroup)).getDrawable() != null);
		click(list, R.id.btnSave);
		// The screen finishes once the save is through, so its finishing marks the end of the
		// save.
		waitFor("save", list::isFinishing);

		ListActivity again = openAll(groups, count);
		assertTrue(signedUp(again.getListAdapter().getItem(row)));
		// The next row must stay unticked, which shows the save touched only the clicked row.
		assertFalse(signedUp(again.getListAdapter().getItem(row + 1)));
	}

	@Test
	public void interestsWithCheckMarksAndMorePages() throws Exception {
		checkMarksAreSaved(false, 8);
	}

	@Test
	public void groupsWithImagesCheckMarksAndMorePages() throws Exception {
		checkMarksAreSaved(true, 7);
	}

	@Test
	public void retryAfterAFailedNextPageLoadsIt() throws Exception {
		startApp();
		for (boolean groups : new boolean[] { false, true }) {
			ListActivity list;
			// Only page 2 requests fail, and the block closes once the error shows, so the Retry
			// that follows can load it.
			try (AutoCloseable down = failRequests("page=2")) {
				list = open(groups);
				waitFor("first page", () -> list.getListAdapter().getCount() == 5);
				// Row 5 lies just past the five loaded rows, which asks for page 2.
				list.getListView().setSelection(5);
				waitFor("error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
			}
			AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(list.getString(R.string.error_connecting), message(retry));
			press(retry, AlertDialog.BUTTON_POSITIVE);
			waitFor("second page", () -> loaded(list, groups ? 7 : 8));
			// Cleared so the next pass waits for its own dialog, not this one.
			ShadowAlertDialog.reset();
		}
	}

	/** On a small screen: a save that the server refuses (a guest) or that fails (Retry saves again, then Cancel) leaves the list open for the next page. */
	@Test
	@Config(qualifiers = "w320dp-h240dp")
	public void theNextPageAfterAFailedSaveKeepsTheListOpen() throws Exception {
		// With no login the server refuses the save; with requests to mobile_sign failing, the
		// save fails outright. Each of the four screen and case pairs is run once.
		startApp();
		for (boolean groups : new boolean[] { false, true })
			for (boolean offline : new boolean[] { false, true }) {
				if (groups)
					GroupActivity.showGroups(caller());
				else
					InterestActivity.showInterests(caller());
				Class<? extends ListActivity> screen = groups ? GroupActivity.class : InterestActivity.class;
				// Built by hand from the started intent without making it visible, so the first
				// page is in before the screen is laid out.
				ActivityController<? extends ListActivity> shown = Robolectric.buildActivity(screen, nextStarted(screen)).create().start().resume();
				ListActivity list = shown.get();
				waitFor("first page", () -> loaded(list, 5));
				shown.visible(); // laid out with its first page: the list's end is out of sight
				// The online case uses a lambda that closes nothing, so both cases share one try
				// block.
				try (AutoCloseable down = offline ? failRequests("mobile_sign") : () -> {}) {
					AlertDialog before = dialog();
					click(list, R.id.btnSave);
					// Waits for a dialog object other than the one shown before the click.
					waitFor("save fails", () -> dialog() != before);
					if (offline) {
						AlertDialog retry = dialog();
						// Retry sends the save again, which must fail again and show a new
						// connection error dialog.
						press(retry, AlertDialog.BUTTON_POSITIVE);
						waitFor("save fails again", () -> dialog() != retry);
						assertEquals(list.getString(R.string.error_connecting), message(dialog()));
						// The negative button cancels, leaving the list open.
						press(dialog(), AlertDialog.BUTTON_NEGATIVE);
					} else
						press(dialog(), AlertDialog.BUTTON_NEUTRAL);
				}
				// Row 5 is past the first page, so this asks for the next page once the dialog is
				// gone.
				list.getListView().setSelection(5);
				waitFor("next page", () -> loaded(list, groups ? 7 : 8));
				assertFalse(list.isFinishing());
			}
	}
}
