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
		String state = fetch("http://api-main.example/stub/state");
		return state.substring(state.indexOf("\"reports\""), state.indexOf("\"recommendations\""));
	}

	@Test
	public void aReportIsSentWithAndWithoutAComment() throws Exception {
		startApp();
		for (String comment : new String[] { "Shop was closed " + System.nanoTime(), "" }) {
			ReportProblemActivity.showReport(caller(), deal("", 101));
			ReportProblemActivity screen = follow(ReportProblemActivity.class);
			((EditText) screen.findViewById(R.id.txtComment)).setText(comment);
			int toasts = ShadowToast.shownToastCount();
			int sent = reports().split("\"voucher_id\": 101, \"location_id\": 21").length;
			screen.findViewById(R.id.btnReport).performClick();
			waitFor(() -> !VoucherController.getInstance(screen).isSendingReport());
			assertTrue(screen.isFinishing());
			assertEquals(toasts + 1, ShadowToast.shownToastCount());
			assertEquals(sent + 1, reports().split("\"voucher_id\": 101, \"location_id\": 21").length);
			assertTrue(reports().contains("\"comment\": \"" + comment + "\""));
		}
	}
}
