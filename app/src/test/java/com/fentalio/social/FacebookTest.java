/*
 * Drives Facebook sharing end to end. Connecting from the My tab row opens FacebookDialog; its
 * granted login keeps a token that survives startApp, and the row's label follows the state.
 * Shares from the deal detail, the voucher image and a rating are then read back from the posts
 * address through kept and waitForKept, each checked by its message. Disconnecting clears the
 * token, also after a restart. The second test refuses the login and expects the not-published
 * toast with the row still offering to connect.
 */
package com.fentalio.social;

import static com.fentalio.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;

import com.fentalio.activity.ImageActivity;
import com.fentalio.activity.MyFentalioTabActivity;
import com.fentalio.activity.RateActivity;
import com.fentalio.activity.VoucherDetailActivity;
import com.fentalio.api.FentalioObject;
import com.fentalio.social.facebook.FacebookDialog;
import com.valsaro.moreforme.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	/**
	 * Address whose kept requests the test reads back; the posts there count up as the test
	 * shares.
	 */
	private static final String POSTS = "https://graph.facebook.com/stub/posts";

	@Test
	public void connectKeepTheTokenPostFromDealImageAndRatingThenDisconnect() throws Exception {
		Application app = startApp();
		// The label moves from connect to logging in to disconnect as the login proceeds.
		View row = myTab().findViewById(R.id.btnFacebook);
		assertEquals(app.getString(R.string.facebook_connect), rowText(row));
		row.performClick();
		assertEquals(app.getString(R.string.facebook_logging_in), rowText(row));
		FacebookDialog dialog = follow(FacebookDialog.class);
		// An empty extra grants the login; the second test passes &deny=1 to refuse it.
		answerLogin(dialog, "");
		assertTrue(dialog.isFinishing());
		assertEquals(app.getString(R.string.facebook_disconnect), rowText(row));

		// the token is kept across a restart
		startApp();
		// The row is looked up on a fresh tab built after the restart, so the label reflects the
		// stored token.
		row = myTab().findViewById(R.id.btnFacebook);
		assertEquals(app.getString(R.string.facebook_disconnect), rowText(row));

		// "share on Facebook" on the deal detail
		FentalioObject coffee = deal("Free coffee", 101);
		// The number of posts before sharing; waitForKept searches only those after it.
		int from = kept(POSTS).length();
		VoucherDetailActivity.showDetails(caller(), coffee);
		follow(VoucherDetailActivity.class).findViewById(R.id.btnShareFacebook).performClick();
		// Polls until a post with this message appears past from, then returns it for the field
		// checks.
		JSONObject post = waitForKept(POSTS, from, "message", "I found this deal on MoreForMe: Free coffee with every cake");
		assertEquals("Free coffee with every cake", post.getString("name"));
		assertEquals("Cafe Central Demo", post.getString("caption"));
		assertEquals("Order any cake and get a Wiener Melange for free.", post.getString("description"));
		assertEquals("http://pictures.dealserver.example/vouchers/101.png", post.getString("picture"));
		// The toast follows the finished post, so it is polled too.
		waitFor(() -> app.getString(R.string.fb_message_published).equals(ShadowToast.getTextOfLatestToast()));

		// the voucher image
		FentalioObject sale = deal("Summer sale", 105);
		ImageActivity.showImage(caller(), sale);
		follow(ImageActivity.class).findViewById(R.id.btnFacebook).performClick();
		waitForKept(POSTS, from, "message", "I just redeemed Summer sale: 30% off all jeans with MoreForMe");

		// the rating
		logInNewUser();
		RateActivity.showRate(caller(), sale);
		RateActivity rate = follow(RateActivity.class);
		((RatingBar) rate.findViewById(R.id.ratingBar)).setRating(4);
		((EditText) rate.findViewById(R.id.txtComment)).setText("good fit");
		((CheckBox) rate.findViewById(R.id.cbxFacebook)).setChecked(true);
		// With cbxFacebook checked the rating is also posted, its message built from the title,
		// the star count and the comment.
		rate.findViewById(R.id.btnRate).performClick();
		waitForKept(POSTS, from, "message", "I rated Summer sale: 30% off all jeans with 4 stars on MoreForMe: good fit");
		waitFor(rate::isFinishing);

		// disconnect, also after a restart
		row.performClick();
		// Disconnecting needs no dialog: the label and toast change at once.
		assertEquals(app.getString(R.string.facebook_connect), rowText(row));
		assertEquals(app.getString(R.string.facebook_logout_toast), ShadowToast.getTextOfLatestToast());
		startApp();
		assertEquals(app.getString(R.string.facebook_connect), rowText(myTab().findViewById(R.id.btnFacebook)));
	}

	@Test
	public void aRefusedLoginReachesOnError() throws Exception {
		Application app = startApp();
		ImageActivity.showImage(caller(), deal("Summer sale", 105));
		follow(ImageActivity.class).findViewById(R.id.btnFacebook).performClick();
		FacebookDialog dialog = follow(FacebookDialog.class);
		answerLogin(dialog, "&deny=1");
		assertTrue(dialog.isFinishing());
		// The share that triggered the login is reported as not published, and no connection is
		// kept.
		assertEquals(app.getString(R.string.fb_message_not_published), ShadowToast.getTextOfLatestToast());
		assertEquals(app.getString(R.string.facebook_connect), rowText(myTab().findViewById(R.id.btnFacebook)));
	}

	private static MyFentalioTabActivity myTab() {
		// setup runs the activity through resume, so the row shows the current state.
		return Robolectric.buildActivity(MyFentalioTabActivity.class).setup().get();
	}
}
