/*
 * Login screen that accepts either a username or a mobile prefix with a phone number, together
 * with a password. onResume gets the UserController and fills the form from the stored user. The
 * login button builds a User from the form and starts an asynchronous login that includes the
 * current position. The callbacks then show a message, offer a retry, or close the screen on
 * success.
 */
package com.fentalio.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.valsaro.moreforme.R;
import com.fentalio.FentalioException;
import com.fentalio.api.User;
import com.fentalio.api.UserData;
import com.fentalio.api.controller.UserController;
import com.fentalio.api.controller.FentalioApiController;
import com.fentalio.api.controller.FentalioApiMessage;
import com.fentalio.position.LocationProviderServiceSingleton;
import com.fentalio.util.Utils;

import java.util.ArrayList;

/** 
 * Activity to login
 */
public class LoginActivity extends Activity implements FentalioApiController.ApiCallFinishListener {
	private static final String LOG_TAG = LoginActivity.class.getName();

	private EditText txtUser = null;
	private EditText txtPwd = null;
	private Spinner cbxPrefix = null;
	private EditText txtPhone = null;
	private View progressView = null;
	private Button btnLogin = null;

	private UserController userController = null;

	/**
	 * Loads the prefix list into the spinner, then selects the stored user's prefix and fills the
	 * fields. The text fields are filled only when a password and at least a username or phone
	 * number are stored; e.g. a user with phone "123" and an empty password leaves all text fields
	 * untouched.
	 */
	private void initView() {
		ArrayList<UserData.MobilePrefix> prefixes = UserData.MobilePrefix.getAvailablePrefixes();
		if (prefixes != null) {
			String[] arr = new String[prefixes.size()];
			for (int i = 0; i < prefixes.size(); i++) {
				arr[i] = prefixes.get(i).getPrefix();
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arr);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			cbxPrefix.setAdapter(adapter);
			cbxPrefix.setSelection(0);
		}

		User user = userController.getUser();
		if (user != null) {
			String uname = user.getUsername();
			String pwd = user.getPassword();
			String phone = user.getPhoneNr();
			int prefixId = user.getPhonePrefix();

			// A prefix id that is not in the list gives -1, which falls back to the first entry.
			int prefixIndex = UserData.MobilePrefix.getPrefixIndexById(prefixId);

			if (prefixIndex > -1) {
				cbxPrefix.setSelection(prefixIndex);
			} else {
				cbxPrefix.setSelection(0);
			}

			if (((uname != null && uname.length() > 0) || (phone != null && phone.length() > 0))
					&& (pwd != null && pwd.length() > 0)) {
				if (uname != null) {
					txtUser.setText(uname);
				}
				if (phone != null) {
					txtPhone.setText(phone);
				}
				txtPwd.setText(pwd);
			}
		}
	}

	public static void showLogin(Activity caller) {
		Intent intent = new Intent(caller, LoginActivity.class);
		caller.startActivity(intent);
	}

	@Override
	public void onApiCallException(FentalioException ex) {
		progressView.setVisibility(View.GONE);

		Utils.showRetryCancelAlertDialog(LoginActivity.this, ex, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Retry clicks the login button again, so the form is read afresh and any edits
				// are included.
				btnLogin.performClick();
				dialog.dismiss();
			}
		}, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
	}

	@Override
	public void onApiCallFinish(FentalioApiMessage msg) {
		progressView.setVisibility(View.GONE);

		// A code above 1 keeps the screen open with an info dialog; otherwise the activity
		// finishes and control returns to the caller.
		if (msg != null && msg.getCode() > 1) {
			Utils.showOkOnlyAlertDialog(LoginActivity.this, getString(R.string.info_title), msg.getMessage());
			return;
		}

		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.login);
		super.onCreate(savedInstanceState);

		progressView = Utils.addBlockingProgressIndicatorBlack(this);

		txtUser = (EditText) findViewById(R.id.txtUser);
		cbxPrefix = (Spinner) findViewById(R.id.cbxPrefix);
		txtPhone = (EditText) findViewById(R.id.txtPhone);
		txtPwd = (EditText) findViewById(R.id.txtPwd);
		btnLogin = (Button) findViewById(R.id.btnLogin);

		btnLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Utils.hideSoftKeyboard(LoginActivity.this, txtUser);
				Utils.hideSoftKeyboard(LoginActivity.this, txtPwd);

				String username = txtUser.getText().toString();
				String password = txtPwd.getText().toString();

				User user = null;
				// A non-empty username takes precedence, and the phone fields are used only when
				// it is empty. If the selected index has no prefix, id -1 is sent.
				if (username != null && username.length() > 0) {
					user = new User(username, password);
				} else {
					int prefixId = -1;
					UserData.MobilePrefix mobPrefix = UserData.MobilePrefix.getPrefixByIndex(cbxPrefix
							.getSelectedItemPosition());
					if (mobPrefix != null) {
						prefixId = mobPrefix.getId();
					}
					user = new User(prefixId, txtPhone.getText().toString(), password);
				}

				// The progress overlay appears only when startLogin returns true.
				if (userController.startLogin(user, LocationProviderServiceSingleton.getInstance().getCurrentLocation(),
						LoginActivity.this)) {
					progressView.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The controller is fetched in onResume rather than onCreate, so it is null until the
		// activity first resumes. initView fills the fields from the stored user until the prefix
		// list is in the spinner; after that a resume keeps what the user typed or picked.
		userController = UserController.getInstance(getApplicationContext());
		if (cbxPrefix.getAdapter() == null) initView();
	}
}
