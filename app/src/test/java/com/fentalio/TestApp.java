package com.fentalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.fentalio.activity.FentalioTabHost;
import com.fentalio.activity.StartupActivity;
import com.fentalio.api.FentalioObject;
import com.fentalio.api.RedeemableVoucher;
import com.fentalio.api.User;
import com.fentalio.api.controller.RatingController;
import com.fentalio.api.controller.UserController;
import com.fentalio.api.controller.VoucherController;
import com.fentalio.position.LocationProviderServiceSingleton;
import com.fentalio.storage.FentalioStorage;
import com.valsaro.moreforme.R;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

/** The host's part for the app's tests: a new process, start-up, the server's deals and users, screens and dialogs. */
public final class TestApp {
	/** Stephansplatz, Vienna: the seed's deals lie around it. */
	public static final double LAT = 48.2085, LNG = 16.3721;
	public static final String PASSWORD = "secret1";
	private static final ProxySelector DEFAULT_PROXY = ProxySelector.getDefault();

	private TestApp() {
	}

	/** The Geocoder service of the phone: answers what the test gives, or fails like a lost connection. */
	@Implements(Geocoder.class)
	public static class GivenGeocoder {
		public static List<Address> results = new ArrayList<>();
		public static boolean fails = false;

		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) throws IOException {
			return given();
		}

		@Implementation
		protected List<Address> getFromLocationName(String name, int max) throws IOException {
			return given();
		}

		private static List<Address> given() throws IOException {
			if (fails)
				throw new IOException("geocoder not reachable");
			return new ArrayList<>(results);
		}
	}

	public static Address address(String street, String city, double lat, double lng) {
		Address a = new Address(Locale.getDefault());
		a.setAddressLine(0, street);
		a.setAddressLine(1, city);
		a.setLatitude(lat);
		a.setLongitude(lng);
		return a;
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static SharedPreferences prefs() {
		return app().getSharedPreferences("com.fentalio", Context.MODE_PRIVATE);
	}

	public static UserController users() {
		return UserController.getInstance(app());
	}

	/** The test JVM keeps the app's singletons from test to test; a new process starts without them, on the kept app data. */
	public static void newProcess() throws Exception {
		ProxySelector.setDefault(DEFAULT_PROXY);
		GivenGeocoder.results = new ArrayList<>();
		GivenGeocoder.fails = false;
		for (String name : new String[] { "position.LocationProviderServiceSingleton.instance", "storage.FentalioPreferences.instance",
				"storage.FentalioStorage.instance", "api.controller.UserController.instance", "api.controller.VoucherController.instance",
				"api.controller.CategoryController.instance", "api.controller.ImageController.instance",
				"api.controller.RatingController.instance", "api.controller.GroupController.instance",
				"api.controller.InterestController.instance", "api.controller.CompanyController.instance",
				"api.controller.LocationController.instance", "api.controller.UserController$ActivatedVoucherTimerTask.instance",
				"api.controller.FentalioApiController.initTask", "social.facebook.Facebook.instance",
				"social.twitter.Twitter.instance", "social.twitter.Twitter.oauthConsumer", "social.twitter.Twitter.oauthProvider",
				"activity.SearchLocationActivity.selectedAddress", "activity.NewLocationActivity.addresses" }) {
			int dot = name.lastIndexOf('.');
			Field field = Class.forName("com.fentalio." + name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	/**
	 * Starts the app as the launcher does, in a new process on the kept app data: terms accepted
	 * before, the user's location near Stephansplatz; StartupActivity inits the API, creates the
	 * controllers, logs the stored user in, if any, and starts the tab host.
	 */
	public static Application startApp() throws Exception {
		newProcess();
		prefs().edit().putBoolean(".agb_accepted", true).putBoolean(".gender_age_stored", true).commit();
		LocationProviderServiceSingleton.createInstance((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
		LocationProviderServiceSingleton.getInstance().setUserLocation(48.2082, 16.3738);
		launch();
		awaitStarted(FentalioTabHost.class);
		return app();
	}

	/** Starts StartupActivity with the launcher's intent from the manifest. */
	public static StartupActivity launch() {
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		assertNotNull("no launcher activity in the manifest", launcher);
		return Robolectric.buildActivity(StartupActivity.class, launcher).setup().get();
	}

	/** The GPS receiver reports a fix. */
	public static void giveFix(double lat, double lng) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		idle();
	}

	/** Terms accepted before, a fix at LAT/LNG, the given user stored (-1: none): start-up up to the tab host. */
	public static FentalioTabHost launchToTabs(long userId, String hash) throws Exception {
		prefs().edit().putBoolean(".agb_accepted", true).putBoolean(".gender_age_stored", true)
				.putLong("com.fentalio.user_id", userId).putString("com.fentalio.pwd_enc", hash).commit();
		launch();
		giveFix(LAT, LNG);
		return Robolectric.buildActivity(FentalioTabHost.class, awaitStarted(FentalioTabHost.class)).setup().get();
	}

	/** The tab's screen, started from the tab's own intent (the test host cannot embed it in the tab host). */
	public static <T extends Activity> T openTab(FentalioTabHost tabs, int label, Class<T> screen) {
		TabHost.TabSpec spec = shadowOf(tabs.getTabHost()).getSpecByTag(app().getString(label));
		Intent content = shadowOf(spec).getContentAsIntent();
		assertEquals(screen.getName(), content.getComponent().getClassName());
		return Robolectric.buildActivity(screen, content).setup().get();
	}

	/** The activity whose startActivity the screens' show* helpers call. */
	public static Activity caller() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** The next activity that some screen started, checked for its class (null: another app's). */
	public static Intent nextStarted(Class<?> screen) {
		Intent next = shadowOf(app()).getNextStartedActivity();
		assertNotNull("nothing was started", next);
		if (screen != null)
			assertEquals(screen.getName(), next.getComponent().getClassName());
		return next;
	}

	/** Waits until the app starts the given screen (passing over others), and returns its intent. */
	public static Intent awaitStarted(Class<? extends Activity> screen) throws InterruptedException {
		final Intent[] next = { null };
		waitFor(screen.getSimpleName(), () -> {
			Intent i = shadowOf(app()).getNextStartedActivity();
			if (i != null && i.getComponent().getClassName().equals(screen.getName()))
				next[0] = i;
			return next[0] != null;
		});
		return next[0];
	}

	/** Builds the screen that the last startActivity asked for, as the system would. */
	public static <T extends Activity> T follow(Class<T> screen) {
		return followController(screen).get();
	}

	public static <T extends Activity> ActivityController<T> followController(Class<T> screen) {
		return Robolectric.buildActivity(screen, nextStarted(screen)).setup();
	}

	/** A deal as the search screen gets it (vouchers/mobile_search for the words), page after page until it comes. */
	public static FentalioObject deal(String words, long id) throws Exception {
		VoucherController deals = VoucherController.getInstance(app());
		for (assertEquals(1, deals.search(words).getCode()); ; assertEquals(1, deals.searchMore().getCode())) {
			for (FentalioObject o : deals.getSearchObjects())
				if (o.getId() == id)
					return o;
			assertTrue("no deal " + id, deals.canSearchMore());
		}
	}

	/** The voucher of this id that FentalioStorage keeps as redeemed while logged out, or null. */
	public static RedeemableVoucher offline(long id) {
		for (FentalioObject o : FentalioStorage.getInstance().getOfflineRedeemedObjects())
			if (o.getId() == id)
				return (RedeemableVoucher) o;
		return null;
	}

	/** A user registered at the server (name, e-mail, phone under prefix id 3, PASSWORD) and logged in there once. */
	public static final class NewUser {
		public final String name, phone, passwordHash;
		public final long id;

		private NewUser(String name, String phone, long id, String passwordHash) {
			this.name = name;
			this.phone = phone;
			this.id = id;
			this.passwordHash = passwordHash;
		}
	}

	/** Registers a new user with a unique name and phone number through the server's API (the app need not run). */
	public static NewUser newUser() throws Exception {
		String name = "user" + System.nanoTime(), phone = String.format("55%08d", System.nanoTime() % 100000000L);
		api("users/mobile_add?username=" + name + "&passwort=" + PASSWORD + "&email=" + name + "@example.com&prefixId=3&phoneNr="
				+ phone + "&terms=1");
		JSONObject login = api("users/mobile_login?username=" + name + "&passwort=" + PASSWORD);
		return new NewUser(name, phone, login.getLong("userId"), login.getString("password"));
	}

	/** Registers a new user and logs in with it as LoginActivity does. */
	public static NewUser logInNewUser() throws Exception {
		NewUser user = newUser();
		UserController users = users();
		assertTrue(users.startLogin(new User(user.name, PASSWORD), LocationProviderServiceSingleton.getInstance().getCurrentLocation(), null));
		waitFor("login", () -> users.isLoggedIn() && !users.isLoggingIn());
		return user;
	}

	/** Logs in at once (the blocking call); returns the server's code. */
	public static int login(String name, String password) throws FentalioException {
		return users().login(new User(name, password), LocationProviderServiceSingleton.getInstance().getCurrentLocation()).getCode();
	}

	/** A call of the deals API that must succeed; its output. */
	public static JSONObject api(String call) throws Exception {
		JSONObject output = new JSONObject(fetch("http://api-main.example/" + call)).getJSONObject("output");
		assertEquals(output.toString(), 1, output.getInt("code"));
		return output;
	}

	public static String fetch(String url) throws IOException {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** What a stand-in kept (tweets, wall posts, crash traces), as a JSON list. */
	public static JSONArray kept(String url) throws Exception {
		return new JSONArray(fetch(url));
	}

	/** Waits until an entry after the first {@code from} ones has the given text, and returns it. */
	public static JSONObject waitForKept(String url, int from, String key, String text) throws Exception {
		final JSONObject[] found = { null };
		waitFor(key + " " + text, () -> {
			try {
				JSONArray all = kept(url);
				for (int i = from; i < all.length(); i++)
					if (text.equals(all.getJSONObject(i).optString(key)))
						found[0] = all.getJSONObject(i);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			return found[0] != null;
		});
		return found[0];
	}

	/**
	 * The browser's part of a login dialog: waits for the page the dialog loads, fetches it (adding
	 * the user's answer, if any) without following the redirect, and hands the redirect to the
	 * dialog's WebViewClient as a WebView does (asks it, then starts the page).
	 */
	public static void answerLogin(Activity dialog, String answer) throws Exception {
		WebView web = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		waitFor("the login page", () -> shadowOf(web).getLastLoadedUrl() != null);
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl() + answer).openConnection();
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		String redirect = page.getHeaderField("Location");
		page.disconnect();
		WebViewClient client = shadowOf(web).getWebViewClient();
		if (!client.shouldOverrideUrlLoading(web, redirect))
			client.onPageStarted(web, redirect, null);
	}

	/** Waits for the comments that RatingActivity loads on start. */
	public static void waitForComments() throws InterruptedException {
		waitFor("comments", () -> !RatingController.getInstance(app()).isLoadingComments());
	}

	public static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	public static String message(AlertDialog dialog) {
		assertNotNull("no dialog", dialog);
		return shadowOf(dialog).getMessage().toString();
	}

	/** Presses a dialog button; the dialog hands the click on through the main looper. */
	public static void press(AlertDialog dialog, int button) {
		assertNotNull("no dialog", dialog);
		dialog.getButton(button).performClick();
		idle();
	}

	/** Opens the screen's options menu and picks the item (or sub-menu item) with this title. */
	public static boolean clickMenu(Activity screen, int title) {
		MenuBuilder menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		MenuItem item = findMenuItem(menu, screen.getString(title));
		assertNotNull("no menu item " + screen.getString(title), item);
		return screen.onOptionsItemSelected(item);
	}

	private static MenuItem findMenuItem(Menu menu, String title) {
		MenuItem found = null;
		for (int i = 0; i < menu.size() && found == null; i++) {
			MenuItem item = menu.getItem(i);
			found = title.equals(item.getTitle().toString()) ? item : item.hasSubMenu() ? findMenuItem(item.getSubMenu(), title) : null;
		}
		return found;
	}

	public static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	public static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
	}

	/** Clicks and waits for the screen to close, or, with a server message expected, for its dialog. */
	public static void clickAndWait(Activity screen, int id, String message) throws InterruptedException {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		click(screen, id);
		if (message == null) {
			waitFor("screen to close", screen::isFinishing);
			return;
		}
		waitFor("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
		assertEquals(message, message(ShadowAlertDialog.getLatestAlertDialog()));
		assertFalse(screen.isFinishing());
	}

	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	public static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	/** The text of a row built from the common row layout. */
	public static String rowText(View row) {
		return text(row, R.id.txtText);
	}

	/** The network fails for requests whose URL holds the text ("": all, no connection) until closed: a proxy on a closed port. */
	public static AutoCloseable failRequests(final String part) throws IOException {
		ServerSocket socket = new ServerSocket(0);
		final Proxy closed = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", socket.getLocalPort()));
		socket.close();
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				return uri.toString().contains(part) ? List.of(closed) : DEFAULT_PROXY.select(uri);
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		return () -> ProxySelector.setDefault(DEFAULT_PROXY);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the main looper run (AsyncTask results arrive there) until the condition holds. */
	public static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			idle();
			Thread.sleep(20);
		}
	}

	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		waitFor("the condition", done);
	}
}
