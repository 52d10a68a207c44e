/*
 * Tests the group redeem screen for deal 106, which needs two participants. The first test joins
 * as a guest and sees one of two users and a countdown starting at 60:00. It checks the screen
 * asks the server again every five seconds without joining twice, and that after a recreate only
 * the new screen keeps ticking. Once a second user joins through the API, the screen toasts, opens
 * the voucher image and finishes, with the deal kept in SQLite. The second test restores the
 * screen with no deal and expects it to close.
 */
package com.fentalio.activity;

import static com.fentalio.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.fentalio.api.Groupon;
import com.fentalio.api.controller.UserController;
import com.valsaro.moreforme.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GrouponingActivityTest {
	@Test
	public void waitsForASecondUserAsksAgainEveryFiveSecondsThenShowsTheVoucher() throws Exception {
		Application app = startApp(); // logged out: a guest
		UserController users = UserController.getInstance(app);
		GrouponingActivity.startGrouponing(caller(), (Groupon) deal("", 106));
		ActivityController<GrouponingActivity> controller = followController(GrouponingActivity.class);
		GrouponingActivity screen = controller.get();
		// The screen's first request joins the round; the test waits for it to end before reading
		// the fields.
		waitFor(() -> !users.isRedeeming());
		assertEquals("Waiting for 1 more participant.", text(screen, R.id.txtMessage));
		assertEquals("2", text(screen, R.id.txtRequiredUsers));
		assertEquals("1", text(screen, R.id.txtCurrentUsers));
		// The pattern allows the first tick to have passed already: 60:00 or 59:50 to 59:59.
		assertTrue(text(screen, R.id.txtTimer).matches("(60:00|59:5\\d)"));

		// Advancing the main looper by three seconds, under five, must move the timer without
		// starting a new request.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(text(screen, R.id.txtTimer).matches("59:5\\d"));
		assertFalse(users.isRedeeming());
		TextView current = (TextView) screen.findViewById(R.id.txtCurrentUsers);
		current.setText(""); // only a reply fills it again
		// Two more seconds make five in all since the first reply, the interval at which the
		// screen asks again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(users.isRedeeming() || current.length() > 0); // asked again; on a busy host the reply may be in
		waitFor(() -> !users.isRedeeming());
		assertEquals("1", current.getText().toString()); // asking again does not join twice
		assertFalse(screen.isFinishing());

		TextView oldTimer = (TextView) screen.findViewById(R.id.txtTimer);
		controller.recreate(); // e.g. turned; the new screen's reply comes before the old screen's next tick
		screen = controller.get();
		waitFor(() -> !users.isRedeeming());
		// Cleared so any later tick from the old screen would show up as new text.
		oldTimer.setText("");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("", oldTimer.getText().toString()); // only the new screen ticks
		assertTrue(text(screen, R.id.txtTimer).matches("59:\\d\\d"));

		// The other user joins through the server directly, with its id and stored password hash,
		// which fills the round of two.
		NewUser other = newUser(); // fills the round
		api("vouchers/mobile_redeem?voucherid=106&userId=" + other.id + "&password=" + other.passwordHash);
		// The next five-second request sees the full round.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		waitFor(() -> !users.isRedeeming());
		assertEquals(app.getString(R.string.info_redeemed), ShadowToast.getTextOfLatestToast());
		nextStarted(ImageActivity.class);
		assertTrue(screen.isFinishing());
		assertEquals(2, ((Groupon) offline(106)).getRequiredUserCount()); // kept in SQLite
	}

	@Test
	public void restoredInANewProcessWithoutItsDealCloses() throws Exception {
		newProcess();
		// Clears the static currentGroupon, as a new process would have lost it. setup with a
		// Bundle makes the screen restore from saved state, and with no deal it must finish at
		// once.
		ReflectionHelpers.setStaticField(GrouponingActivity.class, "currentGroupon", null);
		GrouponingActivity screen = Robolectric.buildActivity(GrouponingActivity.class).setup(new Bundle()).get();
		assertTrue(screen.isFinishing());
	}
}
