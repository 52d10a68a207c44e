package com.fentalio.util;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button that cuts its text to fit the measured width and appends "...".
 */
public class EllipsizedButton extends Button {

	private boolean isEllipsizing = false;

	public EllipsizedButton(Context context) {
		super(context);
	}

	public EllipsizedButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EllipsizedButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private void ellipsizeText() {
		if(!isEllipsizing) {
			final float width = getMeasuredWidth();
			// No measured width exists before layout, so there is nothing to fit against yet.
			if(width <= 0) {
				// is called too early 
				return;
			}
			// setText below calls onTextChanged again; the flag stops that call from starting a
			// second ellipsizing pass.
			isEllipsizing = true;

			String text = getText().toString();
			Paint paint = getPaint();
			
			if(text.length() > 4 && paint.measureText(text) > width) {
				// shorten the text until it fits together with the ellipsis
				while(paint.measureText(text + "...") > width ) {
					// Drops two characters per pass. A text of four characters or fewer is never
					// shortened.
					text = text.substring(0, text.length() - 2);
				}
				text += "...";
			}
			setText(text);
			isEllipsizing = false;
		}
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		if(isEllipsizing) {
			// skip processing when we are in the ellipsizing process
			return;
		}
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		ellipsizeText();
	}
}
