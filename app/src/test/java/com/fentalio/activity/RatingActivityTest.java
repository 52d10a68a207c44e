/*
 * Opens the ratings screen for deal 106 and checks its header, its paged comments, and the way to
 * Rate. It expects the average text and count, stars within half a star of the average, and the
 * first five comments. It then loads the next page through the more row, forcing one failed
 * attempt and a Retry. Finally Rate opens RateActivity.
 */
package com.fentalio.activity;

import static com.fentalio.TestApp.*;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.view.View;
import android.widget.RatingBar;

import com.fentalio.api.Voucher;
import com.valsaro.moreforme.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RatingActivityTest {
	@Test
	public void showRatingsShowsAverageCountAndCommentsPageByPage() throws Exception {
		startApp();
		Voucher deal = (Voucher) deal("Spa day", 106);
		long count = deal.getRatingsCount();
		double average = deal.getRating();
		RatingActivity.showRatings(caller(), deal);
		RatingActivity screen = follow(RatingActivity.class);
		// seven comments on the server, five a page
		waitForComments();
		assertEquals(5, screen.getListAdapter().getCount());
		assertEquals("Average of " + count + " ratings", text(screen, R.id.txtAverage));
		// the stars show the average to half a star
		assertEquals(average, ((RatingBar) screen.findViewById(R.id.ratingBar)).getRating(), 0.25);
		assertEquals("anna", text(screen.getListView().getChildAt(0), R.id.txtUser));

		// Position 5, just past the five loaded comments, is the row that loads more.
		View more = screen.getListView().getAdapter().getView(5, null, screen.getListView());
		assertEquals(View.VISIBLE, more.getVisibility());
		// Requests to mobile_getcomments fail until down is closed, so the first click ends in an
		// error dialog.
		AutoCloseable down = failRequests("mobile_getcomments");
		more.performClick();
		waitFor(() -> dialog() != null && dialog().isShowing());
		down.close();
		press(dialog(), AlertDialog.BUTTON_POSITIVE); // Retry asks for the failed page again
		// Once the last page is in, the more row hides, and 5 plus 2 comments gives 7.
		waitFor(() -> more.getVisibility() == View.GONE);
		assertEquals(7, screen.getListAdapter().getCount());

		screen.findViewById(R.id.btnRate).performClick();
		follow(RateActivity.class);
	}
}
