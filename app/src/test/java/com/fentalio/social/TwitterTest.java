/*
 * Drives Twitter sharing: session values stored under other consumer keys are written first, so
 * sharing from the voucher image must log in again through TwitterDialog before tweeting. The
 * rating then tweets a 100-character title, which is cut so the whole tweet fits 140 characters.
 * Tweets are read back from the tweets address through kept and waitForKept, searching only past
 * the count taken before sharing.
 */
package com.fentalio.social;

import static com.fentalio.TestApp.*;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.CheckBox;
import android.widget.RatingBar;

import com.fentalio.activity.ImageActivity;
import com.fentalio.activity.RateActivity;
import com.fentalio.api.FentalioObject;
import com.fentalio.social.twitter.TwitterDialog;
import com.valsaro.moreforme.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TwitterTest {
	private static final String TWEETS = "https://api.twitter.com/stub/tweets";
	/**
	 * Both the preferences file name and the prefix of each key under which the session is kept.
	 */
	private static final String KEPT = "com.fentalio.social.twitter.Twitter";

	@Test
	public void connectThroughOtherStoredKeysThenTweetFromImageAndRating() throws Exception {
		Application app = startApp();
		// a session kept under other consumer keys is dropped when Twitter is created
		app.getSharedPreferences(KEPT, 0).edit().putString(KEPT + ".consumer_key", "old-key")
				.putString(KEPT + ".consumer_secret", "old-secret").putString(KEPT + ".access_token", "old-token")
				.putString(KEPT + ".access_secret", "old-token-secret").commit();
		// Tweets already kept; only later ones are searched.
		int from = kept(TWEETS).length();

		FentalioObject sale = deal("Summer sale", 105);
		ImageActivity.showImage(caller(), sale);
		follow(ImageActivity.class).findViewById(R.id.btnTwitter).performClick();
		TwitterDialog dialog = follow(TwitterDialog.class);
		answerLogin(dialog, "");
		// The tweet ends with the deal's address on the API host.
		waitForKept(TWEETS, from, "text", "I just redeemed Summer sale: 30% off all jeans http://api-main.example/vouchers/105");
		waitFor(dialog::isFinishing);
		waitFor(() -> app.getString(R.string.message_published).equals(ShadowToast.getTextOfLatestToast()));

		// over 140 characters the title is cut: 8 + 100 + 14 + 36 = 158, so 18 + 3 go for "..."
		String title = "Summer sale: 30% off all jeans, all shirts, all jackets and all shoes in every one of our ten shops!";
		assertEquals(100, title.length());
		logInNewUser();
		RateActivity.showRate(caller(), dealTitled(title));
		RateActivity rate = follow(RateActivity.class);
		((RatingBar) rate.findViewById(R.id.ratingBar)).setRating(4);
		((CheckBox) rate.findViewById(R.id.cbxTwitter)).setChecked(true);
		rate.findViewById(R.id.btnRate).performClick();
		JSONObject tweet = waitForKept(TWEETS, from, "text",
				"I rated " + title.substring(0, 79) + "... with 4 stars http://api-main.example/vouchers/105");
		assertEquals(140, tweet.getString("text").length());
		waitFor(rate::isFinishing);
	}

	/** Deal 105 as the server sends it, with a longer title. */
	private static FentalioObject dealTitled(String title) throws Exception {
		// The server's search answer for deal 105, so only the title differs; the title sits under
		// the element's Sale object.
		JSONObject element = api("vouchers/mobile_search?title=Summer&output_type=JSON").getJSONArray("list").getJSONObject(0).getJSONObject("listElement");
		element.getJSONObject("Sale").put("title", title);
		return FentalioObject.parse(element);
	}
}
