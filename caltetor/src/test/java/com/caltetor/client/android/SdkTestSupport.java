package com.caltetor.client.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.caltetor.client.android.model.SliderQuestion;
import com.caltetor.client.android.view.CaltetorSurface;
import com.caltetor.client.android.view.CaltetorView;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Drives the SDK's banner the way a user does, under Robolectric's paused main looper. */
final class SdkTestSupport {
	private SdkTestSupport() {}

	/** Lets ms of main-looper time pass (animations, timers), giving the workers real time too. */
	static void idle(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 100) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	static <T extends View> List<T> all(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		ArrayDeque<View> queue = new ArrayDeque<View>();
		queue.add(root);
		while (!queue.isEmpty()) {
			View v = queue.poll();
			if (type.isInstance(v)) found.add(type.cast(v));
			if (v instanceof ViewGroup)
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) queue.add(((ViewGroup) v).getChildAt(i));
		}
		return found;
	}

	/** The texts of the TextViews under root, in tree order. */
	static List<String> texts(View root) {
		List<String> texts = new ArrayList<String>();
		for (TextView t : all(root, TextView.class)) texts.add(t.getText().toString());
		return texts;
	}

	/** Waits until the banner shows an impression (not just its spinner) and returns its texts. */
	static List<String> waitForAd(CaltetorView banner) throws InterruptedException {
		waitFor("an ad in the banner", () -> !all(banner, TextView.class).isEmpty());
		return texts(banner);
	}

	static boolean isSlider(CaltetorView banner) {
		return banner.findViewById(SliderQuestion.ID_QUESTION_SLIDER) instanceof SeekBar;
	}

	/**
	 * Lets the slider's intro sweep end, drags the thumb to each x in turn (at once, within 500 ms)
	 * and releases it there; waits for the posted answer's "what other people think" tab and
	 * returns the answered value.
	 */
	static int answerSlider(CaltetorView banner, CaltetorSurface surface, float... xs) throws InterruptedException {
		idle(2000);
		SeekBar slider = (SeekBar) banner.findViewById(SliderQuestion.ID_QUESTION_SLIDER);
		long t = SystemClock.uptimeMillis();
		for (float x : xs) {
			slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x / 2, 10, 0));
			slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, 10, 0));
			slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, 10, 0));
		}
		waitFor("the tab", () -> surface.getVisibility() == View.VISIBLE && surface.getChildCount() == 1);
		assertTrue(!slider.isEnabled());
		return slider.getProgress();
	}

	/** Taps the tab and returns the results panel's slider of the others' average. */
	static SeekBar openResults(CaltetorSurface surface) throws InterruptedException {
		surface.getChildAt(0).performClick();
		waitFor("the results panel", () -> surface.findViewById(SliderQuestion.ID_QUESTION_SLIDER_OTHER_PEOPLE) != null);
		idle(600);
		return (SeekBar) surface.findViewById(SliderQuestion.ID_QUESTION_SLIDER_OTHER_PEOPLE);
	}

	/** Taps the panel's arrow and returns the texts of the next ad. */
	static List<String> closeResults(CaltetorView banner, CaltetorSurface surface) throws InterruptedException {
		surface.findViewById(SliderQuestion.ID_RIGHT_SIDE_BUTTON).performClick();
		assertTrue(banner.getVisibility() == View.VISIBLE);
		return waitForAd(banner);
	}
}
