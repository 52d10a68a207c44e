/*
 * Runs a first-start screen that collects terms acceptance, location consent, gender and age
 * range, and saves them in FentalioPreferences. The underlined parts of both checkbox labels become
 * links that open the terms screen. Continuing requires both boxes and a gender choice; otherwise
 * an info dialog is shown. On success the screen sets RESULT_OK and finishes.
 */
package com.fentalio.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.valsaro.moreforme.R;
import com.fentalio.storage.FentalioPreferences;
import com.fentalio.util.Utils;

public class WelcomeActivity extends Activity {
	private static final String LOG_TAG = WelcomeActivity.class.getName();

	private CheckBox cbxAgb = null;
	private CheckBox cbxLocation = null;
	private RadioGroup radSex = null;
	private Spinner spinAge = null;

	/**
	 * Puts one ClickableSpan over every underlined range, keeping each range's own flags.
	 * LinkMovementMethod lets taps reach the span, and text without underlines gets no link.
	 */
	private static void addClickableSpanForUnderlinedText(TextView textView, ClickableSpan clickableSpan) {
		SpannableStringBuilder sb = new SpannableStringBuilder(textView.getText());
		for (UnderlineSpan us : sb.getSpans(0, sb.length(), UnderlineSpan.class)) {
			int start = sb.getSpanStart(us);
			int end = sb.getSpanEnd(us);
			int flags = sb.getSpanFlags(us);
			sb.setSpan(clickableSpan, start, end, flags);
		}
		textView.setText(sb);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.welcome_fentalio);
		cbxAgb = (CheckBox)findViewById(R.id.cbxAcceptAgb);
		cbxAgb.setChecked(FentalioPreferences.getInstance().getAgbAccepted());
		addClickableSpanForUnderlinedText(cbxAgb, new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				AgbActivity.showAgb(WelcomeActivity.this);
				cbxAgb.setChecked(!cbxAgb.isChecked());
			}
	    });
		cbxLocation = (CheckBox)findViewById(R.id.cbxAcceptLocation);
		cbxLocation.setChecked(FentalioPreferences.getInstance().getAgbAccepted());
		addClickableSpanForUnderlinedText(cbxLocation, new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				AgbActivity.showAgb(WelcomeActivity.this);
				cbxLocation.setChecked(!cbxLocation.isChecked());
			}
	    });
		spinAge = (Spinner)findViewById(R.id.spinAge);
		spinAge.setAdapter(Utils.getAgeRangeListAdapter(this));
		radSex = (RadioGroup)findViewById(R.id.genderGroup);
		
		((Button)findViewById(R.id.btnReadAgb)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AgbActivity.showAgb(WelcomeActivity.this);
			}
		});

		((Button)findViewById(R.id.btnContinue)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final Activity activity = WelcomeActivity.this;
				// Every condition must hold, and -1 means no gender button is checked, so nothing
				// is saved until all three are set.
				if (cbxAgb.isChecked() && cbxLocation.isChecked() && radSex.getCheckedRadioButtonId() != -1) {
					// Any checked button other than radioMale yields "f".
					String gender = (radSex.getCheckedRadioButtonId() == R.id.radioMale) ? "m" : "f";
					// Utils maps the spinner's index to the stored age-range value.
					int ageRanges = Utils.getAgeRangeForIndex(spinAge.getSelectedItemPosition());
					FentalioPreferences prefs = FentalioPreferences.getInstance(); 
					prefs.setAgbAccepted(cbxAgb.isChecked());
					prefs.setGender(gender);
					prefs.setAgeRange(ageRanges);
					prefs.setGenderAgeStored(false);
					// Values are persisted before the result is set and the screen closes.
					prefs.save();
					setResult(RESULT_OK);
					finish();
				} else {
					Utils.showOkOnlyAlertDialog(activity, activity.getString(R.string.info_title), activity.getString(R.string.error_agb));
				}
			}
		});
	}
}
