/*
 * Redeems deal 104 as a guest and checks that the copy stored in SQLite keeps the deal's rating
 * and an active time of 20. The image screen must then load a bitmap the size of the display. Its
 * report button opens the problem report, the Facebook button shows the start toast, and the
 * Twitter button may open the Twitter sign-in. Advancing the main looper twenty minutes must
 * finish the screen and remove the stored copy.
 */
package com.fentalio.activity;

import static com.fentalio.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Display;
import android.widget.ImageView;

import com.fentalio.api.*;
import com.fentalio.api.controller.UserController;
import com.fentalio.social.twitter.TwitterDialog;
import com.valsaro.moreforme.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImageActivityTest {

	@Test
	public void showsTheRedeemedVoucherAtScreenSizeWiresItsButtonsAndClosesWhenItRunsOut() throws Exception {
		Application app = startApp();
		UserController users = UserController.getInstance(app);
		FentalioObject deal = deal("", 104);
		assertEquals(1, users.redeem(deal, null).getCode()); // logged out
		// redeemed while logged out: kept in SQLite with its rating and active time
		RedeemableVoucher stored = offline(104);
		// The delta of 1e-9 lets the stored rating differ only by rounding.
		assertEquals(((Voucher) deal).getRating(), stored.getRating(), 1e-9);
		assertEquals(20, stored.getActivetimeLeft());
		ImageActivity.showImage(caller(), deal);
		ImageActivity screen = follow(ImageActivity.class);
		ImageView image = (ImageView) screen.findViewById(R.id.imgVoucher);
		waitFor(() -> image.getDrawable() != null);
		Display display = screen.getWindowManager().getDefaultDisplay();
		// Width and height must both match the display, so the voucher image is scaled to the full
		// screen.
		assertEquals(display.getWidth(), ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		assertEquals(display.getHeight(), ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());

		screen.findViewById(R.id.btnReport).performClick();
		nextStarted(ReportProblemActivity.class);
		screen.findViewById(R.id.btnFacebook).performClick();
		assertEquals(app.getString(R.string.fb_message_beginn_process), ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.btnTwitter).performClick(); // not yet connected: Twitter's sign-in
		// Only follows the Twitter sign-in when the click actually started an activity.
		if (shadowOf(app).peekNextStartedActivity() != null)
			nextStarted(TwitterDialog.class);

		// Twenty minutes of looper time, matching the stored active time of 20, after which the
		// screen must close and the stored row must be gone.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
		assertTrue(screen.isFinishing());
		assertNull(offline(104));
	}
}
