/*
 * Builds a group-deal voucher from a server JSON object and later updates it with the live state
 * of a joined group. parseGroupon reads every key first and then constructs the object through the
 * redeemable voucher constructors. It then applies the remaining active time and assigns price,
 * value, saving, provider and the optional remembered and purchased dates directly to inherited
 * fields. Failures from JSON access or from RedeemType are logged and rethrown as
 * FentalioParseException. parseGrouponing is called separately on an existing instance and
 * overwrites the group counters and the wait time.
 */
package com.fentalio.api;

import android.util.Log;

import com.fentalio.FentalioException;
import com.fentalio.api.type.ProviderType;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Groupon extends RedeemableVoucher {
	// # CLASS ###################################################################
	private static final String LOG_TAG = Groupon.class.getName();
	
	/**
	 * Returns the base type so it can be used wherever a generic FentalioObject parser is expected.
	 */
	public static FentalioObject parse(JSONObject json) throws FentalioException {
		return parseGroupon(json);
	}
	
	/**
	 * Returns null for a null input; any missing required key or unknown "validNumber" surfaces as
	 * FentalioParseException.
	 */
	public static Groupon parseGroupon(JSONObject json) throws FentalioException {
		if (json != null) {
			try {
				// Each get-style read throws JSONException when its key is absent, so all of these
				// keys are required and a single missing one aborts the whole parse.
				long id = json.getLong("id");
				String title = json.getString("title");
				long companyId = json.getLong("company_id");
				String companyName = json.getString("company");
				String infoText = json.getString("info_text");
				String description = json.getString("description");
				String legalText = json.getString("legaltext");
				Date validFrom = parseDate(json.getString("validFrom"));
				Date validUntil = parseDate(json.getString("validUntil"));
				double currentRating = json.getDouble("currentRating");
				long nrRatings = json.getLong("nrRatings");
				double distance = json.getDouble("distance");
				boolean needLogin = parseBoolean(json.getInt("needLogin"));
				int activetime = json.getInt("activetime");
				ArrayList<Location> locations = parseLocationList(json, "locations", "Location");
				
				int leftTime = 0;
				if (json.has("leftTime")) { // optional field!
					leftTime = json.getInt("leftTime");
				}
				
				// optJSONArray yields null when "redeeminghours" is absent or not an array, and
				// WeeklyHours.parse receives that null as is.
				WeeklyHours hours = WeeklyHours.parse(json.optJSONArray("redeeminghours"), "redeeminghour");
				
				// A missing "validNumber" defaults to 0, which maps to Unlimited; any value other
				// than 0, 1 or 2 throws IllegalArgumentException, which is caught below.
				RedeemType redeemCount = RedeemType.forValue(json.optInt("validNumber", 0));
				
				// A missing "needRedeemPin" defaults to 0 before parseBoolean converts it.
				boolean needRedeemPin = parseBoolean(json.optInt("needRedeemPin", 0));
				
				// The minimum user count read here is replaced by "user_count_min" if
				// parseGrouponing later runs on this object.
				int minUserCount = json.getInt("groupon_min_users");
				int maxWaitTime = json.getInt("groupon_max_time");
				
				double price = json.getDouble("price");
				double value = json.getDouble("value");
				int savePercent = json.getInt("save_percent");
				ProviderType provider = ProviderType.fromString(json.getString("provider"));
				
				Date rememberedTime = null;
				// has() only tests that the key is present, so these dates stay null unless the
				// server sends them.
				if (json.has("rememberedTime")) {
					rememberedTime = parseDate(json.getString("rememberedTime"));
				}
				
				Date purchasedTime = null;
				if (json.has("purchasedTime")) {
					purchasedTime = parseDate(json.getString("purchasedTime"));
				}
				
				Groupon groupon = new Groupon(id, title, companyId, companyName, infoText,
					description, legalText, validFrom, validUntil, currentRating,
					nrRatings, needLogin, activetime, distance, locations, hours, redeemCount, needRedeemPin, minUserCount, maxWaitTime);
				
				// Must run after construction because setActivetimeLeft may clear the image and
				// fires onUpdate. When "leftTime" is absent, the value 0 makes the voucher
				// inactive and resets its image.
				groupon.setActivetimeLeft(leftTime);
				
				// These inherited fields have no constructor parameter and are assigned directly.
				// They are set after setActivetimeLeft, so the update it fires happens before they
				// hold the parsed values.
				groupon.price = price;
				groupon.value = value;
				groupon.savePercent = savePercent;
				groupon.provider = provider;
				groupon.rememberedTime = rememberedTime;
				groupon.purchasedTime = purchasedTime;
				
				return groupon;
			} catch (IllegalArgumentException e) {
				String error = "Got IllegalArgumentException on parsing Groupon from " + json;
				Log.d(LOG_TAG, error);
				throw new FentalioParseException(error, e);
			} catch (JSONException e) {
				String error = "Got JSONException on parsing Groupon from " + json;
				Log.d(LOG_TAG, error);
				throw new FentalioParseException(error, e);
			}
		}
		return null;
	}
	
	
	// Instance attributes
	protected double distance = 0;
	protected ArrayList<Location> locations = null;
	/**
	 * Starts from "groupon_min_users" and is overwritten by parseGrouponing.
	 */
	protected int requiredUserCount = 0;
	protected int maxWaitTime = 0;
	
	/**
	 * Stays 0 until parseGrouponing stores the "id" of the joined group; currentUserCount likewise
	 * stays 0 until then.
	 */
	protected long grouponingId = 0;
	protected int currentUserCount = 0;
	/**
	 * The constructor initialises this from maxWaitTime, and parseGrouponing replaces it with
	 * "remaining_time".
	 */
	protected int remainingWaitTime = 0;
	
	
	public Groupon( long id, String title, long companyId, String companyName,
					String infoText, String description, String legalText, Date validFrom,
					Date validUntil, double rating, long ratingCount,
					boolean needLogin, int activeTime, double distance, ArrayList<Location> locations, RedeemType redeemCount, boolean needPin,
					int requiredUserCount, int maxWaitTime) {
		// Delegates with null weekly hours.
		this(id, title, companyId, companyName, infoText, description, legalText,
			validFrom, validUntil, rating, ratingCount, needLogin, activeTime, distance, locations, null, redeemCount, needPin, requiredUserCount, maxWaitTime);
	}
	
	public Groupon( long id, String title, long companyId, String companyName,
					String infoText, String description, String legalText, Date validFrom,
					Date validUntil, double rating, long ratingCount,
					boolean needLogin, int activeTime, double distance, ArrayList<Location> locations, WeeklyHours hours, RedeemType redeemCount, boolean needPin,
					int requiredUserCount, int maxWaitTime) {
		
		super(FentalioType.Groupon.getId(), id, title, companyId, companyName,	infoText, description, legalText, validFrom,
				validUntil, rating, ratingCount, needLogin, activeTime, hours, redeemCount, needPin);
		
		this.distance = distance;
		this.locations = locations;
		this.requiredUserCount = requiredUserCount;
		this.maxWaitTime = maxWaitTime;
		// For example, a maxWaitTime of 30 gives 1800, that is, seconds.
		this.remainingWaitTime = maxWaitTime * 60; // maxWaitTime is given in minutes
	}
	
	
	// ######################################################################################
	// ##                                                                                  ##
	// ##                            Access                                                ##
	// ##                                                                                  ##
	// ######################################################################################
	public int getCurrentUserCount() {
		return currentUserCount;
	}
	
	public double getDistance() {
		return distance;
	}
	
	public long getGrouponingId() {
		return grouponingId;
	}
	
	public ArrayList<Location> getLocations() {
		return locations;
	}
	
	public int getMaxWaitTime() {
		return maxWaitTime;
	}
	
	public int getRemainingWaitTime() {
		return remainingWaitTime;
	}
	
	public int getRequiredUserCount() {
		return requiredUserCount;
	}
	
	
	// ######################################################################################
	// ##                                                                                  ##
	// ##                             Parsing                                              ##
	// ##                                                                                  ##
	// ######################################################################################
	public void parseGrouponing(JSONObject json) throws FentalioException {
		// A null argument leaves the object unchanged.
		if (json != null) {
			try {
				// All four values are read into locals before any field is touched, so a missing
				// key throws without leaving the object half updated.
				long grouponingId = json.getLong("id");
				// "remaining_time" is stored exactly as received, without the times-60 scaling the
				// constructor applies.
				int remainingWaitTime = json.getInt("remaining_time");
				int requiredUserCount = json.getInt("user_count_min");
				int currentUserCount = json.getInt("user_count");
				
				this.grouponingId = grouponingId;
				this.remainingWaitTime = remainingWaitTime;
				this.requiredUserCount = requiredUserCount;
				this.currentUserCount = currentUserCount;
			} catch (JSONException e) {
				String error = "Got JSONException on parsing Groupon from " + json;
				Log.d(LOG_TAG, error);
				throw new FentalioParseException(error, e);
			}
		}
	}
}
