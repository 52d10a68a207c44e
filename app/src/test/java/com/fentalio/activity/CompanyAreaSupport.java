package com.fentalio.activity;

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
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.fentalio.FentalioException;
import com.fentalio.api.FentalioObject;
import com.fentalio.api.User;
import com.fentalio.api.controller.CategoryController;
import com.fentalio.api.controller.FentalioApiController;
import com.fentalio.api.controller.FentalioApiMessage;
import com.fentalio.api.controller.ImageController;
import com.fentalio.api.controller.RatingController;
import com.fentalio.api.controller.UserController;
import com.fentalio.api.controller.VoucherController;
import com.fentalio.position.LocationProviderServiceSingleton;
import com.fentalio.storage.FentalioPreferences;
import com.fentalio.storage.FentalioStorage;
import com.valsaro.moreforme.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Start-up as StartupActivity does it, deals and users from the server, and following screens. */
final class CompanyAreaSupport {
	private CompanyAreaSupport() {
	}

	/** StartupActivity's steps: storage, preferences, location, API init, then the controllers. */
	static Application startApp() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		FentalioStorage.createInstance(app);
		FentalioPreferences.createStorage(app);
		LocationProviderServiceSingleton.createInstance((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		LocationProviderServiceSingleton.getInstance().setUserLocation(48.2082, 16.3738);
		final boolean[] done = { false };
		FentalioApiController.ApiCallFinishListener listener = new FentalioApiController.ApiCallFinishListener() {
			public void onApiCallFinish(FentalioApiMessage message) {
				done[0] = true;
			}

			public void onApiCallException(FentalioException exception) {
				done[0] = true;
			}
		};
		if (FentalioApiController.startInit(app, listener))
			waitFor(() -> done[0]);
		UserController.createInstance(app);
		VoucherController.createInstance(app);
		CategoryController.createInstance(app);
		ImageController.createInstance(app);
		return app;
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
		String name = "rater" + System.nanoTime();
		assertEquals(1, userController.register(name, "secret1", null, false, -1, null, false).getCode());
		assertTrue(userController.startLogin(new User(name, "secret1"),
				LocationProviderServiceSingleton.getInstance().getCurrentLocation(), null));
		waitFor(() -> userController.isLoggedIn() && !userController.isLoggingIn());
	}

	/** Waits for the comments that RatingActivity loads on start. */
	static void waitForComments() throws InterruptedException {
		waitFor(() -> !RatingController.getInstance(RuntimeEnvironment.getApplication()).isLoadingComments());
	}

	static Activity caller() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Builds the screen that the last startActivity asked for, as the system would. */
	static <T extends Activity> T follow(Class<T> screen) {
		return open(screen).get();
	}

	static <T extends Activity> ActivityController<T> open(Class<T> screen) {
		Intent intent = nextStarted();
		assertNotNull("nothing was started", intent);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup();
	}

	/** The host's part for a login page in a WebView: it loads, and the server redirects. */
	static void reachRedirect(Activity dialog) throws Exception {
		WebView web = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		page.setInstanceFollowRedirects(false);
		shadowOf(web).getWebViewClient().onPageStarted(web, page.getHeaderField("Location"), null);
	}

	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static String rowText(View row) {
		return text(row, R.id.txtText);
	}

	/** Lets the main looper run, its clock moving on, until the condition holds (AsyncTask results arrive there). */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}
}
