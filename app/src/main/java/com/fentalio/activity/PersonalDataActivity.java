/*
 * Shows the user's profile in a form, loads it through UserController, and sends the edited values
 * back through the same controller. onResume gets the controller and, while no profile is held
 * yet, calls initView, which calls loadData; the result arrives in onApiCallFinish, which
 * stores the UserData and calls initView again to fill the form. Saving copies the form into that
 * same UserData and starts an edit call. A successful save clears userData and closes the screen.
 * Whether userData is null is the shared state that tells load results from save results, both in
 * onApiCallFinish and in the retry dialog.
 */
package com.fentalio.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.valsaro.moreforme.R;
import com.fentalio.FentalioException;
import com.fentalio.api.UserData;
import com.fentalio.api.controller.UserController;
import com.fentalio.api.controller.FentalioApiController;
import com.fentalio.api.controller.FentalioApiMessage;
import com.fentalio.util.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * activity to provide all data users have to manage their profile
 */
public class PersonalDataActivity extends Activity implements FentalioApiController.ApiCallFinishListener{
	

	private static final String LOG_TAG = PersonalDataActivity.class.getName();
	
	/**
	 * Menu item ids counted from Menu.FIRST, matched again in onOptionsItemSelected.
	 */
	private static final int OPTIONS_ITEM_SAVE = Menu.FIRST;
	private static final int OPTIONS_ITEM_ABORT =  Menu.FIRST+1;
	
	private View progressView = null;
	
	private EditText txtUser = null;
	private EditText txtForname = null;
	private EditText txtSurname = null;
	private EditText txtAddress = null;
	private EditText txtCity = null;
	private EditText txtZip = null;
	private EditText txtCountry = null;
	private Spinner cbxSex = null;
	private Spinner spinAge = null;
	private EditText txtBirthday = null;	
	private EditText txtEmail = null;
	private Spinner cbxPrefix = null;
	private EditText txtPhone = null;
	private CheckBox cbxVoucherTicker = null;
	private CheckBox cbxSmsAlert = null;	
	
	private Button btnSave = null;
	private Button btnAbort = null;
	
	/**
	 * Assigned in onResume before initView runs, so loadData and the save button always find it
	 * set.
	 */
	private UserController userController = null;
	/**
	 * Null means the profile is not loaded yet. Non-null means it is loaded and the next
	 * controller call is a save.
	 */
	private UserData userData = null;
	
	
	/*
	 * initialize view and fill data into it
	 */
	private void initView(){
		// With no data yet, this only starts loading. The form is filled later, when
		// onApiCallFinish calls back here with userData set.
		if (userData == null){
			loadData();
			return;
		}
		// username
		String un = userData.getUsername();
		// A known username is shown read-only; only an empty one can be typed in. Save copies the
		// field back only when it is non-empty.
		if (un != null && un.length() > 0){
			txtUser.setText(un);
			txtUser.setEnabled(false);
		}
		else{
			txtUser.setText("");
			txtUser.setEnabled(true);
		}
		// forname
		String fn = userData.getFirstName();
		if (fn != null && fn.length() > 0) txtForname.setText(fn);
		else txtForname.setText("");
		// surname
		String sn = userData.getLastName();
		if (sn != null && sn.length() > 0) txtSurname.setText(sn);
		else txtSurname.setText("");
		// city
		String city = userData.getCity();
		if (city != null && city.length() > 0) txtCity.setText(city);
		else txtCity.setText("");
		// zip
		String zip = userData.getZip();
		if (zip != null && zip.length() > 0) txtZip.setText(zip);
		else txtZip.setText("");
		// women, men
		String[] sex = {getString(R.string.female), getString(R.string.male)};
		ArrayAdapter<String> cbSexAdapter = new ArrayAdapter<String>(this, 
				android.R.layout.simple_spinner_item, sex);
		cbSexAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cbxSex.setAdapter(cbSexAdapter);
		// The profile stores "f" or "m", matching adapter positions 0 and 1. A missing or other
		// value selects position 0.
		String sx = userData.getSex();
		// f -> women, m -> men
		if (sx != null && sx.equals("f")) cbxSex.setSelection(0);
		else if (sx != null && sx.equals("m")) cbxSex.setSelection(1);
		else cbxSex.setSelection(0);
		// set age
		spinAge.setAdapter(Utils.getAgeRangeListAdapter(this));
		// Maps stored range values to spinner positions: 18→0, 25→1, 31→2, 40→3, 55→4. Any other
		// value leaves the spinner's selection unchanged.
		int ar = userData.getAgeRange();
		if (ar == 18) spinAge.setSelection(0);
		else if (ar == 25) spinAge.setSelection(1);
		else if (ar == 31) spinAge.setSelection(2);
		else if (ar == 40) spinAge.setSelection(3);
		else if (ar == 55) spinAge.setSelection(4);  
		// birthday, in the day.month.year form that saving parses back
		Date bd = userData.getBirthday();
		if (bd != null) txtBirthday.setText(new SimpleDateFormat("dd.MM.yyyy").format(bd));
		else txtBirthday.setText("");
		// email
		String email = userData.getEmail();
		if (email != null && email.length() > 0) txtEmail.setText(email);
		else txtEmail.setText("");
		// mobile prefix: the spinner lists the known prefixes and shows the stored one, or the
		// first when the stored id is unknown
		ArrayList<UserData.MobilePrefix> prefixes = UserData.MobilePrefix.getAvailablePrefixes();
		if (prefixes != null){
			String[] pf = new String[prefixes.size()];
			for (int i = 0; i < prefixes.size(); i++) pf[i] = prefixes.get(i).getPrefix();
			ArrayAdapter<String> cbPrefixAdapter = new ArrayAdapter<String>(this, 
					android.R.layout.simple_spinner_item, pf);
			cbPrefixAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			cbxPrefix.setAdapter(cbPrefixAdapter);
			cbxPrefix.setSelection(Math.max(UserData.MobilePrefix.getPrefixIndexById(userData.getMobilePrefixId()), 0));
		}
		// mobile phone
		String phone = userData.getMobilePhone();
		if (phone != null && phone.length() > 0){
			try{
				txtPhone.setText(phone);
			}
			catch(Exception ex){				
				Log.e("PersonalDataActivty/initView()", "Could not set Phone Number: "+phone);				
			}
		}
		else{
			txtPhone.setText(null);
		}
	}
	
	
	/*
	 * load user-data and fill them into view
	 */
	private void loadData(){
		// The progress indicator is shown only if the controller reports the call as started. A
		// false return leaves the screen unchanged.
		if ( userController.startEdit(this)) progressView.setVisibility(View.VISIBLE);		
	}
	
	
	/*
	 * static call to display personal data
	 */
	public static void showPersonalData(Activity context){
		Intent i = new Intent(context, PersonalDataActivity.class);
		context.startActivity(i);
	}
	
	
	@Override
	public void onApiCallException(FentalioException ex) {
		// Hides progress, then offers a retry. With no data held, retry reloads; otherwise it
		// repeats the save through btnSave, which rereads the form first.
		progressView.setVisibility(View.GONE);
		Utils.showRetryCancelAlertDialog(PersonalDataActivity.this, ex,
				new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (userData == null) loadData();
						else btnSave.performClick();
						dialog.dismiss();
					}
				},
				new DialogInterface.OnClickListener() {						
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();						
					}
				});		
	}
	
	
	@Override
	public void onApiCallFinish(FentalioApiMessage message) {
		progressView.setVisibility(View.GONE);
		// No message, or a code of 1 or less, counts as success. Any higher code shows the message
		// in an OK dialog and keeps the form open.
		if (message == null || message.getCode() <= 1){
			// ensure that we only fill in data to the view if the data was loaded
			if (userData == null){
				// A load result: takes the UserData from the controller, and initView now fills
				// the form because userData is no longer null.
				userData = userController.getUserData();
				initView();
			} else {
				// save ok
				userData = null;
				// A save result: code 1 with non-empty text shows it as a toast before closing,
				// while code 0 closes silently.
				if (message != null && message.getCode() == 1){
					String text = message.getMessage();
					if (text != null && text.length() > 0) Utils.showShortToast(this, text);
				}
				this.finish();
			}
			return;
		}
		// an error has happened. show it in a dialog
		Utils.showOkOnlyAlertDialog(PersonalDataActivity.this,
				getString(R.string.info_title), message.getMessage());		
	}
	
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	setContentView(R.layout.personal_data);
        super.onCreate(savedInstanceState);
        
		// get components
		progressView = Utils.addBlockingProgressIndicatorBlack(this);
		
		txtUser = (EditText)findViewById(R.id.txtUser);
		txtForname = (EditText)findViewById(R.id.txtForename);
		txtSurname = (EditText)findViewById(R.id.txtSurename);
		txtAddress = (EditText)findViewById(R.id.txtAddress);
		txtCity = (EditText)findViewById(R.id.txtCity);
		txtZip = (EditText)findViewById(R.id.txtZip);
		txtCountry = (EditText)findViewById(R.id.txtCountry);
		cbxSex = (Spinner)findViewById(R.id.cbxSex);
		txtBirthday = (EditText)findViewById(R.id.txtBirthday);
		spinAge = (Spinner)findViewById(R.id.spinAge);
		txtEmail = (EditText)findViewById(R.id.txtEmail);
		cbxPrefix = (Spinner)findViewById(R.id.cbxPrefix);
		txtPhone = (EditText)findViewById(R.id.txtPhone);
	    cbxVoucherTicker = (CheckBox)findViewById(R.id.cbxVoucherTicker);
	    cbxSmsAlert = (CheckBox)findViewById(R.id.cbxSmsAlert);
		
		btnSave = (Button)findViewById(R.id.btnSave);
		btnAbort = (Button)findViewById(R.id.btnAbort);
		
		// The label from FentalioApiController decides which controls are hidden. Labels 2, 3 and 4
		// hide and uncheck the voucher ticker, and 26 hides several containers and both
		// checkboxes.
		int label = FentalioApiController.getLabel();
		
		// hide the voucher ticker for these labels
		if (label == FentalioApiController.LABEL_A1 ||
			label == FentalioApiController.LABEL_BOB ||
			label == FentalioApiController.LABEL_MTEL){
			cbxVoucherTicker.setChecked(false);
			cbxVoucherTicker.setVisibility(View.GONE);
	    }
		if (label == FentalioApiController.LABEL_TMOBILE_US){
			// hide unnecessary GUI-elements for this label
			findViewById(R.id.containerUser).setVisibility(View.GONE);
			findViewById(R.id.containerAddress).setVisibility(View.GONE);
			findViewById(R.id.containerCountry).setVisibility(View.GONE);
			findViewById(R.id.containerPrefix).setVisibility(View.GONE);
			findViewById(R.id.containerBirthday).setVisibility(View.GONE);
			findViewById(R.id.cbxVoucherTicker).setVisibility(View.GONE);
			findViewById(R.id.cbxSmsAlert).setVisibility(View.GONE);
		}
		
		// save data
		btnSave.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Ignored until the profile has loaded, because the form values are written into
				// the loaded UserData object.
				if (userData == null) return;
				// read out data from the edit-elements
				String un = txtUser.getText().toString();
				if (un != null && un.length() > 0) userData.setUsername(un);
				String fn = txtForname.getText().toString();
				userData.setFirstName(fn);
				String sn = txtSurname.getText().toString();
				userData.setLastName(sn);
				String city = txtCity.getText().toString();
				userData.setCity(city);
				String zip = txtZip.getText().toString();
				userData.setZip(zip);
				// read out the sex and save it
				int sex = cbxSex.getSelectedItemPosition();
				// Reverses the mapping used in initView: position 0 gives "f", 1 gives "m", and
				// anything else, such as -1 for no selection, gives null.
				if (sex ==  0) userData.setSex("f");
				else if (sex == 1) userData.setSex("m");
				else userData.setSex(null);
				// convert age position to age range value and save it
				int asPos = spinAge.getSelectedItemPosition();
				// Utils turns the spinner position into the stored age range value.
				userData.setAgeRange(Utils.getAgeRangeForIndex(asPos));
				String bDay = txtBirthday.getText().toString();
				if (bDay != null && bDay.length() > 0){
					try{
						// Expects day.month.year, e.g. "05.03.1990". Unparsable text stores null
						// instead of stopping the save. SimpleDateFormat is lenient by default, so
						// "32.01.1990" parses as 1 February.
						SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
						Date dt = sdf.parse(bDay);
						userData.setBirthday(dt);
					}
					catch(ParseException ex){
						Log.d(LOG_TAG, "got ParseException on parsing birthday from "+bDay);
						userData.setBirthday(null);
					}
				}
				else userData.setBirthday(null);
				String email = txtEmail.getText().toString();
				userData.setEmail(email);
				// mobile prefix: the one picked in the spinner; without a prefix list the loaded
				// one stays
				UserData.MobilePrefix prefix = UserData.MobilePrefix.getPrefixByIndex(cbxPrefix.getSelectedItemPosition());
				if (prefix != null) userData.setMobilePrefixId(prefix.getId());
				// mobile number
				String phone = txtPhone.getText().toString();
				userData.setMobilePhone(phone);
				// Same controller method as loading, but given the data. Its result reaches
				// onApiCallFinish, where the non-null userData marks it as a save.
				if ( userController.startEdit(userData, PersonalDataActivity.this)) 
					progressView.setVisibility(View.VISIBLE);
			}
		});
		
		// abort
		btnAbort.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PersonalDataActivity.this.finish();
			}
		});
    }
    
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu items mirror the two buttons and are handled by id in onOptionsItemSelected.
		MenuItem mSave = menu.add(0, PersonalDataActivity.OPTIONS_ITEM_SAVE, 0, R.string.save);
		mSave.setIcon(17301582);
		MenuItem mAbort = menu.add(0, PersonalDataActivity.OPTIONS_ITEM_ABORT, 0, R.string.abort);
		mAbort.setIcon(17301560);
		return true;
	}
    

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    		case OPTIONS_ITEM_SAVE:
    			// performClick runs the same handlers as the buttons, so menu and buttons behave
    			// alike.
    			btnSave.performClick();
    			return true;
    		case OPTIONS_ITEM_ABORT:
    			btnAbort.performClick();
    			return true;
        }
        // Any other item id falls through to the default handling.
        return super.onOptionsItemSelected(item);
	}

	
	/*
	 * activity is resumed: get data
	 */
    @Override
    protected void onResume() {
    	super.onResume();
    	// Fetched on every resume, before initView, which may call loadData through it. Only a
    	// resume without loaded data starts the load; once the form is filled, a later resume
    	// keeps what the user typed meanwhile.
    	userController = UserController.getInstance(this.getApplicationContext());
	    if (userData == null) initView();	    
    }
    

}
