/*
 * Checks that EllipsizedButton and EllipsizedTextView cut their text to fit their width: once when
 * the text is set before the first layout, and once when text reaches a view already laid out
 * narrower than the ellipsis.
 */
package com.fentalio.util;

import static com.fentalio.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EllipsizedViewsTest {
	private static final String LABEL = "Show all deals of this company near my position";

	/** Lays the view out on a screen at this width, as the layout pass does. */
	private static void layOut(Activity screen, TextView view, int width) {
		// The first call attaches the view as the screen's content; later calls only change its
		// width.
		if (view.getParent() == null)
			screen.setContentView(view, new LayoutParams(width, LayoutParams.WRAP_CONTENT));
		else
			view.setLayoutParams(new LayoutParams(width, LayoutParams.WRAP_CONTENT));
		// Running the pending layout pass is what measures the view and triggers the cut.
		idle();
		assertEquals(width, view.getMeasuredWidth());
	}

	@Test
	public void textSetBeforeLayoutIsCutAtTheFirstLayout() {
		for (TextView view : new TextView[] { new EllipsizedButton(caller()), new EllipsizedTextView(caller()) }) {
			view.setText(LABEL);
			// Half the full text's width forces a cut.
			layOut(caller(), view, (int) view.getPaint().measureText(LABEL) / 2);
			String cut = view.getText().toString();
			// The cut text must end in "...", begin with a prefix of the label, and be shorter
			// than the label.
			assertTrue(cut, cut.endsWith("...") && LABEL.startsWith(cut.substring(0, cut.length() - 3)) && cut.length() < LABEL.length());
		}
	}

	@Test
	public void aViewNarrowerThanTheEllipsisKeepsOnlyTheEllipsis() {
		for (TextView view : new TextView[] { new EllipsizedButton(caller()), new EllipsizedTextView(caller()) }) {
			// Laid out one pixel wide before any text is set.
			layOut(caller(), view, 1);
			view.setText(LABEL);
			// At most one character may stay before the "...".
			assertTrue(view.getText().toString(), view.getText().toString().matches(".?\\.\\.\\."));
		}
	}
}
