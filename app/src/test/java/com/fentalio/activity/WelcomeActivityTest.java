/*
 * Tests the terms screen that start-up opens on a first run. Continue saves acceptance, gender and
 * age range and returns RESULT_OK only when both boxes and a gender are set. Anything missing
 * gives the error dialog and saves nothing. The Read terms button and the linked text in each box
 * open the terms page.
 */
package com.fentalio.activity;

import static com.fentalio.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.valsaro.moreforme.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The terms screen as start-up shows it on the first run. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
	private WelcomeActivity welcome;

	@Before
	public void setUp() throws Exception {
		newProcess();
		launch();
		// A new process has no accepted terms, so launch opens the welcome screen, and each test
		// works on it.
		welcome = follow(WelcomeActivity.class);
	}

	private void check(int id) {
		((CheckBox) welcome.findViewById(id)).setChecked(true);
	}

	@Test
	public void bothBoxesGenderAndAgeAreSaved() {
		check(R.id.cbxAcceptAgb);
		check(R.id.cbxAcceptLocation);
		((RadioButton) welcome.findViewById(R.id.radioFemale)).setChecked(true);
		((Spinner) welcome.findViewById(R.id.spinAge)).setSelection(2);
		welcome.findViewById(R.id.btnContinue).performClick();
		// Each default is the opposite of the expected value, so each assertion also fails when
		// the key was never written.
		assertTrue(prefs().getBoolean(".agb_accepted", false));
		assertEquals("f", prefs().getString(".gender", ""));
		assertEquals(31, prefs().getInt(".age_range", -1));
		// The gender and age are only saved locally here, so the flag that they reached the server
		// must be present and false.
		assertFalse(prefs().getBoolean(".gender_age_stored", true));
		assertEquals(Activity.RESULT_OK, shadowOf(welcome).getResultCode());
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void aMissingChoiceGivesTheErrorDialog() {
		// The first click lacks the location box and the second lacks a gender. Each gives the
		// same error.
		check(R.id.cbxAcceptAgb);
		((RadioButton) welcome.findViewById(R.id.radioMale)).setChecked(true);
		welcome.findViewById(R.id.btnContinue).performClick();
		assertEquals(welcome.getString(R.string.error_agb), message(dialog()));
		check(R.id.cbxAcceptLocation);
		((RadioGroup) welcome.findViewById(R.id.genderGroup)).clearCheck();
		welcome.findViewById(R.id.btnContinue).performClick();
		assertEquals(welcome.getString(R.string.error_agb), message(dialog()));
		// After both failures nothing is accepted and the screen stays open.
		assertFalse(prefs().getBoolean(".agb_accepted", false));
		assertFalse(welcome.isFinishing());
	}

	@Test
	public void readTermsAndTheUnderlinedPartsOpenTheTerms() throws Exception {
		welcome.findViewById(R.id.btnReadAgb).performClick();
		AgbActivity agb = follow(AgbActivity.class);
		assertEquals(agb.getString(R.string.url_agb), shadowOf((WebView) agb.findViewById(R.id.browser)).getLastLoadedUrl());
		// The URL itself is fetched to show that it serves the terms page.
		assertTrue(fetch(agb.getString(R.string.url_agb)).contains("<h1>Terms of use</h1>"));
		for (int box : new int[] { R.id.cbxAcceptAgb, R.id.cbxAcceptLocation }) {
			CheckBox label = welcome.findViewById(box);
			Spanned text = (Spanned) label.getText();
			ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
			// Each checkbox label holds exactly one clickable span, and clicking it opens the
			// terms screen.
			assertEquals(1, links.length);
			links[0].onClick(label);
			nextStarted(AgbActivity.class);
		}
	}
}
