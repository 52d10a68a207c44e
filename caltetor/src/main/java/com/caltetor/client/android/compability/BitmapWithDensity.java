/*
 * Sets the bitmap's density to the platform default; BitmapDensity calls this only on Donut or
 * later.
 */
package com.caltetor.client.android.compability;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

public class BitmapWithDensity extends BitmapDensity {

	public void applyDensity(Bitmap bitmap,Context context) {
		bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
	}

}
