package com.fentalio.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands a text to the phone's SMS or e-mail application.
 */
public class ShareUtils {

	/**
	 * Opens the SMS composer with the text, addressed to the recipient if one is given.
	 */
	public static void shareViaSMSApplication(String recipient, String text, Activity activity) {
		Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (recipient == null ? "" : recipient)));
		smsIntent.putExtra("sms_body", text);
		activity.startActivity(smsIntent);
	}

	public static void shareViaEmailApplication(String subject, String text, Activity activity) {
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		// The message/rfc822 type makes the chooser offer apps that handle email messages. The
		// subject doubles as the chooser title.
		emailIntent.setType("message/rfc822");
		activity.startActivity(Intent.createChooser(emailIntent, subject));
	}
}
