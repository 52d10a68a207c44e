/*
 * Sends problem reports for two deals, a voucher and a group deal, once with a comment and once
 * without. The test reads the stub server's state before and after each send. It expects the
 * screen to close with one new toast, one more report carrying the deal and location ids, and the
 * comment stored.
 */
package com.fentalio.activity;

import static com.fentalio.TestApp.*;
import static org.junit.Assert.*;

import android.widget.EditText;

import com.fentalio.api.controller.VoucherController;
import com.valsaro.moreforme.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReportProblemActivityTest {

	/** What the server keeps of the reports. */
	private static String reports() throws Exception {
		// Keeps the part of the state text from the reports key up to the recommendations key,
		// which assumes reports are listed first.
		String state = fetch("http://api-main.example/stub/state");
		return state.substring(state.indexOf("\"reports\""), state.indexOf("\"recommendations\""));
	}

	@Test
	public void aReportIsSentWithAndWithoutACommentWithTheDealsLocation() throws Exception {
		startApp();
		// The nanoTime suffix makes the comment unique, so finding it proves this run sent it.
		String[] comments = { "Shop was closed " + System.nanoTime(), "" };
		long[][] dealAndLocation = { { 101, 21 }, { 106, 24 } }; // a voucher and a group deal
		for (int i = 0; i < 2; i++) {
			String comment = comments[i], sentAs = "\"voucher_id\": " + dealAndLocation[i][0] + ", \"location_id\": " + dealAndLocation[i][1];
			ReportProblemActivity.showReport(caller(), deal("", dealAndLocation[i][0]));
			ReportProblemActivity screen = follow(ReportProblemActivity.class);
			((EditText) screen.findViewById(R.id.txtComment)).setText(comment);
			int toasts = ShadowToast.shownToastCount();
			// Splitting on the id pair counts its occurrences: n matches give n + 1 parts, so one
			// more report adds one part.
			int sent = reports().split(sentAs).length;
			screen.findViewById(R.id.btnReport).performClick();
			waitFor(() -> !VoucherController.getInstance(screen).isSendingReport());
			assertTrue(screen.isFinishing());
			assertEquals(toasts + 1, ShadowToast.shownToastCount());
			assertEquals(sent + 1, reports().split(sentAs).length);
			assertTrue(reports().contains("\"comment\": \"" + comment + "\""));
		}
	}
}
