/*
 * Tests the deal detail screen as showDetails opens it for fixture deals chosen by id. The tests
 * cover the shown fields, sharing by SMS, email and Facebook, and the screens that the company, a
 * location, the map and the ratings open. They also cover which way Redeem goes for each kind of
 * deal, Buy for URL deals, and Remember and Forget when logged in. Two cases are about lifecycle:
 * a second detail screen on top must not take the first screen's logo, and a screen restored
 * without its deal must close.
 */
package com.fentalio.activity;

import static com.fentalio.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.*;

import com.fentalio.api.UrlDeal;
import com.fentalio.api.Voucher;
import com.fentalio.map.FentalioMapActivity;
import com.valsaro.moreforme.R;

import java.lang.reflect.Field;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VoucherDetailActivityTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		// The app is started before each test, so every detail screen loads its deal from the same
		// fixtures.
		app = startApp();
	}

	/**
	 * showDetails hands over the deal and starts the screen from caller(), then follow builds the
	 * started activity. The static hand-off checked in the last test must be filled first, or the
	 * screen would close.
	 */
	private VoucherDetailActivity detail(long id) throws Exception {
		VoucherDetailActivity.showDetails(caller(), deal("", id));
		return follow(VoucherDetailActivity.class);
	}

	/** Clicks Redeem and answers the question (with its active time) with Yes. */
	private static void redeem(VoucherDetailActivity screen, int question, int activeTime) {
		screen.findViewById(R.id.btnRedeem).performClick();
		// The expected text is the question resource formatted with the active time, for example
		// question_redeem_once_a_day with 15.
		assertEquals(String.format(screen.getString(question), activeTime), message(dialog()));
		// Yes is the positive button. The branch the deal needs only runs after it.
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void showsTheDealSharesItAndOpensTheMapOfALocation() throws Exception {
		VoucherDetailActivity screen = detail(110);
		assertEquals("Winter coats 40% off", text(screen, R.id.txtVoucherTitle));
		assertEquals("Fashion Corner", text(screen, R.id.txtCompany));
		assertEquals("All winter coats 40% off.", text(screen, R.id.txtDescription));
		assertEquals("$119", text(screen, R.id.txtPriceValue));
		assertEquals("$199", text(screen, R.id.txtValueValue));
		assertEquals("40%", text(screen, R.id.txtSaveValue));
		assertEquals("12/31", text(screen, R.id.txtExpiresValue));
		assertNotNull(((ImageView) screen.findViewById(R.id.imgProvidedByImage)).getDrawable());
		assertEquals("Show voucher", text(screen, R.id.btnRedeem)); // a sale is shown, not redeemed
		assertEquals("Remember", text(screen, R.id.btnRemember));
		LinearLayout locations = (LinearLayout) screen.findViewById(R.id.locationDetailsContainer);
		assertEquals(1, locations.getChildCount());
		assertEquals("Kaerntner Strasse 19", text(locations.getChildAt(0), R.id.txtStreet));

		screen.findViewById(R.id.btnShareSms).performClick();
		// The SMS share is an ACTION_SENDTO intent carrying the text as "sms_body".
		Intent sms = nextStarted(null);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("I found this deal on MoreForMe: Winter coats 40% off", sms.getStringExtra("sms_body"));
		screen.findViewById(R.id.btnShareEmail).performClick();
		// The email share starts an intent that wraps the real email intent in EXTRA_INTENT, as a
		// chooser does, so the subject and text are read from the inner intent.
		Intent email = ((Intent) nextStarted(null).getParcelableExtra(Intent.EXTRA_INTENT));
		assertEquals("A deal from Fashion Corner", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("I found this deal on MoreForMe: Winter coats 40% off", email.getStringExtra(Intent.EXTRA_TEXT));
		screen.findViewById(R.id.btnShareFacebook).performClick();
		// Facebook sharing only shows a toast that the process has begun; no screen starts.
		assertEquals(app.getString(R.string.fb_message_beginn_process), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theCompanyALocationTheMapAndTheRatingsOpenTheirScreens() throws Exception {
		VoucherDetailActivity screen = detail(101);
		screen.findViewById(R.id.txtCompany).performClick();
		LinearLayout rows = follow(CompanyActivity.class).findViewById(R.id.DetailLayout);
		// The company screen fills its rows after an answer, so the test waits until all 4 rows
		// exist.
		waitFor(() -> rows.getChildCount() == 4);
		assertEquals("Cafe Central Demo", rowText(rows.getChildAt(0)));

		View location = ((LinearLayout) screen.findViewById(R.id.locationDetailsContainer)).getChildAt(0);
		location.performClick();
		LinearLayout locationRows = follow(LocationActivity.class).findViewById(R.id.DetailLayout);
		waitFor(() -> locationRows.getChildCount() == 7);
		assertEquals("Cafe Central Demo - Herrengasse", rowText(locationRows.getChildAt(0)));
		// The map icon inside the same location row opens the map rather than the location screen.
		location.findViewById(R.id.imgMap).performClick();
		nextStarted(FentalioMapActivity.class);

		View ratings = ((LinearLayout) screen.findViewById(R.id.layoutRating)).getChildAt(0);
		assertEquals(app.getString(R.string.ratings), text(ratings, R.id.txtTitle));
		assertEquals("Reviews: 4", text(ratings, R.id.txtText));
		ratings.performClick();
		RatingActivity rating = follow(RatingActivity.class);
		waitForComments();
		assertEquals("Average of 4 ratings", text(rating, R.id.txtAverage));
		Voucher unrated = (Voucher) deal("", 109);
		// With a ratings count of 0 the rating row must invite the first review instead of showing
		// "Reviews: N".
		unrated.setRatingsCount(0); // as the server has it before the first vote
		VoucherDetailActivity.showDetails(caller(), unrated);
		View none = ((LinearLayout) follow(VoucherDetailActivity.class).findViewById(R.id.layoutRating)).getChildAt(0);
		assertEquals(app.getString(R.string.write_first_review), text(none, R.id.txtText));
	}

	@Test
	public void redeemTakesTheBranchTheDealNeeds() throws Exception {
		VoucherDetailActivity screen = detail(103); // needs a login
		screen.findViewById(R.id.btnRedeem).performClick();
		// Deal 103 needs a login, and nobody is logged in, so Redeem asks the user to log in and
		// Yes opens the login screen.
		assertEquals(app.getString(R.string.redeem_need_login), message(dialog()));
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		nextStarted(LoginActivity.class);

		redeem(detail(102), R.string.question_redeem_unlimited, 30); // needs the shop's PIN
		nextStarted(RedeemPinActivity.class);
		redeem(detail(106), R.string.question_redeem_unlimited, 30); // group deal
		nextStarted(GrouponingActivity.class);

		screen = detail(101);
		redeem(screen, R.string.question_redeem_once_a_day, 15);
		// The redeem answer comes in the background, so the test waits for the screen it starts
		// before checking.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		nextStarted(ImageActivity.class);
		assertEquals(app.getString(R.string.info_redeemed), ShadowToast.getTextOfLatestToast());
		// Once redeemed, the button becomes Show voucher, and a second click opens the voucher
		// image without asking again.
		assertEquals("Show voucher", text(screen, R.id.btnRedeem));
		screen.findViewById(R.id.btnRedeem).performClick();
		nextStarted(ImageActivity.class);
	}

	@Test
	public void buyOpensTheProvidersPage() throws Exception {
		// Deals 107 and 108 are URL deals, so the button reads Buy and opens the provider's buy
		// page with the deal's id in the browser.
		for (long id : new long[] { 107, 108 }) {
			VoucherDetailActivity screen = detail(id);
			assertEquals("Buy", text(screen, R.id.btnRedeem));
			screen.findViewById(R.id.btnRedeem).performClick();
			Intent browser = nextStarted(null);
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			assertEquals("http://api-main.example/buy?voucherid=" + id, browser.getDataString());
		}
	}

	@Test
	public void rememberAndUnrememberWhenLoggedIn() throws Exception {
		// Remember needs a logged-in user. Logged out, the app asks for a login instead (see
		// VoucherListActivityTest).
		logInNewUser();
		VoucherDetailActivity screen = detail(105);
		Button remember = (Button) screen.findViewById(R.id.btnRemember);
		remember.performClick();
		// The label changes only after the server answers, hence the waits. The toasts tell
		// remembered and forgotten apart.
		waitFor(() -> "Forget".equals(remember.getText().toString()));
		assertEquals(app.getString(R.string.info_remembered), ShadowToast.getTextOfLatestToast());
		remember.performClick();
		waitFor(() -> "Remember".equals(remember.getText().toString()));
		assertEquals(app.getString(R.string.info_unremembered), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aSecondDetailScreenLeavesTheFirstItsOwnViews() throws Exception {
		UrlDeal bagels = (UrlDeal) deal("", 108);
		ActivityController<VoucherDetailActivity> first;
		// Closing the try block ends the failure of the logo request, so the logo can arrive only
		// after the second screen has come and gone.
		try (AutoCloseable later = failRequests("mobile_showprovider")) { // the provider logo does not come at once
			VoucherDetailActivity.showDetails(caller(), bagels);
			first = followController(VoucherDetailActivity.class);
			// idle runs the first screen's queued work while the logo request still fails.
			idle();
		}
		first.pause(); // another deal's details open on top
		VoucherDetailActivity.showDetails(first.get(), deal("", 110));
		followController(VoucherDetailActivity.class).pause().stop().destroy(); // and the user goes back
		first.resume();
		// The logo must reach the first screen's own ImageView, not a view of the destroyed second
		// screen.
		waitFor("the provider logo", bagels::isProviderLogoBigLoaded);
		ImageView logo = first.get().findViewById(R.id.imgProvidedByImage);
		// assertSame checks that it is the deal's very bitmap, not merely some drawable.
		assertSame(bagels.getProviderLogoBig(), ((BitmapDrawable) logo.getDrawable()).getBitmap());
	}

	@Test
	public void aScreenRestoredWithoutItsDealCloses() throws Exception {
		newProcess(); // the system restores the screen in a new process, without showDetails
		// showDetails hands the deal over in this static field. Clearing it recreates what a
		// restore in a new process finds.
		Field handOff = VoucherDetailActivity.class.getDeclaredField("currentObject");
		handOff.setAccessible(true);
		handOff.set(null, null);
		assertTrue(Robolectric.buildActivity(VoucherDetailActivity.class).setup().get().isFinishing());
	}
}
