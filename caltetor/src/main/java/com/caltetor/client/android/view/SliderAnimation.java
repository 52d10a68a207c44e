package com.caltetor.client.android.view;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.SeekBar;

/**
 * Steps a SeekBar from fromProgress to toProgress. Each frame sets the value calculated for that
 * frame, so the final frame shows toProgress.
 */
public class SliderAnimation extends Animation {

	SeekBar sb;
	int toProgress;
	int fromProgress;
	int progressSoFar = 0;

	public SliderAnimation(SeekBar sb, int fromProgress, int toProgress) {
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
