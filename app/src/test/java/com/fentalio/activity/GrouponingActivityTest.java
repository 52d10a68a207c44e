package com.fentalio.activity;

import static com.fentalio.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import com.fentalio.api.Groupon;
import com.fentalio.api.controller.UserController;
import com.valsaro.moreforme.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GrouponingActivityTest {
	@Test
	public void waitsForASecondUserAsksAgainEveryFiveSecondsThenShowsTheVoucher() throws Exception {
		Application app = startApp(); // logged out: a guest
		UserController users = UserController.getInstance(app);
		GrouponingActivity.startGrouponing(caller(), (Groupon) deal("", 106));
		GrouponingActivity screen = follow(GrouponingActivity.class);
		waitFor(() -> !users.isRedeeming());
		assertEquals("Waiting for 1 more participant.", text(screen, R.id.txtMessage));
		assertEquals("2", text(screen, R.id.txtRequiredUsers));
		assertEquals("1", text(screen, R.id.txtCurrentUsers));
		assertTrue(text(screen, R.id.txtTimer).matches("(60:00|59:5\\d)"));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(text(screen, R.id.txtTimer).matches("59:5\\d"));
		assertFalse(users.isRedeeming());
		TextView current = (TextView) screen.findViewById(R.id.txtCurrentUsers);
		current.setText(""); // only a reply fills it again
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(users.isRedeeming() || current.length() > 0); // asked again; on a busy host the reply may be in
		waitFor(() -> !users.isRedeeming());
		assertEquals("1", current.getText().toString()); // asking again does not join twice
		assertFalse(screen.isFinishing());

		NewUser other = newUser(); // fills the round
		api("vouchers/mobile_redeem?voucherid=106&userId=" + other.id + "&password=" + other.passwordHash);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		waitFor(() -> !users.isRedeeming());
		assertEquals(app.getString(R.string.info_redeemed), ShadowToast.getTextOfLatestToast());
		nextStarted(ImageActivity.class);
		assertTrue(screen.isFinishing());
		assertEquals(2, ((Groupon) offline(106)).getRequiredUserCount()); // kept in SQLite
	}
}
