package com.fentalio.util;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button that cuts its text to fit the measured width and appends "...", rechecking whenever the
 * size changes.
 */
public class EllipsizedButton extends Button {

	private boolean isEllipsizing = false;
	// The text as last set from outside, before any cut; no initializer, so the value that the
	// super constructor's setText stores stays.
	private String fullText;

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

			String text = fullText;
			Paint paint = getPaint();
			
			if(text.length() > 4 && paint.measureText(text) > width) {
				// shorten the text until it fits together with the ellipsis
				while(text.length() > 1 && paint.measureText(text + "...") > width ) {
					// Drops two characters per pass. A text of four characters or fewer is never
					// shortened; a width narrower than the ellipsis keeps at most one character.
					text = text.substring(0, text.length() - 2);
				}
				text += "...";
			}
			setText(text);
			isEllipsizing = false;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Rechecks once the first layout gives a width, because changes made before then returned
		// early.
		ellipsizeText();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		if(isEllipsizing) {
			// skip processing when we are in the ellipsizing process
			return;
		}
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		fullText = text.toString();
		ellipsizeText();
	}
}
