package com.caltetor.client.android.view;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RatingBar;

/**
 * Steps a RatingBar from fromProgress to toProgress. Each frame sets the value calculated for that
 * frame, so the final frame shows toProgress.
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

		progressSoFar = (int) (interpolatedTime * (toProgress - fromProgress));
		sb.setProgress(fromProgress + progressSoFar);

	}

}
