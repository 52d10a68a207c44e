package com.fentalio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.view.SubMenu;

import com.android.internal.view.menu.MenuBuilder;

import com.fentalio.api.FentalioObject;
import com.fentalio.api.User;
import com.fentalio.api.controller.CategoryController;
import com.fentalio.api.controller.FentalioApiController;
import com.fentalio.api.controller.ImageController;
import com.fentalio.api.controller.UserController;
import com.fentalio.api.controller.VoucherController;
import com.fentalio.position.LocationProviderServiceSingleton;
import com.fentalio.storage.FentalioPreferences;
import com.fentalio.storage.FentalioStorage;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The deal screens' test helpers: start-up as StartupActivity does it, deals from the server. */
public final class VoucherTestSupport {
	private VoucherTestSupport() {
	}

	/** StartupActivity's steps (storage, preferences, location near Stephansplatz, API init, controllers), logged out. */
	public static Application startApp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		FentalioStorage.createInstance(app);
		FentalioPreferences.createStorage(app);
		LocationProviderServiceSingleton.createInstance((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		LocationProviderServiceSingleton.getInstance().setUserLocation(48.2082, 16.3738);
		FentalioApiController.init(app);
		UserController.createInstance(app);
		VoucherController.createInstance(app);
		CategoryController.createInstance(app);
		ImageController.createInstance(app);
		return app;
	}

	/** All deals, as a search for nothing finds them (vouchers/mobile_search), first page. */
	public static ArrayList<FentalioObject> search() throws Exception {
		VoucherController controller = VoucherController.getInstance(RuntimeEnvironment.getApplication());
		assertEquals(1, controller.search("").getCode());
		return controller.getSearchObjects();
	}

	/** A fresh copy of one deal, as the search delivers it. */
	public static FentalioObject deal(long id) throws Exception {
		VoucherController controller = VoucherController.getInstance(RuntimeEnvironment.getApplication());
		for (int page = 1; ; page++) {
			if (page == 1)
				search();
			else
				assertEquals(1, controller.searchMore().getCode());
			for (FentalioObject o : controller.getSearchObjects())
				if (o.getId() == id)
					return o;
			assertTrue("no deal " + id, controller.canSearchMore());
		}
	}

	/** Registers a new user on the server and logs in with it, as LoginActivity does. */
	public static void logIn() throws Exception {
		UserController users = UserController.getInstance(RuntimeEnvironment.getApplication());
		String name = "deals" + System.nanoTime();
		assertEquals(1, users.register(name, "secret1", null, false, -1, null, false).getCode());
		assertTrue(users.startLogin(new User(name, "secret1"), null, null));
		waitFor(users::isLoggedIn);
	}

	public static Activity caller() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** The next activity some screen started, checked for its class. */
	public static Intent started(Class<?> screen) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("nothing was started", intent);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Builds the screen that the last startActivity asked for, as the system would. */
	public static <T extends Activity> T follow(Class<T> screen) {
		return Robolectric.buildActivity(screen, started(screen)).setup().get();
	}

	/** Opens the screen's options menu and picks the item (or sub-menu item) with this title. */
	public static boolean clickMenu(Activity screen, int title) {
		MenuBuilder menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		MenuItem item = find(menu, screen.getString(title));
		assertNotNull("no menu item " + screen.getString(title), item);
		return screen.onOptionsItemSelected(item);
	}

	private static MenuItem find(android.view.Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.equals(item.getTitle().toString()))
				return item;
			SubMenu sub = item.getSubMenu();
			if (sub != null && find(sub, title) != null)
				return find(sub, title);
		}
		return null;
	}

	/** Long-presses a list row as the user does; returns the context menu's dialog. */
	public static AlertDialog longPress(ListView list, int position) {
		list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick());
		return dialog();
	}

	public static ArrayList<String> items(AlertDialog menu) {
		ArrayList<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
			titles.add(menu.getListView().getAdapter().getItem(i).toString());
		return titles;
	}

	public static AlertDialog dialog() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertNotNull("no dialog", dialog);
		return dialog;
	}

	public static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	/** Lets the main looper run until the condition holds (AsyncTask results arrive there). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
