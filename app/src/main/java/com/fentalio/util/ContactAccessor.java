/*
 * Reads the phone numbers of a contact the user picked, using one of two nested implementations
 * chosen by platform API level: below level 5 it uses the older Contacts.People and Phones tables,
 * otherwise the ContactsContract tables. getInstance builds the chosen implementation once by
 * reflection and caches it. Callers start a picker with getPickerIntent and pass the Uri it
 * returns to getPhoneNumbersOfContact.
 */
package com.fentalio.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Contacts.People;
import android.provider.Contacts.Phones;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import java.util.ArrayList;
import java.util.List;

public abstract class ContactAccessor {

	private static ContactAccessor instance = null;

	public static ContactAccessor getInstance() {
		if(instance == null) {
			final String className;
			// Build.VERSION.SDK is the API level as a string. Level 5 is where ContactsContract
			// appears, so it marks the switch between the two implementations.
			if(Integer.parseInt(Build.VERSION.SDK) < 5) {
				className = "ContactAccessor_1_x";
			}
			else {
				className = "ContactAccessor_2_x";
			}
			try {
				// The nested class is found by its binary name, which is the outer class name plus
				// "$" plus the simple name, and is built through its public no-argument
				// constructor. Renaming either nested class without changing the strings above
				// makes this lookup fail.
				instance = Class.forName(ContactAccessor.class.getName() + "$" + className).asSubclass(ContactAccessor.class).newInstance();
			}
			catch(Exception ex) {
				// Any reflection failure becomes an unchecked exception, so this method never
				// returns a null accessor.
				throw new IllegalStateException(ex);
			}
		}
		return instance;
	}

	/**
	 * 
	 * @param ctx context
	 * @param contactUri Uri from the ContactPicker's activity result
	 * @return list of telephone numbers
	 */
	public abstract String[] getPhoneNumbersOfContact(Context ctx, Uri contactUri); 

	/**
	 * Returns an ACTION_PICK intent whose result Uri is the one getPhoneNumbersOfContact expects.
	 */
	public abstract Intent getPickerIntent();

	private static final class ContactAccessor_1_x extends ContactAccessor {

		public ContactAccessor_1_x() {
		}

		/* (non-Javadoc)
		 * @see com.fentalio.util.ContactAccessor#getPhoneNumbersOfContact(android.content.Context, android.net.Uri)
		 */
		@Override
		public String[] getPhoneNumbersOfContact(Context ctx, Uri contactUri) {
			String[] result = null;
			List<String> results = new ArrayList<String>();
			Cursor cursor = ctx.getContentResolver().query(contactUri, null, null, null, null);
			// Only the first row of the picked contact is read. An empty cursor yields an empty
			// array, never null.
			if (cursor.moveToFirst()) {
				String id = cursor.getString(cursor.getColumnIndex(People._ID));
				// Phone rows are filtered by the contact's row id, so every number stored for that
				// person is returned.
				Cursor phones = ctx.getContentResolver().query(Phones.CONTENT_URI, null, Phones.PERSON_ID + " = " + id, null, null);
				while (phones.moveToNext()) {
					String number = phones.getString(phones.getColumnIndex(Phones.NUMBER));
					results.add(number);
				}
				phones.close();
			}
			cursor.close();
			result = new String[results.size()];
			results.toArray(result);

			return result;
		}

		/* (non-Javadoc)
		 * @see com.fentalio.util.ContactAccessor#getPickerIntent()
		 */
		@Override
		public Intent getPickerIntent() {
			return new Intent(Intent.ACTION_PICK, People.CONTENT_URI);
		}

	}


	private static final class ContactAccessor_2_x extends ContactAccessor {

		public ContactAccessor_2_x() {
		}

		/* (non-Javadoc)
		 * @see com.fentalio.util.ContactAccessor#getPhoneNumbersOfContact(android.content.Context, android.net.Uri)
		 */
		@Override
		public String[] getPhoneNumbersOfContact(Context ctx, Uri contactUri) {
			String[] result = null;
			List<String> results = new ArrayList<String>();
			Cursor cursor = ctx.getContentResolver().query(contactUri, null, null, null, null);
			if (cursor.moveToFirst()) {
				String id = cursor.getString(cursor.getColumnIndex(Contacts._ID));
				String hasPhone = cursor.getString(cursor.getColumnIndex(Contacts.HAS_PHONE_NUMBER));
				// HAS_PHONE_NUMBER is read as a string and accepted as either "true" or "1". Any
				// other value skips the phone query and gives an empty array.
				if(Boolean.parseBoolean(hasPhone) || hasPhone.equals("1")) {
					Cursor phones = ctx.getContentResolver().query(Phone.CONTENT_URI,null, Phone.CONTACT_ID + " = " + id, null, null); 
					while (phones.moveToNext()) {
						String number = phones.getString(phones.getColumnIndex(Phone.NUMBER));
						results.add(number);
					}
					phones.close();
				}
			}
			cursor.close();
			result = new String[results.size()];
			results.toArray(result);

			return result;
		}

		/* (non-Javadoc)
		 * @see com.fentalio.util.ContactAccessor#getPickerIntent()
		 */
		@Override
		public Intent getPickerIntent() {
			return new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI);
		}

	}
}
