package com.fentalio.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.location.LocationManager;
import android.os.Looper;
import android.view.*;
import android.widget.ListView;

import com.android.internal.view.menu.MenuBuilder;
import com.fentalio.api.*;
import com.fentalio.api.controller.*;
import com.fentalio.position.LocationProviderServiceSingleton;
import com.fentalio.storage.*;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;

/** The deal screens' test helpers: start-up as StartupActivity does it, deals from the server. */
public final class VoucherTestSupport {
	/** StartupActivity's steps (storage, preferences, a location at Stephansplatz, API init, controllers); logged out. */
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
	public static void search() throws Exception {
		assertEquals(1, VoucherController.getInstance(RuntimeEnvironment.getApplication()).search("").getCode());
	}

	/** A fresh copy of one deal, as the search delivers it. */
	public static FentalioObject deal(long id) throws Exception {
		VoucherController controller = VoucherController.getInstance(RuntimeEnvironment.getApplication());
		for (search(); ; assertEquals(1, controller.searchMore().getCode())) {
			for (FentalioObject o : controller.getSearchObjects())
				if (o.getId() == id)
					return o;
			assertTrue("no deal " + id, controller.canSearchMore());
		}
	}

	/** The voucher of this id that FentalioStorage keeps as redeemed while logged out, or null. */
	public static RedeemableVoucher offline(long id) {
		for (FentalioObject o : FentalioStorage.getInstance().getOfflineRedeemedObjects())
			if (o.getId() == id)
				return (RedeemableVoucher) o;
		return null;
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

	/** The next activity that some screen started, checked for its class (null: another app's). */
	public static Intent started(Class<?> screen) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("nothing was started", intent);
		if (screen != null)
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

	private static MenuItem find(Menu menu, String title) {
		MenuItem found = null;
		for (int i = 0; i < menu.size() && found == null; i++) {
			MenuItem item = menu.getItem(i);
			found = title.equals(item.getTitle().toString()) ? item : item.hasSubMenu() ? find(item.getSubMenu(), title) : null;
		}
		return found;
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

	/** Presses a dialog button; the dialog hands the click on through the main looper. */
	public static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the main looper run until the condition holds (AsyncTask results arrive there). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
