package com.caltetor.client.android.view;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RatingBar;

/**
 * Steps a RatingBar from fromProgress toward toProgress. Each frame sets the value calculated on
 * the previous frame, so the display runs one step behind.
 */
public class RatingAnimation extends Animation {

	RatingBar sb;
	int toProgress;
	int fromProgress;
	int progressSoFar = 0;

	public RatingAnimation(RatingBar sb, int fromProgress, int toProgress) {
		this.sb = sb;
		this.fromProgress = fromProgress;
		this.toProgress = toProgress;
	}

	@Override
	protected void applyTransformation(float interpolatedTime,
			Transformation t) {

		sb.setProgress(fromProgress + progressSoFar);
		progressSoFar = (int) (interpolatedTime * (toProgress - fromProgress));

	}

}
