/*
 * Keeps vouchers that were redeemed while offline, plus a short list of recent search places, in
 * one local SQLite database on the device. A single shared instance owns a SQLiteOpenHelper that
 * creates three tables: redeemed_offline, location and search_location. Each voucher kind is
 * written field by field into one wide row, and its locations are written to the location table
 * under the voucher id. Reading back picks a builder from the stored TYPE column, recomputes the
 * remaining active time, and drops expired rows. Each public and private helper opens the
 * database, does its work and closes it again.
 */
package com.fentalio.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Address;
import android.util.Log;

import com.fentalio.api.BobVoucher;
import com.fentalio.api.Groupon;
import com.fentalio.api.Location;
import com.fentalio.api.OnlineVoucher;
import com.fentalio.api.RedeemType;
import com.fentalio.api.RedeemableVoucher;
import com.fentalio.api.RegularVoucher;
import com.fentalio.api.FentalioObject;
import com.fentalio.api.FentalioType;

import java.util.ArrayList;
import java.util.Date;

/**
 * Instances come only from createInstance, and every caller then shares the one built there
 * through getInstance.
 */
public class FentalioStorage {

	private static final String LOG_TAG = FentalioStorage.class.getName();
	private static final int DB_VERSION = 4;	
	/**
	 * The database file name is the fully qualified class name with ".db" appended.
	 */
	private static final String DB_NAME = LOG_TAG + ".db";
	private static final String REDEEMED_OFFLINE_TABLE = "redeemed_offline";
	/**
	 * Readers fetch values by position, not by name, because this array is passed as the query
	 * projection. So index 13 must stay TYPE, 20 must stay REDEEM_TYPE, and so on; reordering or
	 * inserting entries would shift every cursor index in the get*Voucher builders.
	 */
	private static final String[] VOUCHER_COLUMNS = new String[] { "ID", "TITLE", "COMPANY", "INFO_TEXT", "DESCRIPTION", "LEGAL_TEXT", "VALID_FROM", "VALID_UNTIL", "DISTANCE", "NEED_LOGIN", "ACTIVE_TIME", "IMAGE_ID", "CREATION", "TYPE", "RATING", "NR_RATINGS", "ACTIVE_TIME_LEFT", "COMPANY_ID", "MIN_USERS", "MAX_TIME", "REDEEM_TYPE", "NEED_REDEEM_PIN"};
	private static final String LOCATION_TABLE = "location";
	/**
	 * VOUCHER_ID comes first so that getLocations can filter on index 0 and read the location's
	 * own id from index 1.
	 */
	private static final String[] LOCATION_COLUMNS = new String[] { "VOUCHER_ID", "ID", "LATITUDE", "LONGITUDE", "STREET", "ZIP_CITY" };
	private static final String SEARCH_LOCATION_TABLE = "search_location";
	private static final String[] SEARCH_LOCATION_COLUMNS = new String[] { "NAME", "LATITUDE", "LONGITUDE" };
	
	/**
	 * The helper creates the schema on first open. The version passed here decides whether
	 * onUpgrade runs instead of onCreate.
	 */
	private static final class FentalioDbHelper extends SQLiteOpenHelper {

		public FentalioDbHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d(LOG_TAG, "creating database '" + DB_NAME + "' with version " + DB_VERSION);
			// location
			StringBuilder locationTable = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
			locationTable.append(LOCATION_TABLE);
			locationTable.append("(");
			locationTable.append(LOCATION_COLUMNS[0]).append(" INTEGER,");
			locationTable.append(LOCATION_COLUMNS[1]).append(" INTEGER,");
			locationTable.append(LOCATION_COLUMNS[2]).append(" FLOAT,");
			locationTable.append(LOCATION_COLUMNS[3]).append(" FLOAT,");
			locationTable.append(LOCATION_COLUMNS[4]).append(" TEXT,");
			locationTable.append(LOCATION_COLUMNS[5]).append(" TEXT, ");
			// The composite key (VOUCHER_ID, ID) lets the same location id appear under different
			// vouchers, but the same pair can be stored only once.
			locationTable.append("PRIMARY KEY(");
			locationTable.append(LOCATION_COLUMNS[0]);
			locationTable.append(",");
			locationTable.append(LOCATION_COLUMNS[1]);
			locationTable.append("));");
			db.execSQL(locationTable.toString());
			// redeemed offline
			StringBuilder redeemedOfflineTable = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
			redeemedOfflineTable.append(REDEEMED_OFFLINE_TABLE);
			redeemedOfflineTable.append("(");
			// Voucher id is the primary key, so storing the same voucher a second time makes the
			// insert fail, and the add method returns false.
			redeemedOfflineTable.append(VOUCHER_COLUMNS[0]).append(" INTEGER PRIMARY KEY,");
			redeemedOfflineTable.append(VOUCHER_COLUMNS[1]).append(" TEXT,");
			redeemedOfflineTable.append(VOUCHER_COLUMNS[2]).append(" TEXT,");
			redeemedOfflineTable.append(VOUCHER_COLUMNS[3]).append(" TEXT,");
			redeemedOfflineTable.append(VOUCHER_COLUMNS[4]).append(" TEXT,");
			redeemedOfflineTable.append(VOUCHER_COLUMNS[5]).append(" TEXT,");
			// Date columns hold epoch milliseconds written from Date.getTime() and are read back
			// with getLong into new Date objects.
			redeemedOfflineTable.append(VOUCHER_COLUMNS[6]).append(" TIMESTAMP,");
			redeemedOfflineTable.append(VOUCHER_COLUMNS[7]).append(" TIMESTAMP,");
			redeemedOfflineTable.append(VOUCHER_COLUMNS[8]).append(" FLOAT,");
			redeemedOfflineTable.append(VOUCHER_COLUMNS[9]).append(" INTEGER,");
			redeemedOfflineTable.append(VOUCHER_COLUMNS[10]).append(" INTEGER,");
			redeemedOfflineTable.append(VOUCHER_COLUMNS[11]).append(" INTEGER,");
			redeemedOfflineTable.append(VOUCHER_COLUMNS[12]).append(" TIMESTAMP, ");
			redeemedOfflineTable.append(VOUCHER_COLUMNS[13]).append(" INTEGER, ");
			redeemedOfflineTable.append(VOUCHER_COLUMNS[14]).append(" INTEGER, ");
			redeemedOfflineTable.append(VOUCHER_COLUMNS[15]).append(" INTEGER, ");
			redeemedOfflineTable.append(VOUCHER_COLUMNS[16]).append(" INTEGER, ");
			redeemedOfflineTable.append(VOUCHER_COLUMNS[17]).append(" INTEGER, ");
			redeemedOfflineTable.append(VOUCHER_COLUMNS[18]).append(" INTEGER, ");
			redeemedOfflineTable.append(VOUCHER_COLUMNS[19]).append(" INTEGER, ");
			redeemedOfflineTable.append(VOUCHER_COLUMNS[20]).append(" INTEGER, ");
			redeemedOfflineTable.append(VOUCHER_COLUMNS[21]).append(" INTEGER);");
			db.execSQL(redeemedOfflineTable.toString());
			// search locations
			StringBuilder searchLocationTable = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
			searchLocationTable.append(SEARCH_LOCATION_TABLE);
			searchLocationTable.append("(");
			// This table has no key, so rows with the same NAME can coexist; deleteSearchLocation
			// removes all of them at once.
			searchLocationTable.append(SEARCH_LOCATION_COLUMNS[0]).append(" TEXT,");
			searchLocationTable.append(SEARCH_LOCATION_COLUMNS[1]).append(" FLOAT,");
			searchLocationTable.append(SEARCH_LOCATION_COLUMNS[2]).append(" FLOAT);");
			db.execSQL(searchLocationTable.toString());
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// When the stored version differs, a warning is logged and nothing else happens;
			// existing tables and rows are kept as they are.
			Log.w(LOG_TAG, "Upgrading database '" + DB_NAME + "' from version " + oldVersion + " to " + newVersion);
		}
		
	}
	
	private FentalioDbHelper dbHelper = null;
	/**
	 * The context is kept so getSearchLocations can read the current locale when it rebuilds
	 * Address objects.
	 */
	private Context context = null;
	
	private static FentalioStorage instance = null;
	
	private FentalioStorage(final Context context) {
		this.context = context;
		dbHelper = new FentalioDbHelper(context);
	}
	
	/**
	 * Only the first call builds the instance; later calls ignore their context argument. The lock
	 * is taken only while the field is still null.
	 */
	public static void createInstance(final Context context) {
		if (instance == null) {
			synchronized (FentalioStorage.class) {
				if (instance == null)
					instance = new FentalioStorage(context);
			}
		}
	}
	
	/**
	 * Returns null until createInstance has run at least once.
	 */
	public static FentalioStorage getInstance() {
		synchronized (FentalioStorage.class) {
			return instance;
		}
	}
	
	/**
	 * Collects every location stored under the voucher id, in the order the query returns them. If
	 * none are stored, the result is an empty list.
	 */
	private ArrayList<Location> getLocations(long voucherId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();		
		Cursor cursor = db.query(LOCATION_TABLE, LOCATION_COLUMNS, LOCATION_COLUMNS[0] + "= ?", new String[] { Long.toString(voucherId) }, null, null, null);
		ArrayList<Location> locations = new ArrayList<Location>(cursor.getCount());
		while (cursor.moveToNext()) {
			// Column 0 (VOUCHER_ID) is skipped; indexes 1 to 5 map to id, latitude, longitude,
			// street and zip/city.
			locations.add(new Location(cursor.getLong(1), cursor.getDouble(2), cursor.getDouble(3), cursor.getString(4), cursor.getString(5)));
		}
		cursor.close();
		db.close();
		
		return locations;
	}
	
	private boolean addLocation(long voucherId, Location location) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues vals = new ContentValues();
		vals.put(LOCATION_COLUMNS[0], voucherId);
		vals.put(LOCATION_COLUMNS[1], location.getId());
		vals.put(LOCATION_COLUMNS[2], location.getLatitude());
		vals.put(LOCATION_COLUMNS[3], location.getLongitude());
		vals.put(LOCATION_COLUMNS[4], location.getStreet());
		vals.put(LOCATION_COLUMNS[5], location.getZipCity());
		// insert returns -1 on failure, for example when this voucher and location id pair already
		// exists under the primary key.
		long id = db.insert(LOCATION_TABLE, "", vals);
		db.close();
		
		return (id != -1);
	}
	
	private boolean deleteLocation(long voucherId, Location location) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String whereClause = LOCATION_COLUMNS[0] + " = ? AND " + LOCATION_COLUMNS[1] + " = ?";
		String[] whereArgs = new String[] { Long.toString(voucherId), Long.toString(location.getId()) };
		// Both the voucher id and the location id must match, so the same location id under
		// another voucher is left alone.
		int nrRowsDeleted = db.delete(LOCATION_TABLE, whereClause, whereArgs);
		db.close();
		
		return (nrRowsDeleted != 0);
	}
	
	/**
	 * Each location is inserted on its own, through its own open and close. The result is true
	 * whatever the individual inserts return.
	 */
	private boolean addLocations(long voucherId, ArrayList<Location> locations) {
		for (Location l : locations)
			addLocation(voucherId, l);
		return true;
	}
	
	/**
	 * Deletes each given location for this voucher one by one and returns true whatever the
	 * individual deletes return.
	 */
	private boolean deleteLocations(long voucherId, ArrayList<Location> locations) {
		for (Location l : locations)
			deleteLocation(voucherId, l);
		return true;
	}
	
	/**
	 * Writes every common voucher field except MIN_USERS and MAX_TIME, which stay null for this
	 * type. The voucher's locations are then added after the row itself is closed. The boolean
	 * result reflects only the voucher row insert.
	 */
	private boolean addOfflineRedeemedVoucher(BobVoucher voucher) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues vals = new ContentValues();
		vals.put(VOUCHER_COLUMNS[0], voucher.getId());
		vals.put(VOUCHER_COLUMNS[1], voucher.getTitle());
		vals.put(VOUCHER_COLUMNS[2], voucher.getCompany());
		vals.put(VOUCHER_COLUMNS[3], voucher.getInfoText());
		vals.put(VOUCHER_COLUMNS[4], voucher.getDescription());
		vals.put(VOUCHER_COLUMNS[5], voucher.getLegalText());
		vals.put(VOUCHER_COLUMNS[6], voucher.getValidFrom().getTime());
		vals.put(VOUCHER_COLUMNS[7], voucher.getValidUntil().getTime());
		vals.put(VOUCHER_COLUMNS[8], voucher.getDistance());
		// Booleans are stored as 1 or 0, and the readers treat only 1 as true.
		vals.put(VOUCHER_COLUMNS[9], voucher.needLogin() ? 1 : 0);
		vals.put(VOUCHER_COLUMNS[10], voucher.getActivetime());
		vals.put(VOUCHER_COLUMNS[11], voucher.getImageId());
		// CREATION is set to the insert time, not taken from the voucher. The readers later
		// subtract the minutes elapsed since this moment from ACTIVE_TIME_LEFT.
		vals.put(VOUCHER_COLUMNS[12], System.currentTimeMillis());
		vals.put(VOUCHER_COLUMNS[13], voucher.getTypeId());
		vals.put(VOUCHER_COLUMNS[14], voucher.getRating());
		vals.put(VOUCHER_COLUMNS[15], voucher.getRatingsCount());
		vals.put(VOUCHER_COLUMNS[16], voucher.getActivetimeLeft());
		vals.put(VOUCHER_COLUMNS[17], voucher.getCompanyId());
		// The redeem type is stored as its numeric value. Readers turn values they do not
		// recognise back into Unlimited.
		vals.put(VOUCHER_COLUMNS[20], voucher.getRedeemType().getValue());
		vals.put(VOUCHER_COLUMNS[21], voucher.needRedeemPin() ? 1 : 0);
		long id = db.insert(REDEEMED_OFFLINE_TABLE, "", vals);
		db.close();
		// put the locations
		addLocations(voucher.getId(), voucher.getLocations());
		
		return (id != -1);
	}
	
	/**
	 * Same column layout as the bob variant: MIN_USERS and MAX_TIME are left null, and the
	 * locations are stored afterward under the voucher id.
	 */
	private boolean addOfflineRedeemedVoucher(RegularVoucher voucher) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues vals = new ContentValues();
		vals.put(VOUCHER_COLUMNS[0], voucher.getId());
		vals.put(VOUCHER_COLUMNS[1], voucher.getTitle());
		vals.put(VOUCHER_COLUMNS[2], voucher.getCompany());
		vals.put(VOUCHER_COLUMNS[3], voucher.getInfoText());
		vals.put(VOUCHER_COLUMNS[4], voucher.getDescription());
		vals.put(VOUCHER_COLUMNS[5], voucher.getLegalText());
		vals.put(VOUCHER_COLUMNS[6], voucher.getValidFrom().getTime());
		vals.put(VOUCHER_COLUMNS[7], voucher.getValidUntil().getTime());
		vals.put(VOUCHER_COLUMNS[8], voucher.getDistance());
		vals.put(VOUCHER_COLUMNS[9], voucher.needLogin() ? 1 : 0);
		vals.put(VOUCHER_COLUMNS[10], voucher.getActivetime());
		vals.put(VOUCHER_COLUMNS[11], voucher.getImageId());
		vals.put(VOUCHER_COLUMNS[12], System.currentTimeMillis());
		vals.put(VOUCHER_COLUMNS[13], voucher.getTypeId());
		vals.put(VOUCHER_COLUMNS[14], voucher.getRating());
		vals.put(VOUCHER_COLUMNS[15], voucher.getRatingsCount());
		vals.put(VOUCHER_COLUMNS[16], voucher.getActivetimeLeft());
		vals.put(VOUCHER_COLUMNS[17], voucher.getCompanyId());
		vals.put(VOUCHER_COLUMNS[20], voucher.getRedeemType().getValue());
		vals.put(VOUCHER_COLUMNS[21], voucher.needRedeemPin() ? 1 : 0);
		long id = db.insert(REDEEMED_OFFLINE_TABLE, "", vals);
		db.close();
		// put the locations
		addLocations(voucher.getId(), voucher.getLocations());
		
		return (id != -1);
	}
	
	/**
	 * This variant writes neither DISTANCE, MIN_USERS nor MAX_TIME, and stores no locations;
	 * getOnlineVoucher reads none of them back either.
	 */
	private boolean addOfflineRedeemedVoucher(OnlineVoucher voucher) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues vals = new ContentValues();
		vals.put(VOUCHER_COLUMNS[0], voucher.getId());
		vals.put(VOUCHER_COLUMNS[1], voucher.getTitle());
		vals.put(VOUCHER_COLUMNS[2], voucher.getCompany());
		vals.put(VOUCHER_COLUMNS[3], voucher.getInfoText());
		vals.put(VOUCHER_COLUMNS[4], voucher.getDescription());
		vals.put(VOUCHER_COLUMNS[5], voucher.getLegalText());
		vals.put(VOUCHER_COLUMNS[6], voucher.getValidFrom().getTime());
		vals.put(VOUCHER_COLUMNS[7], voucher.getValidUntil().getTime());
		vals.put(VOUCHER_COLUMNS[9], voucher.needLogin() ? 1 : 0);
		vals.put(VOUCHER_COLUMNS[10], voucher.getActivetime());
		vals.put(VOUCHER_COLUMNS[11], voucher.getImageId());
		vals.put(VOUCHER_COLUMNS[12], System.currentTimeMillis());
		vals.put(VOUCHER_COLUMNS[13], voucher.getTypeId());
		vals.put(VOUCHER_COLUMNS[14], voucher.getRating());
		vals.put(VOUCHER_COLUMNS[15], voucher.getRatingsCount());
		vals.put(VOUCHER_COLUMNS[16], voucher.getActivetimeLeft());
		vals.put(VOUCHER_COLUMNS[17], voucher.getCompanyId());
		vals.put(VOUCHER_COLUMNS[20], voucher.getRedeemType().getValue());
		vals.put(VOUCHER_COLUMNS[21], voucher.needRedeemPin() ? 1 : 0);
		long id = db.insert(REDEEMED_OFFLINE_TABLE, "", vals);
		db.close();
		
		return (id != -1);
	}
	
	/**
	 * The only variant that fills MIN_USERS (index 18) and MAX_TIME (index 19), which getGroupon
	 * passes to the Groupon constructor.
	 */
	private boolean addOfflineRedeemedVoucher(Groupon voucher) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues vals = new ContentValues();
		vals.put(VOUCHER_COLUMNS[0], voucher.getId());
		vals.put(VOUCHER_COLUMNS[1], voucher.getTitle());
		vals.put(VOUCHER_COLUMNS[2], voucher.getCompany());
		vals.put(VOUCHER_COLUMNS[3], voucher.getInfoText());
		vals.put(VOUCHER_COLUMNS[4], voucher.getDescription());
		vals.put(VOUCHER_COLUMNS[5], voucher.getLegalText());
		vals.put(VOUCHER_COLUMNS[6], voucher.getValidFrom().getTime());
		vals.put(VOUCHER_COLUMNS[7], voucher.getValidUntil().getTime());
		vals.put(VOUCHER_COLUMNS[8], voucher.getDistance());
		vals.put(VOUCHER_COLUMNS[9], voucher.needLogin() ? 1 : 0);
		vals.put(VOUCHER_COLUMNS[10], voucher.getActivetime());
		vals.put(VOUCHER_COLUMNS[11], voucher.getImageId());
		vals.put(VOUCHER_COLUMNS[12], System.currentTimeMillis());
		vals.put(VOUCHER_COLUMNS[13], voucher.getTypeId());
		vals.put(VOUCHER_COLUMNS[14], voucher.getRating());
		vals.put(VOUCHER_COLUMNS[15], voucher.getRatingsCount());
		vals.put(VOUCHER_COLUMNS[16], voucher.getActivetimeLeft());
		vals.put(VOUCHER_COLUMNS[17], voucher.getCompanyId());
		vals.put(VOUCHER_COLUMNS[18], voucher.getRequiredUserCount());
		vals.put(VOUCHER_COLUMNS[19], voucher.getMaxWaitTime());
		vals.put(VOUCHER_COLUMNS[20], voucher.getRedeemType().getValue());
		vals.put(VOUCHER_COLUMNS[21], voucher.needRedeemPin() ? 1 : 0);
		long id = db.insert(REDEEMED_OFFLINE_TABLE, "", vals);
		db.close();
		// put the locations
		addLocations(voucher.getId(), voucher.getLocations());
		
		return (id != -1);
	}
	
	/**
	 * Rebuilds a voucher from the current cursor row and then loads its locations with a separate
	 * query. Index 13 (TYPE) is not read here, because the caller has already used it to choose
	 * this builder.
	 */
	private BobVoucher getBobVoucher(Cursor c) {
		long id = c.getLong(0);
		String title = c.getString(1);
		String company = c.getString(2);
		String infoText = c.getString(3);
		String description = c.getString(4);
		String legalText = c.getString(5);
		Date validFrom = new Date(c.getLong(6));
		Date validUntil = new Date(c.getLong(7));
		double distance = c.getDouble(8);
		boolean needLogin = c.getInt(9) == 1;
		int activetime = c.getInt(10);
		long imageId = c.getLong(11);
		long creation = c.getLong(12);
		double rating = c.getDouble(14);
		long nrRatings = c.getLong(15);
		int activeTimeLeft = c.getInt(16);
		long companyId = c.getLong(17);
		// An unknown stored value makes forValue throw IllegalArgumentException, and the default
		// Unlimited is kept.
		RedeemType redeemType = RedeemType.Unlimited;
		try { redeemType = RedeemType.forValue(c.getInt(20)); }
		catch(IllegalArgumentException e) { redeemType = RedeemType.Unlimited; }
		boolean needRedeemPin = c.getInt(21) == 1;
		
		// Integer division truncates to whole minutes. For example, a row created 2,730,500 ms ago
		// gives 2730 s, then 45 min, so a stored ACTIVE_TIME_LEFT of 120 becomes 75. A row older
		// than its stored time left goes negative.
		long min = (System.currentTimeMillis() - creation) / 1000L / 60L;
		activeTimeLeft -= min;
		ArrayList<Location> locations = getLocations(id);
		BobVoucher v = new BobVoucher(id, title, companyId, company, infoText, description, legalText, validFrom, validUntil, rating, nrRatings, needLogin, activetime, distance, locations, redeemType, needRedeemPin);
		// The image id and the adjusted time left are set between the enableUpdates(false) and
		// enableUpdates(true) calls, after construction, because the constructor takes neither
		// value.
		v.enableUpdates(false);
		v.setImageId(imageId);
		v.setActivetimeLeft(activeTimeLeft);
		v.enableUpdates(true);
		
		return v;
	}
	
	/**
	 * Reads the same columns and applies the same time-left adjustment as getBobVoucher, and
	 * builds a RegularVoucher with its stored locations.
	 */
	private RegularVoucher getRegularVoucher(Cursor c) {
		long id = c.getLong(0);
		String title = c.getString(1);
		String company = c.getString(2);
		String infoText = c.getString(3);
		String description = c.getString(4);
		String legalText = c.getString(5);
		Date validFrom = new Date(c.getLong(6));
		Date validUntil = new Date(c.getLong(7));
		double distance = c.getDouble(8);
		boolean needLogin = c.getInt(9) == 1;
		int activetime = c.getInt(10);
		long imageId = c.getLong(11);
		long creation = c.getLong(12);
		double rating = c.getDouble(14);
		long nrRatings = c.getLong(15);
		int activeTimeLeft = c.getInt(16);
		long companyId = c.getLong(17);
		RedeemType redeemType = RedeemType.Unlimited;
		try { redeemType = RedeemType.forValue(c.getInt(20)); }
		catch(IllegalArgumentException e) { redeemType = RedeemType.Unlimited; }
		boolean needRedeemPin = c.getInt(21) == 1;
		
		long min = (System.currentTimeMillis() - creation) / 1000L / 60L;
		activeTimeLeft -= min;
		ArrayList<Location> locations = getLocations(id);
		RegularVoucher v = new RegularVoucher(id, title, companyId, company, infoText, description, legalText, validFrom, validUntil, rating, nrRatings, needLogin, activetime, distance, locations, redeemType, needRedeemPin);
		v.enableUpdates(false);
		v.setImageId(imageId);
		v.setActivetimeLeft(activeTimeLeft);
		v.enableUpdates(true);
		
		return v;
	}
	
	/**
	 * Same as the other builders, but also reads MIN_USERS and MAX_TIME, which
	 * addOfflineRedeemedVoucher(Groupon) is the only writer to fill.
	 */
	private Groupon getGroupon(Cursor c) {
		long id = c.getLong(0);
		String title = c.getString(1);
		String company = c.getString(2);
		String infoText = c.getString(3);
		String description = c.getString(4);
		String legalText = c.getString(5);
		Date validFrom = new Date(c.getLong(6));
		Date validUntil = new Date(c.getLong(7));
		double distance = c.getDouble(8);
		boolean needLogin = c.getInt(9) == 1;
		int activetime = c.getInt(10);
		long imageId = c.getLong(11);
		long creation = c.getLong(12);
		double rating = c.getDouble(14);
		long nrRatings = c.getLong(15);
		int activeTimeLeft = c.getInt(16);
		long companyId = c.getLong(17);
		int minUsers = c.getInt(18);
		int maxTime = c.getInt(19);
		RedeemType redeemType = RedeemType.Unlimited;
		try { redeemType = RedeemType.forValue(c.getInt(20)); }
		catch(IllegalArgumentException e) { redeemType = RedeemType.Unlimited; }
		boolean needRedeemPin = c.getInt(21) == 1;
		
		long min = (System.currentTimeMillis() - creation) / 1000L / 60L;
		activeTimeLeft -= min;
		ArrayList<Location> locations = getLocations(id);
		Groupon v = new Groupon(id, title, companyId, company, infoText, description, legalText, validFrom, validUntil, rating, nrRatings, needLogin, activetime, distance, locations, redeemType, needRedeemPin, minUsers, maxTime);
		v.enableUpdates(false);
		v.setImageId(imageId);
		v.setActivetimeLeft(activeTimeLeft);
		v.enableUpdates(true);
		
		return v;
	}

	/**
	 * Skips DISTANCE and does not query locations, matching what the online variant writes. The
	 * constructor receives neither distance nor a location list.
	 */
	private OnlineVoucher getOnlineVoucher(Cursor c) {
		long id = c.getLong(0);
		String title = c.getString(1);
		String company = c.getString(2);
		String infoText = c.getString(3);
		String description = c.getString(4);
		String legalText = c.getString(5);
		Date validFrom = new Date(c.getLong(6));
		Date validUntil = new Date(c.getLong(7));
		boolean needLogin = c.getInt(9) == 1;
		int activetime = c.getInt(10);
		long imageId = c.getLong(11);
		long creation = c.getLong(12);
		double rating = c.getDouble(14);
		long nrRatings = c.getLong(15);
		int activeTimeLeft = c.getInt(16);
		long companyId = c.getLong(17);
		RedeemType redeemType = RedeemType.Unlimited;
		try { redeemType = RedeemType.forValue(c.getInt(20)); }
		catch(IllegalArgumentException e) { redeemType = RedeemType.Unlimited; }
		boolean needRedeemPin = c.getInt(21) == 1;
		
		long min = (System.currentTimeMillis() - creation) / 1000L / 60L;
		activeTimeLeft -= min;
		OnlineVoucher v = new OnlineVoucher(id, title, companyId, company, infoText, description, legalText, validFrom, validUntil, rating, nrRatings, needLogin, activetime, redeemType, needRedeemPin);
		v.enableUpdates(false);
		v.setImageId(imageId);
		v.setActivetimeLeft(activeTimeLeft);
		v.enableUpdates(true);
		
		return v;
	}
	
	/**
	 * Dispatches on the runtime type. Any other FentalioObject type throws an exception, and a null
	 * argument fails when its class name is built for the message.
	 */
	public boolean addOfflineRedeemedObject(FentalioObject fentalioObject) {
		if (fentalioObject instanceof RegularVoucher)
			return addOfflineRedeemedVoucher((RegularVoucher)fentalioObject);
		else if (fentalioObject instanceof OnlineVoucher)
			return addOfflineRedeemedVoucher((OnlineVoucher)fentalioObject);
		else if (fentalioObject instanceof BobVoucher)
			return addOfflineRedeemedVoucher((BobVoucher)fentalioObject);
		else if (fentalioObject instanceof Groupon)
			return addOfflineRedeemedVoucher((Groupon)fentalioObject);
		else throw new IllegalArgumentException("Unsupported Object: " + fentalioObject.getClass().getSimpleName());
	}
	
	/**
	 * Deletes the redeemed_offline row with the voucher's id. Anything that is not a
	 * RedeemableVoucher deletes nothing and returns false. Stored locations are not touched here.
	 */
	public boolean deleteOfflineRedeemedObject(FentalioObject fentalioObject) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int nrRowsDeleted = 0;
		if (fentalioObject instanceof RedeemableVoucher) {
			RedeemableVoucher rv = (RedeemableVoucher)fentalioObject;
			String whereClause = VOUCHER_COLUMNS[0] + " = ?";
			String[] whereArgs = new String[] { Long.toString(rv.getId()) };
			nrRowsDeleted = db.delete(REDEEMED_OFFLINE_TABLE, whereClause, whereArgs);
			db.close();
		}
		
		return (nrRowsDeleted != 0);
	}
	
	/**
	 * Reads every stored row, builds each voucher with the builder chosen by its TYPE column, and
	 * returns only the active ones. If the table is empty, the result is an empty list.
	 */
	public ArrayList<FentalioObject> getOfflineRedeemedObjects() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query(REDEEMED_OFFLINE_TABLE, VOUCHER_COLUMNS, null, null, null, null, null);
		ArrayList<FentalioObject> objects = new ArrayList<FentalioObject>(cursor.getCount());
		
		while (cursor.moveToNext()) {
			RedeemableVoucher voucher = null;
			// TYPE is compared against each FentalioType id in turn. The matching builder fills
			// voucher, and if no id matches it stays null.
			int typeId = cursor.getInt(13);
			if (typeId == FentalioType.RegularVoucher.getId()) // regular voucher
				voucher = getRegularVoucher(cursor);
			if (typeId == FentalioType.OnlineVoucher.getId()) // online voucher
				voucher = getOnlineVoucher(cursor);
			if (typeId == FentalioType.BobVoucher.getId()) // bob voucher
				voucher = getBobVoucher(cursor);
			if (typeId == FentalioType.Groupon.getId()) // groupon voucher
				voucher = getGroupon(cursor);
			// One unrecognised type id aborts the whole read with an exception, so no list is
			// returned for any row.
			if (voucher == null) throw new IllegalArgumentException("Unknown FentalioType in DB: " + typeId);
			// Only vouchers with active time left are returned. Any other row is removed from the
			// database while the cursor is still being read, together with its locations for
			// regular and bob vouchers.
			if (voucher.isActive()) objects.add(voucher);
			else {
				// Locations are removed before the voucher row. The online and groupon branches
				// remove only the voucher row here.
				if (voucher instanceof RegularVoucher) deleteLocations(voucher.getId(), ((RegularVoucher)voucher).getLocations());
				if (voucher instanceof BobVoucher) deleteLocations(voucher.getId(), ((BobVoucher)voucher).getLocations());
				deleteOfflineRedeemedObject(voucher);
			}
		}
		cursor.close();
		db.close();
		
		return objects;
	}
	
	/**
	 * Joins every address line with ", ". For example, lines "Main St 1" and "12345 Town" become
	 * "Main St 1, 12345 Town". With no lines the loop never runs and the result is null.
	 */
	private String getAddress(Address a) {
		String address = null;
		for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
			if (address == null) address = new String();
			else address += ", ";
			address += a.getAddressLine(i);
		}

		return address;
	}
	
	/**
	 * COUNT(*) always yields exactly one row, so moveToFirst succeeds even when the table is
	 * empty.
	 */
	private int getSearchCount() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("Select Count(*) From " + SEARCH_LOCATION_TABLE, null);
		cursor.moveToFirst();
		int nr = cursor.getInt(0);
		cursor.close();
		db.close();
		
		return nr;
	}
	
	/**
	 * The name to match is rebuilt from the address lines, so it must join to the exact stored
	 * string. For an Address returned by getSearchLocations it is the single stored line itself.
	 */
	public boolean deleteSearchLocation(Address address) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String whereClause = SEARCH_LOCATION_COLUMNS[0] + " = ?";
		String[] whereArgs = new String[] { getAddress(address) };
		int nrRowsDeleted = db.delete(SEARCH_LOCATION_TABLE, whereClause, whereArgs);
		db.close();
		
		return (nrRowsDeleted != 0);
	}
	
	/**
	 * Trims the list so at most five entries remain after this insert, then stores the joined
	 * address lines with latitude and longitude.
	 */
	public boolean addSearchLocation(Address address) {
		int nrSearches = getSearchCount();
		// With 5 stored rows, the loop runs for i = 0 only and deletes one entry, leaving 4. With
		// 7 rows, it deletes indexes 0 to 2, also leaving 4 before the new insert.
		if (nrSearches >= 5) {
			ArrayList<Address> addresses = getSearchLocations();
			// Entries are deleted by name, in the order getSearchLocations returns them. A name
			// stored twice is removed in full by a single call.
			for (int i = 0; i <= nrSearches-5; i++)
				deleteSearchLocation(addresses.get(i));
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues vals = new ContentValues();
		vals.put(SEARCH_LOCATION_COLUMNS[0], getAddress(address));
		vals.put(SEARCH_LOCATION_COLUMNS[1], address.getLatitude());
		vals.put(SEARCH_LOCATION_COLUMNS[2], address.getLongitude());
		// No duplicate check is made: the same address added twice produces two rows.
		long id = db.insert(SEARCH_LOCATION_TABLE, "", vals);
		db.close();
		
		return (id != -1);
	}
	
	/**
	 * Rows come back in the order the query yields them, since no ordering is requested. If the
	 * table is empty, the result is an empty list.
	 */
	public ArrayList<Address> getSearchLocations() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query(SEARCH_LOCATION_TABLE, SEARCH_LOCATION_COLUMNS, null, null, null, null, null);
		ArrayList<Address> addresses = new ArrayList<Address>(cursor.getCount());
		
		while (cursor.moveToNext()) {
			String location = cursor.getString(0);
			double lat = cursor.getDouble(1);
			double lng = cursor.getDouble(2);
			Address address = new Address(context.getResources().getConfiguration().locale);
			address.setAddressLine(0, location);
			address.setLatitude(lat);
			address.setLongitude(lng);
			addresses.add(address);
		}
		cursor.close();
		db.close();
		
		return addresses;
	}
}
