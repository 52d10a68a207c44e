/*
 * Extends RatingBar with an empty onDraw, so the bar paints nothing on its own; it only holds a
 * star Drawable that other code sets and reads.
 */
package com.caltetor.client.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.RatingBar;

public class CaltetorRatingBar extends RatingBar {

	private Drawable starDrawable;

	public CaltetorRatingBar(Context context) {
		super(context);
	}

	@Override
	public void onDraw(Canvas canvas) {}
	
	public Drawable getStarDrawable() {
		return starDrawable;
	}

	public void setStarDrawable(Drawable starDrawable) {
		this.starDrawable = starDrawable;
	}

}
