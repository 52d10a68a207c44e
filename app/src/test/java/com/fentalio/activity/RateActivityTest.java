/*
 * Checks voting on a deal through RateActivity and what the vote changes. A vote with or without a
 * comment raises the deal's rating count by one and moves its average. The new count and comment
 * show up on the ratings screen. Logged out, Rate leads to the login prompt; logged in with no
 * stars, it gives the rating error. With both share boxes checked, the save is followed by a tweet
 * and a wall post, each needing its login dialog answered, before the screen closes.
 */
package com.fentalio.activity;

import static com.fentalio.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;

import com.fentalio.api.Voucher;
import com.fentalio.social.facebook.FacebookDialog;
import com.fentalio.social.twitter.TwitterDialog;
import com.valsaro.moreforme.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RateActivityTest {
	@Test
	public void aVoteWithACommentChangesTheDealsRatingAndCount() throws Exception {
		startApp();
		logInNewUser();
		Voucher deal = (Voucher) deal("manicure", 109);
		// The old total is rebuilt as average times count. With count 3 and average 4.0 the total
		// is 12, and a 4-star vote gives (12 + 4) / 4 = 4.0.
		long count = deal.getRatingsCount();
		double sum = deal.getRating() * count;
		RatingActivity.showRatings(caller(), deal);
		ActivityController<RatingActivity> ratings = followController(RatingActivity.class);
		waitForComments();
		ratings.get().findViewById(R.id.btnRate).performClick();
		vote(follow(RateActivity.class), 4, "Lovely nails");

		assertEquals(count + 1, deal.getRatingsCount());
		// The 0.01 tolerance absorbs rounding in the stored average.
		assertEquals((sum + 4) / (count + 1), deal.getRating(), 0.01);
		// Pause and resume make the ratings screen redraw its header with the raised count.
		ratings.pause().resume();
		assertTrue(text(ratings.get(), R.id.txtAverage).startsWith("Average of " + (count + 1) + " rating"));
		// A fresh ratings screen fetches the comments again, and the new comment is expected at
		// the top.
		RatingActivity.showRatings(ratings.get(), deal);
		RatingActivity again = follow(RatingActivity.class);
		waitForComments();
		assertEquals("Lovely nails", text(again.getListView().getChildAt(0), R.id.txtComment));
	}

	@Test
	public void aVoteWithoutACommentCountsToo() throws Exception {
		startApp();
		logInNewUser();
		Voucher deal = (Voucher) deal("coats", 110);
		long count = deal.getRatingsCount();
		double sum = deal.getRating() * count;
		RateActivity.showRate(caller(), deal);
		// An empty comment still counts. With count 3 and total 12, a 2-star vote gives (12 + 2) /
		// 4 = 3.5.
		vote(follow(RateActivity.class), 2, "");
		assertEquals(count + 1, deal.getRatingsCount());
		assertEquals((sum + 2) / (count + 1), deal.getRating(), 0.01);
	}

	@Test
	public void loggedOutGivesTheLoginPromptAndNoStarsGivesItsError() throws Exception {
		startApp();
		RateActivity.showRate(caller(), deal("manicure", 109));
		ActivityController<RateActivity> rate = followController(RateActivity.class);
		// Pressing Rate while logged out brings up a prompt instead of saving.
		rate.get().findViewById(R.id.btnRate).performClick();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(rate.get().getString(R.string.rate_need_login), message(prompt));
		// The prompt's positive button leads to LoginActivity.
		press(prompt, DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> shadowOf(rate.get()).peekNextStartedActivity() != null);
		nextStarted(LoginActivity.class);

		logInNewUser();
		// After logging in, resume lets the screen see the login. No stars are set, so Rate shows
		// the rating error and the screen stays open.
		rate.pause().resume();
		rate.get().findViewById(R.id.btnRate).performClick();
		assertEquals(rate.get().getString(R.string.error_rating), message(ShadowAlertDialog.getLatestAlertDialog()));
		assertFalse(rate.get().isFinishing());
	}

	@Test
	public void theCheckedTweetAndWallPostRunAfterTheSave() throws Exception {
		Application app = startApp();
		Activity caller = caller();
		logInNewUser();
		RateActivity.showRate(caller, deal("coats", 110));
		RateActivity rate = follow(RateActivity.class);
		((CheckBox) rate.findViewById(R.id.cbxTwitter)).setChecked(true);
		((CheckBox) rate.findViewById(R.id.cbxFacebook)).setChecked(true);
		((RatingBar) rate.findViewById(R.id.ratingBar)).setRating(5);
		rate.findViewById(R.id.btnRate).performClick();

		// The screen stays open while posting: first TwitterDialog and its published toast, then
		// FacebookDialog. Only after that does the screen finish.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertFalse(rate.isFinishing());
		answerLogin(follow(TwitterDialog.class), "");
		waitFor(() -> ShadowToast.showedToast(app.getString(R.string.message_published)));
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		answerLogin(follow(FacebookDialog.class), "");
		waitFor(rate::isFinishing);
		assertTrue(ShadowToast.showedToast(app.getString(R.string.fb_message_published)));
	}

	/** Gives the stars and the comment, presses Rate and waits for the save. */
	private static void vote(RateActivity rate, int stars, String comment) throws Exception {
		((RatingBar) rate.findViewById(R.id.ratingBar)).setRating(stars);
		((EditText) rate.findViewById(R.id.txtComment)).setText(comment);
		// The screen finishing marks the end of the save; the toast confirms it was stored.
		rate.findViewById(R.id.btnRate).performClick();
		waitFor(rate::isFinishing);
		assertEquals(rate.getString(R.string.rating_saved), ShadowToast.getTextOfLatestToast());
	}
}
