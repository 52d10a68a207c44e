package com.fentalio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.fentalio.FentalioException;
import com.fentalio.api.FentalioObject;
import com.fentalio.api.User;
import com.fentalio.api.UserData;
import com.fentalio.api.controller.FentalioApiController;
import com.fentalio.api.controller.FentalioApiMessage;
import com.fentalio.api.controller.UserController;
import com.fentalio.api.controller.VoucherController;
import com.fentalio.position.LocationProviderServiceSingleton;
import com.fentalio.storage.FentalioPreferences;
import com.fentalio.storage.FentalioStorage;
import com.valsaro.moreforme.R;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Account screens (A12-A15, A17); its static members are the start-up helpers of the account area's tests. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	static final String PW = "secret1";

	/** Starts the app as the launcher does (a new process: fresh singletons, kept app data) and waits for the tabs. */
	static void startApp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("com.fentalio", Context.MODE_PRIVATE).edit()
				.putBoolean(".agb_accepted", true).putBoolean(".gender_age_stored", true).commit();
		for (Class<?> c : new Class<?>[] { FentalioPreferences.class, FentalioStorage.class }) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		LocationProviderServiceSingleton.createInstance((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		LocationProviderServiceSingleton.getInstance().setUserLocation(48.2082, 16.3738);
		StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
		waitFor("tab host", () -> {
			Intent next = shadowOf(startup).getNextStartedActivity();
			return next != null && next.getComponent().getClassName().equals(FentalioTabHost.class.getName());
		});
	}

	static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** The network fails for requests whose URL holds the text (a proxy on a closed port) until closed. */
	static AutoCloseable failRequests(final String part) throws IOException {
		ServerSocket socket = new ServerSocket(0);
		final Proxy closed = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", socket.getLocalPort()));
		socket.close();
		final ProxySelector normal = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				return uri.toString().contains(part) ? List.of(closed) : normal.select(uri);
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		return () -> ProxySelector.setDefault(normal);
	}

	static UserController users() {
		return UserController.getInstance(RuntimeEnvironment.getApplication());
	}

	/** Registers a new user with a unique name and phone number under prefix id 3; returns {name, phone}. */
	static String[] newUser() throws FentalioException {
		String id = Long.toString(System.nanoTime() % 100000000L);
		String[] user = { "acc" + id, "55" + id };
		FentalioApiMessage msg = users().register(user[0], PW, user[0] + "@example.com", false, 3, user[1], false);
		assertEquals(msg.getMessage(), 1, msg.getCode());
		return user;
	}

	static int login(String name, String password) throws FentalioException {
		return users().login(new User(name, password), LocationProviderServiceSingleton.getInstance().getCurrentLocation()).getCode();
	}

	/** The first deal the search finds for the word. */
	static FentalioObject deal(String word) throws FentalioException {
		VoucherController deals = VoucherController.getInstance(RuntimeEnvironment.getApplication());
		deals.search(word);
		return deals.getSearchObjects().get(0);
	}

	static Activity caller() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Builds the screen that the caller's show* helper started. */
	static <T extends Activity> T started(Activity caller, Class<T> screen) {
		Intent intent = shadowOf(caller).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
	}

	/** Clicks and waits for the screen to close, or, with a server message expected, for its dialog. */
	static void clickAndWait(Activity screen, int id, String message) throws InterruptedException {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		click(screen, id);
		if (message == null) {
			waitFor("screen to close", screen::isFinishing);
			return;
		}
		waitFor("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
		assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(screen.isFinishing());
	}

	static void selectPrefix(Activity screen, int prefixId) {
		((Spinner) screen.findViewById(R.id.cbxPrefix)).setSelection(UserData.MobilePrefix.getPrefixIndexById(prefixId));
	}

	@Test
	public void loginByNameKnowsTheVouchersAndSurvivesARestart() throws Exception {
		startApp();
		String[] user = newUser();
		assertEquals(1, login(user[0], PW));
		FentalioObject remembered = deal("coffee"), redeemed = deal("manicure");
		assertEquals(1, users().remember(remembered, false).getCode());
		assertEquals(1, users().redeem(redeemed, null).getCode());
		users().logout();

		Activity caller = caller();
		LoginActivity.showLogin(caller);
		LoginActivity login = started(caller, LoginActivity.class);
		type(login, R.id.txtUser, user[0]);
		type(login, R.id.txtPwd, PW);
		clickAndWait(login, R.id.btnLogin, null);
		assertTrue(users().isLoggedIn());
		assertTrue(users().isRemembered(deal("coffee")));
		assertTrue(users().isActive(deal("manicure")));
		long id = users().getUser().getUserId();

		startApp();
		assertTrue(users().isLoggedIn());
		assertEquals(id, users().getUser().getUserId());
		assertTrue(users().isRemembered(remembered));
	}

	@Test
	public void loginByPhoneShowsTheServersMessageForAWrongPassword() throws Exception {
		startApp();
		String[] user = newUser();
		Activity caller = caller();
		LoginActivity.showLogin(caller);
		LoginActivity login = started(caller, LoginActivity.class);
		selectPrefix(login, 3);
		type(login, R.id.txtPhone, user[1].substring(0, 4) + " " + user[1].substring(4));
		type(login, R.id.txtPwd, "wrong");
		clickAndWait(login, R.id.btnLogin, "The user name, phone number or password is wrong.");
		assertFalse(users().isLoggedIn());

		type(login, R.id.txtPwd, PW);
		clickAndWait(login, R.id.btnLogin, null);
		assertTrue(users().isLoggedIn());
	}

	@Test
	public void registerMakesAnAccountOnceAndTheNameIsThenTaken() throws Exception {
		startApp();
		String name = "reg" + System.nanoTime() % 100000000L;
		for (String message : new String[] { null, "The user name \"" + name + "\" is already taken." }) {
			Activity caller = caller();
			RegisterActivity.showRegister(caller);
			RegisterActivity register = started(caller, RegisterActivity.class);
			type(register, R.id.txtUser, name);
			type(register, R.id.txtPwd, PW);
			type(register, R.id.txtEmail, name + "@example.com");
			clickAndWait(register, R.id.btnRegister, message);
		}
		assertEquals(1, login(name, PW));
	}

	@Test
	public void requestPasswordByEmailAndByPhone() throws Exception {
		startApp();
		String[] user = newUser();
		String[][] inputs = { { user[0] + "@example.com", "", null }, { "", user[1], null },
				{ "nobody@example.com", "", "There is no account with this e-mail address." } };
		for (String[] input : inputs) {
			Activity caller = caller();
			RequestPasswordActivity.showRequestPassword(caller);
			RequestPasswordActivity request = started(caller, RequestPasswordActivity.class);
			type(request, R.id.txtEmail, input[0]);
			selectPrefix(request, 3);
			type(request, R.id.txtPhone, input[1]);
			clickAndWait(request, R.id.btnRequestPassword, input[2]);
		}
	}

	@Test
	public void changePasswordStoresTheNewHashForTheNextLogin() throws Exception {
		startApp();
		String[] user = newUser();
		assertEquals(1, login(user[0], PW));
		String oldHash = FentalioPreferences.getInstance().getPasswordEncrypted();
		for (String old : new String[] { "wrong", PW }) {
			Activity caller = caller();
			ChangePasswordActivity.showChangePassword(caller);
			ChangePasswordActivity change = started(caller, ChangePasswordActivity.class);
			type(change, R.id.txtPwdOld, old);
			type(change, R.id.txtPwd, "newpass");
			clickAndWait(change, R.id.btnChangePwd, old.equals(PW) ? null : "The old password is wrong.");
		}
		String newHash = FentalioPreferences.getInstance().getPasswordEncrypted();
		assertFalse(oldHash.equals(newHash));
		assertEquals(newHash, users().getUser().getPasswordHash());

		users().logout();
		assertEquals(999, login(user[0], PW));
		assertEquals(1, login(user[0], "newpass"));
	}

	@Test
	public void logoutAndDeleteClearTheSessionAndTheStoredUser() throws Exception {
		startApp();
		String[] user = newUser();
		assertEquals(1, login(user[0], PW));
		assertTrue(users().logout());
		assertFalse(users().isLoggedIn());
		assertEquals(-1L, FentalioPreferences.getInstance().getUserId());

		assertEquals(1, login(user[0], PW));
		assertEquals(1, users().remember(deal("coffee"), false).getCode());
		final FentalioApiMessage[] result = { null };
		assertTrue(users().startDelete(new FentalioApiController.ApiCallFinishListener() {
			public void onApiCallFinish(FentalioApiMessage message) {
				result[0] = message;
			}

			public void onApiCallException(FentalioException exception) {
				fail(exception.toString());
			}
		}));
		waitFor("delete", () -> result[0] != null);
		assertEquals(1, result[0].getCode());
		assertFalse(users().isLoggedIn());
		assertNull(users().getRememberedObjects());
		assertEquals(-1L, FentalioPreferences.getInstance().getUserId());
		assertEquals("", FentalioPreferences.getInstance().getPasswordEncrypted());
		assertEquals(999, login(user[0], PW));
	}
}
