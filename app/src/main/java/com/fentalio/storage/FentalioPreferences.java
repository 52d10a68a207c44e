package com.fentalio.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Singleton over the private shared preferences store. Setters only change the cached fields;
 * nothing reaches the store until save() writes every field at once.
 */
public class FentalioPreferences {
	
	/** is singleton object */
	private static FentalioPreferences instance = null;
	
	/** preferences key */
	private static final String PREFERENCES = "com.fentalio";

	/** user id datafield */
	private final static String USER_ID = PREFERENCES + ".user_id";
	/**
	 * -1 is the stored default and stands for "no user id saved yet".
	 */
	private long userId = -1;
	
	private static final String PWD_ENC = PREFERENCES + ".pwd_enc";
	private String pwd_enc = "";
		
	/**
	 * Unlike USER_ID and PWD_ENC, this and the keys below carry no PREFERENCES prefix, so the
	 * stored key names start with a dot.
	 */
	private static final String AGB_ACCEPTED = ".agb_accepted";
	private boolean agbAccepted = false;
	
	private static final String COST_WARNING_READ = ".cost_warning_read";
	private boolean costWarningRead = false;
	
	private static final String GENDER = ".gender";
	private String gender = "";
	
	private static final String AGE_RANGE = ".age_range";
	private int ageRange = -1;
	
	private static final String GENDER_AGE_STORED = ".gender_age_stored";
	private boolean genderAgeStored = false;
	
	private SharedPreferences prefs;
	
	
	
	//#####################################################################################################################
	// constructor and initialization
	//#####################################################################################################################
	
	/**
	 * Creates the FentalioPreferences class.
	 * initializes all attributes from the preference store  
	 * @param context
	 */
	private FentalioPreferences(Context context) {
		// The store must be opened before the getters below run, since each of them reads from
		// prefs.
		prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		
		// Loads the cached fields from the store, so a save() without any setter call writes back
		// the values already stored.
		userId = getUserId();
		pwd_enc = getPasswordEncrypted();
		agbAccepted = getAgbAccepted();
		costWarningRead = getCostWarningRead();
		gender = getGender();
		ageRange = getAgeRange();
		genderAgeStored = getGenderAgeStored();
	}


	/**
	 * Creates the instance of this class if it does not exist yet.
	 * 
	 * @param context The application's context
	 */
	public static void createStorage(Context context) {
		// Double-checked creation: the first context passed wins and later calls are ignored. The
		// field is not volatile.
		if (instance == null) {
			synchronized (FentalioPreferences.class) {
				if (instance == null) {
					instance = new FentalioPreferences(context);
				}
			}
		}
	}

	
	/**
	 * @return The instance of this class or null if it has not been instantiated
	 *         yet
	 */
	public static FentalioPreferences getInstance() {
		// Null until createStorage has run; callers must create the storage first.
		return instance;
	}
	
	
	
	
	//#####################################################################################################################
	// getter and setter
	//#####################################################################################################################

	/**
	 * returns the user id from the storage
	 */
	public long getUserId() {
		// Reads the store directly, so a value set through setUserId is not returned here until
		// save() has run.
		return prefs.getLong(USER_ID, -1);
	}
	
	/**
	 * sets the user id in the internal attribute
	 * @param userId
	 */
	public void setUserId(long userId) {
		this.userId = userId;
	}
	
	/**
	 * returns the encrypted password from the storage
	 */
	public String getPasswordEncrypted() {
		return prefs.getString(PWD_ENC, "");
	}
	
	/**
	 * sets the encrypted password in the internal attribute
	 * @param pwd_enc
	 */
	public void setPasswordEncrypted(String pwd_enc) {
		this.pwd_enc = pwd_enc;
	}
	
	public boolean getAgbAccepted() {
		return prefs.getBoolean(AGB_ACCEPTED, false);
	}
	
	public void setAgbAccepted(boolean agbAccepted) {
		this.agbAccepted = agbAccepted;
	}
	
	public boolean getCostWarningRead() {
		return prefs.getBoolean(COST_WARNING_READ, false);
	}
	
	public void setCostWarningRead(boolean costWarningRead) {
		this.costWarningRead = costWarningRead;
	}
	
	public String getGender() {
		return prefs.getString(GENDER, "");
	}
	
	public void setGender(String gender) {
		this.gender = gender;
	}
	
	public int getAgeRange() {
		return prefs.getInt(AGE_RANGE, -1);
	}
	
	public void setAgeRange(int ageRange) {
		this.ageRange = ageRange;
	}
	
	public boolean getGenderAgeStored() {
		return prefs.getBoolean(GENDER_AGE_STORED, false);
	}
	public void setGenderAgeStored(boolean genderAgeStored) {
		this.genderAgeStored = genderAgeStored;
	}

	
	/** saves the attributes into the storage */
	public void save() {
		// Writes all seven fields in one commit, so any field not set since loading is rewritten
		// with its loaded value.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(USER_ID, userId);
		editor.putString(PWD_ENC, pwd_enc);
		editor.putBoolean(AGB_ACCEPTED, agbAccepted);
		editor.putBoolean(COST_WARNING_READ, costWarningRead);
		editor.putString(GENDER, gender);
		editor.putInt(AGE_RANGE, ageRange);
		editor.putBoolean(GENDER_AGE_STORED, genderAgeStored);
		// commit() writes synchronously and blocks the calling thread until the data is stored.
		editor.commit();
	}

	
	
}
