package com.fentalio.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.fentalio.FentalioException;
import com.fentalio.api.FentalioObject;
import com.fentalio.api.User;
import com.fentalio.api.controller.FentalioApiController;
import com.fentalio.api.controller.FentalioApiMessage;
import com.fentalio.api.controller.ImageController;
import com.fentalio.api.controller.RatingController;
import com.fentalio.api.controller.UserController;
import com.fentalio.api.controller.VoucherController;
import com.fentalio.position.LocationProviderServiceSingleton;
import com.fentalio.social.facebook.Facebook;
import com.fentalio.social.twitter.Twitter;
import com.fentalio.storage.FentalioPreferences;
import com.fentalio.storage.FentalioStorage;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Start-up as StartupActivity does it, deals from the server, and the browser's part of the login dialogs. */
final class SocialSupport {
	private SocialSupport() {
	}

	/** StartupActivity's steps: storage, preferences, location, API init, then the controllers. */
	static Application startApp() throws Exception {
		restartProcess();
		Application app = RuntimeEnvironment.getApplication();
		FentalioStorage.createInstance(app);
		FentalioPreferences.createStorage(app);
		LocationProviderServiceSingleton.createInstance((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		LocationProviderServiceSingleton.getInstance().setUserLocation(48.2082, 16.3738);
		final boolean[] done = { false };
		if (FentalioApiController.startInit(app, new FentalioApiController.ApiCallFinishListener() {
			public void onApiCallFinish(FentalioApiMessage message) {
				done[0] = true;
			}

			public void onApiCallException(FentalioException exception) {
				done[0] = true;
			}
		}))
			waitFor(() -> done[0]);
		UserController.createInstance(app);
		VoucherController.createInstance(app);
		RatingController.createInstance(app);
		ImageController.createInstance(app);
		return app;
	}

	/** A new process starts without the Facebook and Twitter singletons (each test has a new application). */
	static void restartProcess() throws Exception {
		String[][] statics = { { Facebook.class.getName(), "instance" },
				{ Twitter.class.getName(), "instance", "oauthConsumer", "oauthProvider" } };
		for (String[] names : statics)
			for (int i = 1; i < names.length; i++) {
				Field field = Class.forName(names[0]).getDeclaredField(names[i]);
				field.setAccessible(true);
				field.set(null, null);
			}
	}

	/** A deal as the search screen gets it (vouchers/mobile_search). */
	static FentalioObject deal(String title, long id) throws Exception {
		VoucherController voucherController = VoucherController.getInstance(RuntimeEnvironment.getApplication());
		assertEquals(1, voucherController.search(title).getCode());
		for (FentalioObject o : voucherController.getSearchObjects())
			if (o.getId() == id)
				return o;
		throw new AssertionError("no deal " + id);
	}

	/** Registers a new user through the server and logs in with it as LoginActivity does. */
	static void logInNewUser() throws Exception {
		UserController userController = UserController.getInstance(RuntimeEnvironment.getApplication());
		String name = "social" + System.nanoTime();
		assertEquals(1, userController.register(name, "secret1", null, false, -1, null, false).getCode());
		assertTrue(userController.startLogin(new User(name, "secret1"),
				LocationProviderServiceSingleton.getInstance().getCurrentLocation(), null));
		waitFor(userController::isLoggedIn);
	}

	static Activity caller() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Builds the screen that the last startActivity asked for, as the system would. */
	static <T extends Activity> T follow(Class<T> screen) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("nothing was started", intent);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/**
	 * The browser's part of a login dialog: waits for the page the dialog loads, fetches it (adding
	 * the user's answer, if any) without following the redirect, and hands the redirect to the
	 * dialog's WebViewClient.
	 */
	static void answerLogin(Activity dialog, String answer) throws Exception {
		WebView web = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl() + answer).openConnection();
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		String redirect = page.getHeaderField("Location");
		page.disconnect();
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
	}

	/** What the stand-in kept (tweets or wall posts), as a JSON list. */
	static JSONArray kept(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** Waits until an entry after the first {@code from} ones has the given text, and returns it. */
	static JSONObject waitForKept(String url, int from, String key, String text) throws Exception {
		final JSONObject[] found = { null };
		waitFor(() -> {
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

	/** Lets the main looper run until the condition holds (AsyncTask results arrive there). */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
