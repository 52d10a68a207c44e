/*
 * Robolectric tests for the account screens and the user controller's session handling, run
 * against the server that the TestApp helpers reach. Each test starts with startApp and usually
 * makes a fresh account with newUser. It then either fills a screen's fields with type and presses
 * its button through clickAndWait, or calls users() directly. clickAndWait gets the error text the
 * screen should show, or null where none is expected. The outcome is read back from the user
 * controller and FentalioPreferences, sometimes after a second startApp, a logout or a delete.
 */
package com.fentalio.activity;

import static com.fentalio.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.widget.Spinner;

import com.fentalio.FentalioException;
import com.fentalio.api.FentalioObject;
import com.fentalio.api.UserData;
import com.fentalio.api.controller.FentalioApiController;
import com.fentalio.api.controller.FentalioApiMessage;
import com.fentalio.storage.FentalioPreferences;
import com.valsaro.moreforme.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The account screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * Turns a prefix id into the spinner position through
	 * UserData.MobilePrefix.getPrefixIndexById, so tests name prefixes by id (3, 4) and not by
	 * their place in the list.
	 */
	private static void selectPrefix(Activity screen, int prefixId) {
		((Spinner) screen.findViewById(R.id.cbxPrefix)).setSelection(UserData.MobilePrefix.getPrefixIndexById(prefixId));
	}

	/**
	 * Sets up server-side state under the new account first: one remembered deal and one redeemed
	 * deal, each call answering code 1. After a logout and a login through the screen, both deals
	 * must be known again. A second startApp must keep the same user id and the remembered deal.
	 */
	@Test
	public void loginByNameKnowsTheVouchersAndSurvivesARestart() throws Exception {
		startApp();
		NewUser user = newUser();
		assertEquals(1, login(user.name, PASSWORD));
		// The checks after the screen login build new objects from the same arguments, while the
		// check after the restart reuses this instance.
		FentalioObject remembered = deal("coffee", 101), redeemed = deal("manicure", 109);
		assertEquals(1, users().remember(remembered, false).getCode());
		assertEquals(1, users().redeem(redeemed, null).getCode());
		users().logout();

		// try-with-resources closes the request filter right after the click, so only the login's
		// own requests run under it.
		try (AutoCloseable plain = failRequests("http://api-")) { // the password goes over https only
			LoginActivity.showLogin(caller());
			LoginActivity login = follow(LoginActivity.class);
			type(login, R.id.txtUser, user.name);
			type(login, R.id.txtPwd, PASSWORD);
			clickAndWait(login, R.id.btnLogin, null);
		}
		assertTrue(users().isLoggedIn());
		assertTrue(users().isRemembered(deal("coffee", 101)));
		assertTrue(users().isActive(deal("manicure", 109)));
		long id = users().getUser().getUserId();

		// A second startApp acts as a restart, so the session and the remembered deal must come
		// back from what was stored.
		startApp();
		assertTrue(users().isLoggedIn());
		assertEquals(id, users().getUser().getUserId());
		assertTrue(users().isRemembered(remembered));
	}

	/**
	 * Logs in by phone with prefix id 3 and a mistyped password, then retries on the same screen
	 * instance, which stays open after the refusal.
	 */
	@Test
	public void loginByPhoneShowsTheServersMessageForAWrongPassword() throws Exception {
		startApp();
		NewUser user = newUser();
		LoginActivity.showLogin(caller());
		LoginActivity login = follow(LoginActivity.class);
		selectPrefix(login, 3);
		// Adds a space after the fourth digit, e.g. "12345678" is typed as "1234 5678", so the
		// login must accept a spaced number.
		type(login, R.id.txtPhone, user.phone.substring(0, 4) + " " + user.phone.substring(4));
		type(login, R.id.txtPwd, "wrong");
		clickAndWait(login, R.id.btnLogin, "The user name, phone number or password is wrong.");
		assertFalse(users().isLoggedIn());

		type(login, R.id.txtPwd, PASSWORD);
		clickAndWait(login, R.id.btnLogin, null);
		assertTrue(users().isLoggedIn());
	}

	/**
	 * The loop registers the same name twice: the first pass expects no message and the second
	 * expects the taken-name message. Afterwards the name can log in with code 1.
	 */
	@Test
	public void registerMakesAnAccountOnceAndTheNameIsThenTaken() throws Exception {
		startApp();
		// nanoTime modulo 100000000 keeps at most eight digits, e.g. "reg12345678", so each run
		// normally gets a name the server has not seen.
		String name = "reg" + System.nanoTime() % 100000000L;
		for (String message : new String[] { null, "The user name \"" + name + "\" is already taken." }) {
			RegisterActivity.showRegister(caller());
			RegisterActivity register = follow(RegisterActivity.class);
			type(register, R.id.txtUser, name);
			type(register, R.id.txtPwd, PASSWORD);
			type(register, R.id.txtEmail, name + "@example.com");
			clickAndWait(register, R.id.btnRegister, message);
		}
		assertEquals(1, login(name, PASSWORD));
	}

	/**
	 * Registers by phone with prefix id 4, then takes the screen through pause, stop, restart and
	 * resume before pressing Register. The picked prefix and the typed fields must survive that.
	 * The final server call logs in with prefix id 4 and the same phone.
	 */
	@Test
	public void registerKeepsThePickedPrefixWhenTheUserComesBack() throws Exception {
		startApp();
		// "56" followed by the remainder padded to eight digits, e.g. 1234567 gives "5601234567".
		String phone = String.format("56%08d", System.nanoTime() % 100000000L);
		RegisterActivity.showRegister(caller());
		// followController and not follow, because the test drives the screen's lifecycle itself.
		ActivityController<RegisterActivity> screen = followController(RegisterActivity.class);
		RegisterActivity register = screen.get();
		type(register, R.id.txtPwd, PASSWORD);
		selectPrefix(register, 4);
		type(register, R.id.txtPhone, phone);
		screen.pause().stop().restart().resume(); // leaves briefly and comes back
		clickAndWait(register, R.id.btnRegister, null);
		api("users/mobile_login?prefixId=4&phoneNr=" + phone + "&passwort=" + PASSWORD);
	}

	@Test
	public void requestPasswordByEmailAndByPhone() throws Exception {
		startApp();
		NewUser user = newUser();
		// Each row holds the e-mail, the phone and the expected message. The first two rows must
		// succeed by e-mail and by phone; the third uses an address with no account and expects
		// the refusal text.
		String[][] inputs = { { user.name + "@example.com", "", null }, { "", user.phone, null },
				{ "nobody@example.com", "", "There is no account with this e-mail address." } };
		for (String[] input : inputs) {
			RequestPasswordActivity.showRequestPassword(caller());
			RequestPasswordActivity request = follow(RequestPasswordActivity.class);
			type(request, R.id.txtEmail, input[0]);
			// The prefix is set on every pass, including the e-mail rows, where the phone field
			// stays empty.
			selectPrefix(request, 3);
			type(request, R.id.txtPhone, input[1]);
			clickAndWait(request, R.id.btnRequestPassword, input[2]);
		}
	}

	/**
	 * The first pass gives a wrong old password and expects the refusal; the second gives the
	 * right one and expects no message. The stored hash must then differ from the one saved at
	 * login and equal the user's hash. After a logout the old password gets 999 and the new one
	 * gets 1.
	 */
	@Test
	public void changePasswordStoresTheNewHashForTheNextLogin() throws Exception {
		startApp();
		NewUser user = newUser();
		assertEquals(1, login(user.name, PASSWORD));
		// Kept so the test can show that the successful change replaced the stored hash.
		String oldHash = FentalioPreferences.getInstance().getPasswordEncrypted();
		for (String old : new String[] { "wrong", PASSWORD }) {
			ChangePasswordActivity.showChangePassword(caller());
			ChangePasswordActivity change = follow(ChangePasswordActivity.class);
			type(change, R.id.txtPwdOld, old);
			type(change, R.id.txtPwd, "newpass");
			clickAndWait(change, R.id.btnChangePwd, old.equals(PASSWORD) ? null : "The old password is wrong.");
		}
		String newHash = FentalioPreferences.getInstance().getPasswordEncrypted();
		assertFalse(oldHash.equals(newHash));
		assertEquals(newHash, users().getUser().getPasswordHash());

		users().logout();
		assertEquals(999, login(user.name, PASSWORD));
		assertEquals(1, login(user.name, "newpass"));
	}

	/**
	 * Checks logout first, then logs in again, remembers a deal and deletes the account. A user id
	 * of -1 in the preferences stands for no stored user. After the delete the remembered objects,
	 * the stored id and the stored hash must all be cleared, and the login must be refused with
	 * 999.
	 */
	@Test
	public void logoutAndDeleteClearTheSessionAndTheStoredUser() throws Exception {
		startApp();
		NewUser user = newUser();
		assertEquals(1, login(user.name, PASSWORD));
		assertTrue(users().logout());
		assertFalse(users().isLoggedIn());
		assertEquals(-1L, FentalioPreferences.getInstance().getUserId());

		assertEquals(1, login(user.name, PASSWORD));
		assertEquals(1, users().remember(deal("coffee", 101), false).getCode());
		// A one-element array, so the anonymous listener can hand its message back to the test
		// thread.
		final FentalioApiMessage[] result = { null };
		assertTrue(users().startDelete(new FentalioApiController.ApiCallFinishListener() {
			public void onApiCallFinish(FentalioApiMessage message) {
				result[0] = message;
			}

			public void onApiCallException(FentalioException exception) {
				fail(exception.toString());
			}
		}));
		// startDelete only starts the call; waitFor polls until the listener has stored the reply.
		waitFor("delete", () -> result[0] != null);
		assertEquals(1, result[0].getCode());
		assertFalse(users().isLoggedIn());
		assertNull(users().getRememberedObjects());
		assertEquals(-1L, FentalioPreferences.getInstance().getUserId());
		assertEquals("", FentalioPreferences.getInstance().getPasswordEncrypted());
		assertEquals(999, login(user.name, PASSWORD));
	}
}
