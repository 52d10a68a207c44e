/*
 * Exercises the voucher, location and category controllers under Robolectric's paused AsyncTask
 * model by swapping the task executor. One test makes the executor throw
 * RejectedExecutionException and checks that each start method returns false without leaving its
 * busy flag set, then restores the executor and shows the same loads still complete. The other
 * holds a real request inside a custom ProxySelector until the controller is recreated, then
 * releases it and checks that the late result never lands. Both the executor override and the
 * default ProxySelector are process-wide, so restore puts them back after every test.
 */
package com.fentalio.api;

import static com.fentalio.TestApp.*;
import static org.junit.Assert.*;

import android.location.Location;

import com.fentalio.api.controller.CategoryController;
import com.fentalio.api.controller.ImageController;
import com.fentalio.api.controller.LocationController;
import com.fentalio.api.controller.VoucherController;
import com.fentalio.position.LocationProviderServiceSingleton;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The API controllers' background tasks when the executor refuses them, or a reset overtakes them. */
@RunWith(RobolectricTestRunner.class)
public class ControllerTasksTest {
	/**
	 * Captured when the test instance is built, before any test replaces the selector, so restore
	 * can reinstate it even when a test fails midway.
	 */
	private final ProxySelector direct = ProxySelector.getDefault();

	@After
	public void restore() {
		// Null returns ShadowPausedAsyncTask to its normal executor; without this a refusing or
		// thread-spawning executor would carry over into later tests.
		ShadowPausedAsyncTask.overrideExecutor(null);
		ProxySelector.setDefault(direct);
	}

	/** The executor refuses every task, as a full pool does. */
	private static void refuseTasks() {
		// The executor throws on every execute, so no task runs and each start call meets the
		// exception.
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			throw new RejectedExecutionException("pool full");
		});
	}

	@Test
	public void aRefusedTaskLeavesNoLoadMarkedAsRunning() throws Exception {
		startApp();
		Location here = LocationProviderServiceSingleton.getInstance().getCurrentLocation();
		RegularVoucher deal = (RegularVoucher) deal("", 101);
		VoucherController vouchers = VoucherController.getInstance(app());
		LocationController locations = LocationController.createInstance(app());
		// Refusal begins only after the controllers exist, so only the start calls below meet it.
		refuseTasks();
		assertFalse(vouchers.startGetFeaturedObjects(here, null));
		assertFalse(vouchers.startSearch("cake", null));
		assertFalse(locations.startGetObjects(deal.getLocations().get(0), null));
		// The teaser is loaded by a background task too; with tasks refused the getter gives null
		// rather than failing.
		assertNull(deal.getTeaser());
		ShadowPausedAsyncTask.overrideExecutor(null);

		// A busy flag left true after a refused start would make these report a load that never
		// runs.
		assertFalse(vouchers.isGettingFeaturedObjects());
		assertFalse(vouchers.isSearching());
		assertFalse(locations.isGettingObjects());
		assertTrue(vouchers.startGetFeaturedObjects(here, null));
		waitFor("featured deals", () -> vouchers.getFeaturedObjects() != null);
		assertTrue(locations.startGetObjects(deal.getLocations().get(0), null));
		waitFor("the location's deals", () -> locations.getObjects() != null);
		// Asked again now that tasks run, the teaser arrives after a wait, so the refused attempt
		// did not block it for good.
		deal.getTeaser();
		waitFor("the teaser", () -> deal.getTeaser() != null);
	}

	/** Starts a load, holds its request (to a URL with the text) on its way, resets as the app does, then lets it finish. */
	private static void resetWhileLoading(String part, BooleanSupplier start, Runnable reset) throws Exception {
		// sent opens once the matching request reaches the selector; answer keeps that request
		// waiting until the reset has run.
		CountDownLatch sent = new CountDownLatch(1), answer = new CountDownLatch(1);
		// This local shadows the field: it is the selector in force when the helper starts, and
		// every request, held or not, is finally passed to it.
		ProxySelector direct = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				// Only requests whose URI contains part are held; any other request passes
				// straight through.
				if (uri.toString().contains(part)) {
					sent.countDown();
					// The loop waits again after an interrupt, so cancelling the task cannot cut
					// the request short and the late result still arrives after the reset.
					while (true)
						try {
							answer.await();
							break;
						} catch (InterruptedException e) { // the cancel: the request is already on its way
						}
				}
				return direct.select(uri);
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		List<Thread> threads = new ArrayList<>();
		// Each task gets its own real thread instead of the paused looper, so the request can
		// block in select while the test thread carries on.
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			Thread t = new Thread(r);
			threads.add(t);
			t.start();
		});
		assertTrue(start.getAsBoolean());
		// Waiting until the request is held makes sure the reset lands mid-load; 10 seconds bound
		// the wait.
		assertTrue(sent.await(10, TimeUnit.SECONDS));
		reset.run();
		answer.countDown();
		// Only the first thread, the load started above, is joined; it has up to 10 seconds to
		// deliver its late result.
		threads.get(0).join(10000);
		ShadowPausedAsyncTask.overrideExecutor(null);
		ProxySelector.setDefault(direct);
	}

	@Test
	public void aResetOvertakingARunningLoadKeepsItsResultsOut() throws Exception {
		startApp();
		Location here = LocationProviderServiceSingleton.getInstance().getCurrentLocation();
		CategoryController categories = CategoryController.getInstance(app());
		VoucherController vouchers = VoucherController.getInstance(app());
		// StartupActivity resets both on resume
		resetWhileLoading("mobile_surrounding", () -> categories.startGetCategories(here, null), () -> CategoryController.createInstance(app()));
		// The answer to mobile_surrounding arrived after the reset, yet no categories were stored
		// and an update is still needed here.
		assertNull(categories.getCategories());
		assertTrue(categories.needsUpdateForCategories(here));
		// Same check for featured deals, whose request goes to mobile_home.
		resetWhileLoading("mobile_home", () -> vouchers.startGetFeaturedObjects(here, null), () -> VoucherController.createInstance(app()));
		assertNull(vouchers.getFeaturedObjects());
		assertTrue(vouchers.needsUpdateOfFeaturedObjects(here));
	}
}
