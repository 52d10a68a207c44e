/*
 * A FrameLayout that starts out invisible; CaltetorView lays it over the activity content and
 * passes it to each question it renders.
 */
package com.caltetor.client.android.view;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class CaltetorSurface extends FrameLayout{

	public CaltetorSurface(Context context) {
		super(context);
		setVisibility(View.INVISIBLE);
	}
	
}
