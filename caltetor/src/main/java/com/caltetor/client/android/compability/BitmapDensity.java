/*
 * Sets a bitmap to the default display density, but only on Donut or later, by creating
 * BitmapWithDensity only then.
 */
package com.caltetor.client.android.compability;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

public abstract class BitmapDensity {

	public static void setDensity(Bitmap bitmap,Context context) {
		// If the SDK string cannot be parsed, this stays 3, which is below Donut, so no density is
		// set.
		int sdkVersion = 3;
		try {
			
			sdkVersion = Integer.valueOf(Build.VERSION.SDK);
		} catch(Exception nfe) {
			nfe.printStackTrace();
		}

		if (sdkVersion >= Build.VERSION_CODES.DONUT) {
			new BitmapWithDensity().applyDensity(bitmap,context);
		}// Else - Need to use an alternate setting here?
	}
	
	public abstract void applyDensity(Bitmap bitmap,Context context);

}
