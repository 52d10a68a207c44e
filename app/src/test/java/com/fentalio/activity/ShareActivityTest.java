/*
 * Checks the two ways of recommending a deal, chosen from the first dialog by position. E-mail
 * goes to the system chooser with a message/rfc822 intent that holds the deal's link, and the
 * screen closes. SMS fills the text and picks a recipient from the Contacts provider, which stands
 * in for the phone's contacts. It sends only after a login, and the picked number then reaches the
 * server state.
 */
package com.fentalio.activity;

import static com.fentalio.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.widget.EditText;

import com.fentalio.api.FentalioObject;
import com.valsaro.moreforme.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
	/**
	 * The numbers given for contact 7; the test sets them before the provider is queried.
	 */
	static String[] numbers;

	/** The phone's contacts: contact 7 with two numbers. */
	public static class Contacts extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		/**
		 * Paths under /contacts/ get one contact row, id 7 with a phone number. Any other query
		 * gets a phone cursor, filled from numbers only when the selection is exactly contact_id =
		 * 7 and empty otherwise.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			if (uri.getPath().startsWith("/contacts/")) {
				MatrixCursor contact = new MatrixCursor(new String[] { "_id", "has_phone_number" });
				contact.addRow(new Object[] { 7, 1 });
				return contact;
			}
			MatrixCursor phones = new MatrixCursor(new String[] { "data1" });
			if ("contact_id = 7".equals(selection))
				for (String number : numbers)
					phones.addRow(new Object[] { number });
			return phones;
		}

		/**
		 * The queries above are all the tests use; these return null or zero.
		 */
		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Opens sharing for the deal, clicks the channel at that position in the dialog (0 for e-mail,
	 * 1 for SMS here), and returns the screen that was started.
	 */
	private static ShareActivity share(FentalioObject deal, int channel) {
		ShareActivity.showShare(caller(), deal);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(channel);
		return follow(ShareActivity.class);
	}

	@Test
	public void emailRecommendationGoesToTheChooser() throws Exception {
		startApp();
		FentalioObject deal = deal("coffee", 101);
		ShareActivity share = share(deal, 0);
		Intent chooser = nextStarted(null);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("/vouchers/" + deal.getId()));
		assertTrue(share.isFinishing());
	}

	@Test
	public void smsRecommendationToAPickedContactNeedsALogin() throws Exception {
		startApp();
		NewUser user = newUser();
		// The nanoTime digits make the second number unique, so the final state check matches only
		// this send.
		numbers = new String[] { "0664 1111111", "0676 " + System.nanoTime() % 10000000L };
		// Registers Contacts under the contacts authority, so lookups of the picked contact reach
		// it.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		ShareActivity share = share(deal("coffee", 101), 1);
		assertTrue(text(share, R.id.txtText).contains("Free coffee"));

		EditText recipient = share.findViewById(R.id.txtRecipient);
		// A touch-up on the recipient field starts the contact picker.
		recipient.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		Intent picker = nextStarted(null);
		assertEquals(Intent.ACTION_PICK, picker.getAction());
		// Returning contact 7 makes the screen look up its numbers and offer them in a dialog,
		// where item 1 is the second number.
		shadowOf(share).receiveResult(picker, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7)));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(numbers[1], recipient.getText().toString());

		// Sending while logged out brings a prompt whose positive button opens LoginActivity;
		// after logging in, the second send goes through.
		click(share, R.id.btnSend);
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		nextStarted(LoginActivity.class);
		assertEquals(1, login(user.name, PASSWORD));
		clickAndWait(share, R.id.btnSend, null);
		assertTrue(fetch("http://api-main.example/stub/state").contains(numbers[1]));
	}
}
