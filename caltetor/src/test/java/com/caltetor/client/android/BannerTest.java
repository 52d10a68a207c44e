/*
 * Runs the banner in BannerActivity against the ad server at serve.adnetwork.example and reads
 * back what the server stored through its answers address. The long test walks two sliders, a text
 * ad, a third slider and a web questionnaire, checking posted answers, the average shown on the
 * results panel, the landing link, and the in-app browser opening and closing. The other tests
 * check that slider and rating intros rest at 50 when the ad is reported, that two quick releases
 * post one answer, that no ad or no server reaches onNoFill and hides the banner, and that an
 * interaction timer leaves a later state alone.
 */
package com.caltetor.client.android;

import static com.caltetor.client.android.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsSeekBar;

import com.caltetor.client.android.model.RatingQuestion;
import com.caltetor.client.android.model.SliderQuestion;
import com.caltetor.client.android.net.Ajax;
import com.caltetor.client.android.view.CaltetorSurface;
import com.caltetor.client.android.view.CaltetorView;
import com.caltetor.client.android.view.InAppBrowser;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The banner as the app's My tab joins it, live against the ad server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BannerTest {
	/**
	 * setup takes the activity through onCreate, which already requests the first ad.
	 */
	private static BannerActivity start(String appId) {
		return Robolectric.buildActivity(BannerActivity.class, new Intent().putExtra("appId", appId)).setup().get();
	}

	/**
	 * The answers the ad server keeps for question aid: with upToThisApp everyone's slider answers
	 * up to this app id's first one (those its reply averaged), otherwise this app id's own.
	 */
	private static List<JSONObject> answers(String appId, String aid, boolean upToThisApp) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		// The server's whole answer log; any read or parse failure becomes an AssertionError so
		// the test fails instead of seeing an empty list.
		try (InputStream in = new URL("http://serve.adnetwork.example/stub/answers").openStream()) {
			JSONArray all = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			for (int i = 0; i < all.length(); i++) {
				JSONObject a = all.getJSONObject(i);
				boolean mine = appId.equals(a.optString("appid"));
				if (!aid.equals(a.optString("aid"))) continue;
				// With upToThisApp every app's slider answers, those carrying sval, are gathered;
				// otherwise only this app's answers.
				if (upToThisApp ? a.has("sval") : mine) found.add(a);
				// Stopping at this app's entry leaves later answers out, matching what the server
				// averaged when it replied.
				if (upToThisApp && mine) break;
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return found;
	}

	@Test
	public void sliderTextAdAndWebQuestionnaire() throws Exception {
		// A random app id keeps this run's answers apart from the others in the shared log.
		String appId = "c2-" + UUID.randomUUID();
		BannerActivity a = start(appId);
		CaltetorView banner = a.caltetorView;
		// The surface sits in the window's decor view, outside the banner itself.
		CaltetorSurface surface = all(a.getWindow().getDecorView(), CaltetorSurface.class).get(0);

		assertEquals("[way too much, no, Do you work too much?]", waitForAd(banner).toString());
		// answerSlider gives back the value it posted, later matched against the stored sval.
		int answer = answerSlider(banner, surface, 100);
		int others = openResults(surface).getProgress();
		// the average of everyone's answers to s1 up to this one, as the server sent it
		double sum = 0;
		List<JSONObject> upToMine = answers(appId, "s1", true);
		for (JSONObject o : upToMine) sum += o.getInt("sval");
		assertEquals(answer, upToMine.get(upToMine.size() - 1).getInt("sval"));
		// The average is rounded to one decimal and then truncated: answers summing to 130 over 3
		// give 43.33, then 43.3, shown as 43.
		assertEquals((int) (Math.round(sum / upToMine.size() * 10) / 10.0), others);

		assertEquals("[Espresso, Melange, Which is the better coffee?]", closeResults(banner, surface).toString());
		answerSlider(banner, surface, 250);
		openResults(surface);
		assertEquals("[Buy used bicycles, Checked and ready to ride]", closeResults(banner, surface).toString());
		banner.performClick();
		waitFor("the link", () -> shadowOf(a).peekNextStartedActivity() != null);
		Intent link = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		// Tapping the text ad starts a VIEW intent to its landing address.
		assertEquals("http://serve.adnetwork.example/v1/landing?aid=t1", link.getDataString());

		waitFor("the next question", () -> isSlider(banner));
		banner.performClick(); // beside the slider: the text ad's tap action has gone with it
		idle(1000);
		// Still one t1 answer and no started activity: the tap beside the slider sent nothing.
		assertEquals(1, answers(appId, "t1", false).size());
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals("[totally, not at all, Vienna is the best city to live in.]", texts(banner).toString());
		answerSlider(banner, surface, 150);
		openResults(surface);
		assertEquals("[Help us improve this app, by answering a few questions]", closeResults(banner, surface).toString());
		// a double tap posts twice; the in-app browser opens once, with the link from the result
		banner.performClick();
		banner.performClick();
		// Both taps post, so two w1 answers are kept, yet only one browser is added below.
		waitFor("both posts", () -> answers(appId, "w1", false).size() == 2);
		idle(1000);
		List<InAppBrowser> browsers = all(surface, InAppBrowser.class);
		assertEquals(1, browsers.size());
		assertEquals(View.VISIBLE, browsers.get(0).getVisibility());
		WebView page = all(browsers.get(0), WebView.class).get(0);
		assertEquals("http://serve.adnetwork.example/v1/survey?aid=w1", shadowOf(page).getLastLoadedUrl());
		browsers.get(0).findViewById(6449531).performClick();
		idle(1000);
		// Closing the browser hides and empties the surface and leaves the banner area shown.
		assertEquals(View.GONE, surface.getVisibility());
		assertEquals(0, surface.getChildCount());
		assertEquals("about:blank", shadowOf(page).getLastLoadedUrl()); // the closed browser holds no page
		assertEquals(View.VISIBLE, a.adLayout.getVisibility());
		assertEquals("[way too much, no, Do you work too much?]", waitForAd(banner).toString()); // a fresh ad
	}

	@Test
	public void introsRestOnTheMiddleWhenTheAdIsReported() throws Exception {
		// The NOFILL app id gets no ad, giving an empty banner that the questions below are fed
		// into directly.
		BannerActivity a = start("NOFILL");
		waitFor("onNoFill", () -> !a.noFills.isEmpty());
		a.adLayout.setVisibility(View.VISIBLE);
		CaltetorView banner = a.caltetorView;
		List<Integer> atReport = new ArrayList<Integer>();
		banner.setListener(new CaltetorStatusListener() {
			public void onQuestionAvailable() {}

			public void onNewAdReceived() {
				// Records the seek bar's progress at the moment the new ad is reported.
				atReport.add(all(banner, AbsSeekBar.class).get(0).getProgress());
			}

			public void onNoFill(int reason, String message) {}
		});
		// the slider sweeps to 75, to 25 and to 50; the rating bar up to 100, down to 0 and to 50
		banner.finishedLoadingQuestion(new SliderQuestion("s1", "Do you work too much?", "way too much", "no"));
		waitFor("the slider's intro", () -> atReport.size() == 1);
		banner.finishedLoadingQuestion(new RatingQuestion("r1", "How good is this app?"));
		waitFor("the rating bar's intro", () -> atReport.size() == 2);
		// Both intros rest at the middle, 50, when reported, whatever their sweeps passed through.
		assertEquals("[50, 50]", atReport.toString());
	}

	@Test
	public void twoReleasesWithinHalfASecondPostOnlyTheLast() throws Exception {
		String appId = "c2-" + UUID.randomUUID();
		BannerActivity a = start(appId);
		CaltetorSurface surface = all(a.getWindow().getDecorView(), CaltetorSurface.class).get(0);
		waitForAd(a.caltetorView);
		int answer = answerSlider(a.caltetorView, surface, 60, 200);
		// 1.5 seconds outlast the half-second window, so a second post would have arrived by now.
		idle(1500);
		assertEquals(1, answers(appId, "s1", false).size());
		assertEquals(answer, answers(appId, "s1", false).get(0).getInt("sval"));
		// A single child on the surface: the results panel was added once.
		assertEquals(1, surface.getChildCount());
	}

	@Test
	public void noAdAndNoServerReachOnNoFillAndHideTheBanner() throws Exception {
		BannerActivity noAd = start("NOFILL");
		waitFor("onNoFill", () -> !noAd.noFills.isEmpty());
		assertEquals("[5 There is no ad available at the moment]", noAd.noFills.toString());
		assertEquals(View.GONE, noAd.adLayout.getVisibility());

		// BASE_DOMAIN is static, so it is restored in finally; the .invalid domain is reserved
		// never to resolve, making the server unreachable.
		String server = Ajax.BASE_DOMAIN;
		Ajax.BASE_DOMAIN = "http://serve.adnetwork.invalid/v1/request?dt=1";
		BannerActivity noServer;
		try {
			noServer = start("c2-" + UUID.randomUUID());
		} finally {
			Ajax.BASE_DOMAIN = server;
		}
		waitFor("onNoFill", () -> !noServer.noFills.isEmpty());
		assertEquals(1, noServer.noFills.size());
		// Reason 2 with the connection message is what an unreachable server gives.
		assertTrue(noServer.noFills.get(0), noServer.noFills.get(0).startsWith("2 Qriosly: unable to connect to server:"));
		assertEquals(View.GONE, noServer.adLayout.getVisibility());
	}

	@Test
	public void interactionTimerLeavesALaterStateAlone() throws Exception {
		BannerActivity a = start("NOFILL");
		waitFor("onNoFill", () -> !a.noFills.isEmpty());
		// an answered slider reports INTERACTION, closing its panel UNKNOWN; the 11 s timer of the
		// first must not fetch again
		a.caltetorView.reportState(CaltetorView.CaltetorState.STATE_INTERACTION);
		a.caltetorView.reportState(CaltetorView.CaltetorState.STATE_UNKNOWN);
		// 13 seconds outlast the 11-second timer.
		idle(13000);
		assertEquals(1, a.noFills.size());
		// No further fetch: still a single no-fill and an empty banner.
		assertEquals(0, a.caltetorView.getChildCount());
	}
}
