/*
 * Launches the sample Main activity as the launcher would, then answers each slider question its
 * banner shows. Each round opens the results panel, checks it, and closes it, requiring a
 * different ad after each close. A text ad must replace the sliders within six rounds. The test
 * then checks that ad's text, clicks the banner, expects a view intent for its link, and waits for
 * a slider question to return.
 */
package com.caltetor.client.android;

import static com.caltetor.client.android.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

import com.caltetor.client.android.model.SliderQuestion;
import com.caltetor.client.android.view.CaltetorSurface;
import com.caltetor.client.android.view.CaltetorView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The SDK's sample Main in test mode, answered by the SDK's own offline server. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
	@Test
	public void sliderAnswerResultsPanelAndTextAdLink() throws Exception {
		Main main = Robolectric.buildActivity(Main.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		View holder = main.findViewById(R.id.ad_holder);
		CaltetorView banner = all(holder, CaltetorView.class).get(0);
		CaltetorSurface surface = all(main.getWindow().getDecorView(), CaltetorSurface.class).get(0);

		List<String> ad = waitForAd(banner);
		assertEquals(View.VISIBLE, holder.getVisibility());
		// a text ad comes after every few slider questions; answer the sliders until it does
		for (int round = 0; isSlider(banner); round++) {
			assertTrue("no text ad after " + round + " questions", round < 6);
			// 200 is the x the thumb is dragged to; the progress it yields must reappear on the
			// expanded slider in the results panel.
			int answer = answerSlider(banner, surface, 200);
			SeekBar others = openResults(surface);
			// The banner stays hidden while the results panel is open.
			assertEquals(View.INVISIBLE, banner.getVisibility());
			assertTrue(texts(surface).contains("What Other People Think."));
			assertEquals(answer, ((SeekBar) surface.findViewById(SliderQuestion.ID_QUESTION_SLIDER_EXPANDED)).getProgress());
			assertFalse(others.isEnabled());
			List<String> next = closeResults(banner, surface);
			assertNotEquals(ad, next);
			ad = next;
		}
		assertEquals("[Buy used space shuttles, DMV approved and ready to go]", ad.toString());

		banner.performClick();
		// Peeking leaves the started intent queued, so the next line can still take it.
		waitFor("the link", () -> shadowOf(main).peekNextStartedActivity() != null);
		Intent link = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://www.nasa.gov", link.getDataString());
		// After the link opens, the banner goes back to slider questions.
		waitFor("the next question", () -> isSlider(banner));
	}
}
