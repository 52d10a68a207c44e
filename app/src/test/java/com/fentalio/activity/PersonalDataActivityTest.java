/*
 * Checks that the personal data form loads a user's data from the server and saves edits back. The
 * first test edits names, city, sex and e-mail, sees an invalid address rejected, and saves. It
 * then reopens the form to find the values kept, and leaves with abort. The second test sets a
 * birthday through the API and checks its display format. It changes the mobile prefix and sees
 * both kept after reopening.
 */
package com.fentalio.activity;

import static com.fentalio.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import com.fentalio.api.UserData;
import com.valsaro.moreforme.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PersonalDataActivityTest {
	/**
	 * Opens the form from the test's calling activity and returns the screen that was started.
	 */
	private static PersonalDataActivity open() {
		PersonalDataActivity.showPersonalData(caller());
		return follow(PersonalDataActivity.class);
	}

	@Test
	public void theFormLoadsFromTheServerAndSavesBack() throws Exception {
		startApp();
		NewUser user = newUser();
		assertEquals(1, login(user.name, PASSWORD));
		PersonalDataActivity form = open();
		waitFor("the form", () -> text(form, R.id.txtUser).equals(user.name));
		// The user name is shown but cannot be edited.
		assertFalse(form.findViewById(R.id.txtUser).isEnabled());
		assertEquals(user.phone, text(form, R.id.txtPhone));
		type(form, R.id.txtForename, "Anna");
		type(form, R.id.txtCity, "Graz");
		((Spinner) form.findViewById(R.id.cbxSex)).setSelection(1);
		type(form, R.id.txtEmail, "no address");
		// A malformed address is expected to bring up the validation message and keep the form
		// open; the null on the next save expects no message.
		clickAndWait(form, R.id.btnSave, "Please enter a valid e-mail address.");
		type(form, R.id.txtEmail, "anna@example.com");
		clickAndWait(form, R.id.btnSave, null);

		// Reopening fetches from the server again, so the saved values are checked after a full
		// round trip.
		PersonalDataActivity again = open();
		waitFor("the saved form", () -> text(again, R.id.txtCity).equals("Graz"));
		assertEquals("Anna", text(again, R.id.txtForename));
		assertEquals("anna@example.com", text(again, R.id.txtEmail));
		assertEquals(1, ((Spinner) again.findViewById(R.id.cbxSex)).getSelectedItemPosition());
		click(again, R.id.btnAbort);
		assertTrue(again.isFinishing());
	}

	@Test
	public void theStoredBirthdayAndPrefixAreShownKeptAndChanged() throws Exception {
		startApp();
		NewUser user = newUser();
		// The birthday is stored in ISO form and shown as day.month.year: 1990-03-07 appears as
		// 07.03.1990.
		api("users/mobile_edit?username=" + user.name + "&passwort=" + PASSWORD + "&save=true&birthday=1990-03-07");
		assertEquals(1, login(user.name, PASSWORD));
		PersonalDataActivity form = open();
		waitFor("the form", () -> text(form, R.id.txtUser).equals(user.name));
		assertEquals("07.03.1990", text(form, R.id.txtBirthday));
		Spinner prefix = form.findViewById(R.id.cbxPrefix);
		assertEquals("0664", prefix.getSelectedItem());
		// Selects the entry for prefix id 4, which the reopened form is expected to show as 0676.
		prefix.setSelection(UserData.MobilePrefix.getPrefixIndexById(4));
		clickAndWait(form, R.id.btnSave, null);

		PersonalDataActivity again = open();
		waitFor("the saved form", () -> text(again, R.id.txtUser).equals(user.name));
		assertEquals("07.03.1990", text(again, R.id.txtBirthday));
		assertEquals("0676", ((Spinner) again.findViewById(R.id.cbxPrefix)).getSelectedItem());
	}
}
