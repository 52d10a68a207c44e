/*
 * Checks the four-field PIN screen for deal 102. Typing a digit moves focus forward and delete
 * moves it back. Redeeming with a wrong PIN shows an error and keeps the screen. The right PIN
 * shows the redeemed toast, opens ImageActivity and closes the screen. enter fills the fields and
 * waits on UserController until the redeem call is done.
 */
package com.fentalio.activity;

import static com.fentalio.TestApp.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.view.KeyEvent;
import android.widget.EditText;

import com.fentalio.api.controller.UserController;
import com.valsaro.moreforme.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RedeemPinActivityTest {

	/**
	 * Sends a key down and then a key up, like a real press, so the field's key handling sees
	 * both.
	 */
	private static void key(EditText field, int code) {
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	/**
	 * Puts one character of pin into each field in PIN order, so pin needs at least four
	 * characters. It then presses Redeem and waits until the controller reports it is no longer
	 * redeeming.
	 */
	private static void enter(RedeemPinActivity screen, String pin) throws Exception {
		for (int i = 0; i < 4; i++)
			((EditText) screen.findViewById(PIN[i])).setText(pin.substring(i, i + 1));
		screen.findViewById(R.id.btnRedeem).performClick();
		UserController users = UserController.getInstance(screen);
		waitFor(() -> !users.isRedeeming());
	}

	/**
	 * Field ids in digit order; index i takes the i-th character of the PIN.
	 */
	private static final int[] PIN = { R.id.txtPin1, R.id.txtPin2, R.id.txtPin3, R.id.txtPin4 };

	@Test
	public void focusMovesAlongTheFieldsAndOnlyTheRightPinRedeems() throws Exception {
		Application app = startApp();
		RedeemPinActivity.showRedeemPin(caller(), deal("", 102));
		RedeemPinActivity screen = follow(RedeemPinActivity.class);
		EditText pin1 = (EditText) screen.findViewById(R.id.txtPin1);
		EditText pin2 = (EditText) screen.findViewById(R.id.txtPin2);
		EditText pin3 = (EditText) screen.findViewById(R.id.txtPin3);
		pin1.requestFocus();
		// A digit fills the field and passes focus to the next field; delete in an empty field
		// passes it back.
		key(pin1, KeyEvent.KEYCODE_4);
		assertEquals("4", pin1.getText().toString());
		assertTrue(pin2.hasFocus());
		key(pin2, KeyEvent.KEYCODE_7);
		assertTrue(pin3.hasFocus());
		key(pin3, KeyEvent.KEYCODE_DEL);
		assertTrue(pin2.hasFocus());

		// A wrong PIN brings up the error dialog and leaves the screen open.
		enter(screen, "1234");
		assertEquals("The PIN is wrong. Please ask the staff for the right PIN.", message(dialog()));
		assertFalse(screen.isFinishing());

		enter(screen, "4711");
		assertEquals(app.getString(R.string.info_redeemed), ShadowToast.getTextOfLatestToast());
		nextStarted(ImageActivity.class);
		assertTrue(screen.isFinishing());
	}
}
