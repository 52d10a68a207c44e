package com.fentalio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import android.widget.TabHost;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

/** Start-up, tabs and location screens: the host's part (a new process, a fix, the server's users). */
final class TabHostTestSupport {
	/** Stephansplatz, Vienna: the seed's deals lie around it. */
	static final double LAT = 48.2085, LNG = 16.3721;

	private TabHostTestSupport() {
	}

	/** The Geocoder service of the phone: answers what the test gives, or fails like a lost connection. */
	@Implements(Geocoder.class)
	public static class GivenGeocoder {
		static List<Address> results = new ArrayList<>();
		static boolean fails = false;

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

	static Address address(String street, String city, double lat, double lng) {
		Address a = new Address(Locale.getDefault());
		a.setAddressLine(0, street);
		a.setAddressLine(1, city);
		a.setLatitude(lat);
		a.setLongitude(lng);
		return a;
	}

	/** The phone's data connection: down, every HTTP connection fails. */
	static void network(boolean up) {
		ProxySelector.setDefault(up ? DEFAULT_PROXY : new ProxySelector() {
			public List<Proxy> select(URI uri) {
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
			}

			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
	}

	private static final ProxySelector DEFAULT_PROXY = ProxySelector.getDefault();

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return app().getSharedPreferences("com.fentalio", Context.MODE_PRIVATE);
	}

	/** The test JVM keeps the app's singletons from test to test; a new process starts without them. */
	static void newProcess() throws Exception {
		network(true);
		GivenGeocoder.results = new ArrayList<>();
		GivenGeocoder.fails = false;
		String p = "com.fentalio.";
		for (String c : new String[] { "position.LocationProviderServiceSingleton", "storage.FentalioPreferences",
				"storage.FentalioStorage", "api.controller.UserController", "api.controller.VoucherController",
				"api.controller.CategoryController", "api.controller.ImageController", "social.facebook.Facebook",
				"api.controller.UserController$ActivatedVoucherTimerTask" })
			setStatic(Class.forName(p + c), "instance", null);
		setStatic(Class.forName(p + "api.controller.FentalioApiController"), "initTask", null);
		setStatic(SearchLocationActivity.class, "selectedAddress", null);
		setStatic(NewLocationActivity.class, "addresses", null);
	}

	private static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Starts StartupActivity as the launcher does. */
	static StartupActivity launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app(), StartupActivity.class);
		return Robolectric.buildActivity(StartupActivity.class, launcher).setup().get();
	}

	/** The GPS receiver reports a fix. */
	static void giveFix(double lat, double lng) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		idle();
	}

	/** Terms accepted before, a fix at LAT/LNG, the given user stored: start-up up to the tab host. */
	static FentalioTabHost launchToTabs(long userId, String hash) throws Exception {
		prefs().edit().putBoolean(".agb_accepted", true).putBoolean(".gender_age_stored", true)
				.putLong("com.fentalio.user_id", userId).putString("com.fentalio.pwd_enc", hash).commit();
		launch();
		giveFix(LAT, LNG);
		return Robolectric.buildActivity(FentalioTabHost.class, awaitStarted(FentalioTabHost.class)).setup().get();
	}

	/** The tab's screen, started from the tab's own intent (the test host cannot embed it in the tab host). */
	static <T extends Activity> T openTab(FentalioTabHost tabs, int label, Class<T> screen) {
		TabHost.TabSpec spec = shadowOf(tabs.getTabHost()).getSpecByTag(app().getString(label));
		Intent content = shadowOf(spec).getContentAsIntent();
		assertEquals(screen.getName(), content.getComponent().getClassName());
		return Robolectric.buildActivity(screen, content).setup().get();
	}

	/** Waits until the app starts the given screen, and returns its intent. */
	static Intent awaitStarted(Class<? extends Activity> screen) throws InterruptedException {
		final Intent[] next = { null };
		waitFor(screen.getSimpleName(), () -> {
			Intent i = shadowOf(app()).getNextStartedActivity();
			if (i != null && i.getComponent().getClassName().equals(screen.getName()))
				next[0] = i;
			return next[0] != null;
		});
		return next[0];
	}

	static Intent nextStarted(Class<? extends Activity> screen) {
		Intent next = shadowOf(app()).getNextStartedActivity();
		assertNotNull("nothing was started", next);
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return next;
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Taps a button of the latest dialog; its listener runs on the main looper. */
	static void click(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	/** A new user registered at the server and logged in once: {id, password hash}. */
	static Object[] newUser() throws Exception {
		String name = "start" + System.nanoTime();
		api("users/mobile_add?username=" + name + "&passwort=secret1&terms=1");
		JSONObject login = api("users/mobile_login?username=" + name + "&passwort=secret1");
		return new Object[] { login.getLong("userId"), login.getString("password") };
	}

	static JSONObject api(String call) throws Exception {
		try (InputStream in = new URL("http://api-main.example/" + call).openStream()) {
			JSONObject output = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONObject("output");
			assertEquals(output.toString(), 1, output.getInt("code"));
			return output;
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the main looper run (AsyncTask results arrive there) until the condition holds. */
	static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			idle();
			Thread.sleep(20);
		}
	}
}
