/*
 * Checks the "My" tab logged in and logged out. Logged in, it expects the account layout, opens
 * personal data, and toggles the Facebook row from disconnect to connect and back into a login. It
 * also opens the terms screen and finds one CaltetorView in the ad area. Logged out, it expects
 * both account rows hidden and Facebook offered as connect.
 */
package com.fentalio.activity;

import static com.fentalio.TestApp.*;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.caltetor.client.android.view.CaltetorView;
import com.fentalio.social.facebook.Facebook;
import com.fentalio.social.facebook.FacebookDialog;
import com.valsaro.moreforme.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The "My" tab. */
@RunWith(RobolectricTestRunner.class)
public class MyFentalioTabTest {
	@Before
	public void setUp() throws Exception {
		newProcess();
	}

	@Test
	public void loggedInPersonalDataFacebookDisconnectAndConnectTermsAndTheAd() throws Exception {
		// Writing an access token into the preferences named after the Facebook class, before the
		// tab opens, makes the tab start connected, so the row first reads disconnect.
		app().getSharedPreferences(Facebook.class.getName(), Context.MODE_PRIVATE).edit().putString(Facebook.class.getName() + ".access_token", "token").commit();
		NewUser user = newUser();
		MyFentalioTabActivity my = openTab(launchToTabs(user.id, user.passwordHash), R.string.tabname_myvooch, MyFentalioTabActivity.class);
		assertEquals(View.VISIBLE, my.findViewById(R.id.LoggedInLayout).getVisibility());
		assertEquals(View.GONE, my.findViewById(R.id.LoggedOutLayout).getVisibility());
		my.findViewById(R.id.btnPersonal).performClick();
		nextStarted(PersonalDataActivity.class);

		View facebook = my.findViewById(R.id.btnFacebook);
		assertEquals(my.getString(R.string.facebook_disconnect), rowText(facebook));
		// The first click disconnects: the label turns to connect and a logout toast appears. The
		// second click starts logging in and opens FacebookDialog.
		facebook.performClick();
		assertEquals(my.getString(R.string.facebook_connect), rowText(facebook));
		assertEquals(my.getString(R.string.facebook_logout_toast), ShadowToast.getTextOfLatestToast());
		facebook.performClick();
		assertEquals(my.getString(R.string.facebook_logging_in), rowText(facebook));
		nextStarted(FacebookDialog.class);

		my.findViewById(R.id.btnAgb).performClick();
		nextStarted(AgbActivity.class);
		// The ad area is expected to hold a single child, a CaltetorView.
		ViewGroup ad = my.findViewById(R.id.AdLayout);
		assertEquals(1, ad.getChildCount());
		assertEquals(CaltetorView.class, ad.getChildAt(0).getClass());
	}

	@Test
	public void loggedOutShowsNoAccountRows() throws Exception {
		// With user id -1 and an empty hash the tab is logged out, and the login button is hidden
		// as well. No token was stored in this process, so Facebook reads connect.
		MyFentalioTabActivity my = openTab(launchToTabs(-1, ""), R.string.tabname_myvooch, MyFentalioTabActivity.class);
		assertEquals(View.GONE, my.findViewById(R.id.LoggedInLayout).getVisibility());
		assertEquals(View.GONE, my.findViewById(R.id.btnLogin).getVisibility());
		assertEquals(my.getString(R.string.facebook_connect), rowText(my.findViewById(R.id.btnFacebook)));
	}
}
