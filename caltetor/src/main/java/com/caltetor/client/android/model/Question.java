package com.caltetor.client.android.model;

import java.io.InputStream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;

import com.caltetor.client.android.compability.BitmapDensity;
import com.caltetor.client.android.view.CaltetorSurface;
import com.caltetor.client.android.view.CaltetorView;

/**
 * One impression served by the ad server: it renders itself into the banner (and the surface above
 * it), receives the result of a posted answer and reports its state changes to the view.
 */
public abstract class Question {
	private final String id;
	protected String question;
	protected Result result;
	private boolean testQuestion;

	public Question(String id, String question) {
		this.id = id;
		this.question = question;
	}

	public String getId() {
		return id;
	}

	public boolean isTestQuestion() {
		return testQuestion;
	}

	public void setTestQuestion(boolean testQuestion) {
		this.testQuestion = testQuestion;
	}

	/** Builds the question's views; calls preview.finishedRenderingQuestion(this) when done. */
	public abstract boolean render(CaltetorView preview, CaltetorSurface expandedView);

	public abstract void resultReceived(Result r);

	public abstract void forceCloseExpanded();

	/** 1 slider, 2 rating, 3 text ad, 4 web questionnaire. */
	public abstract int getType();

	public abstract int getSliderResult();

	public abstract long getSelectedOption();

	/** Reports a CaltetorView.CaltetorState state to the view. */
	protected void changeState(CaltetorView view, int state) {
		view.reportState(state);
	}

	/**
	 * Loads an image bundled on the class path under the images package, at its pixel size (the
	 * callers pick the _ldpi/_hdpi file themselves, so the drawable gets no Resources to scale it
	 * again). Returns null if it is missing or cannot be decoded.
	 */
	protected Drawable loadImageFromClassRessource(String name, Context ctx) {
		InputStream is = null;
		try {
			is = Question.class.getResourceAsStream("/com/caltetor/client/android/images/" + name);
			Bitmap bmp = BitmapFactory.decodeStream(is);
			if (bmp == null) return null;
			BitmapDensity.setDensity(bmp, ctx);
			return new BitmapDrawable(bmp);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (is != null) is.close();
			} catch (Exception e) {}
		}
	}

	/** An animation listener whose callbacks do nothing, for subclasses to override one. */
	public static class BaseAnimationListener implements Animation.AnimationListener {
		public void onAnimationStart(Animation animation) {}

		public void onAnimationRepeat(Animation animation) {}

		public void onAnimationEnd(Animation animation) {}
	}
}
