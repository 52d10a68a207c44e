package com.fentalio.api;

import android.util.Log;

import com.fentalio.FentalioException;
import com.fentalio.api.type.ProviderType;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A special class representing a {@link Voucher} in the Fentalio App.
 * 
 *
 */
public class BobVoucher extends RedeemableVoucher {
	
	/**
	 * Log tag for logging messages.
	 */
	private static final String LOG_TAG = BobVoucher.class.getName();
	
	/**
	 * The distance the user is to the Voucher.
	 */
	protected double distance = 0;
	
	/**
	 * ArrayList of the Voucher Locations.
	 */
	protected ArrayList<Location> locations = null;

	/**
	 * Creates a new Fentalio BobVoucher object with the given parameters.
	 * 
	 * @param id The unique id representing the voucher. Can be used as differentiating attribute.
	 * @param title The voucher title.
	 * @param companyId The id of the company related with the voucher. See {@link Company}.
	 * @param companyName The name of the company related with the voucher.
	 * @param infoText A short info text describing the voucher according to Fentalio.
	 * @param description The voucher description.
	 * @param legalText The legal text of the voucher regarding Fentalio terms and conditions.
	 * @param validFrom The valid from date.
	 * @param validTo The valid to date.
	 * @param rating The rating of the voucher.
	 * @param ratingCount The count of votes affecting the current rating of the voucher.
	 * @param needLogin Boolean value representing if the user needs to be logged in, or not.
	 * @param activeTime The time in minutes the voucher stays active once redeemed.
	 * @param distance The distance the user is to the Voucher.
	 * @param locations ArrayList of the Voucher Locations.
	 * @param redeemType The redeem type of the voucher.
	 * @param needRedeemCode Boolean value representing if the user needs a redeem code for redeeming.
	 */
	public BobVoucher(long id, String title, long companyId, String companyName ,String infoText,
			String description, String legalText, Date validFrom, Date validTo, double rating, 
			long ratingCount, boolean needLogin, int activeTime, double distance, 
			ArrayList<Location> locations, RedeemType redeemType, boolean needRedeemCode) {
		// Delegates with a null WeeklyHours, so vouchers built this way carry no redeeming hours.
		this(id, title, companyId, companyName, infoText, description, legalText, validFrom, 
				validTo, rating, ratingCount, needLogin, activeTime, distance, locations, 
				null, redeemType, needRedeemCode);
	}
	
	/**
	 * Creates a new Fentalio BobVoucher object with the given parameters.
	 * 
	 * @param id The unique id representing the voucher. Can be used as differentiating attribute.
	 * @param title The voucher title.
	 * @param companyId The id of the company related with the voucher. See {@link Company}.
	 * @param companyName The name of the company related with the voucher.
	 * @param infoText A short info text describing the voucher according to Fentalio.
	 * @param description The voucher description.
	 * @param legalText The legal text of the voucher regarding Fentalio terms and conditions.
	 * @param validFrom The valid from date.
	 * @param validTo The valid to date.
	 * @param rating The rating of the voucher.
	 * @param ratingCount The count of votes affecting the current rating of the voucher.
	 * @param needLogin Boolean value representing if the user needs to be logged in, or not.
	 * @param activeTime The time in minutes the voucher stays active once redeemed.
	 * @param distance The distance the user is to the Voucher.
	 * @param locations ArrayList of the Voucher Locations.
	 * @param weeklyHours The weekly hours in which the voucher can be redeemed.
	 * @param redeemType The redeem type of the voucher.
	 * @param needRedeemCode Boolean value representing if the user needs a redeem code for redeeming.
	 */
	public BobVoucher(long id, String title, long companyId, String companyName ,String infoText,
			String description, String legalText, Date validFrom, Date validTo, double rating, 
			long ratingCount, boolean needLogin, int activeTime, double distance, 
			ArrayList<Location> locations, WeeklyHours weeklyHours, RedeemType redeemType, 
			boolean needRedeemCode) {
		// The type id is fixed to BobVoucher here, so every constructor path tags the object the
		// same way regardless of the caller.
		super(FentalioType.BobVoucher.getId(), id, title, companyId, companyName, infoText, 
				description, legalText, validFrom, validTo, rating, ratingCount, needLogin, 
				activeTime, weeklyHours, redeemType, needRedeemCode);
		// Distance and locations are set only after the superclass is fully built; the list is
		// stored as given, so later changes by the caller show through getLocations().
		this.distance = distance;
		this.locations = locations;
	}
	
	/**
	 * Constructs a new Fentalio BobVoucher object with the given JSON Object.
	 * 
	 * @param jsonObject The JSON Object to parse from.
	 * @return A new BobVoucher object.
	 * @throws FentalioException if parsing fails in some way.
	 */
	public static BobVoucher parseBobVoucher(JSONObject jsonObject) throws FentalioException {
		// Stays null and is returned as null when jsonObject is null, so callers must check for
		// null rather than expect an exception.
		BobVoucher voucher = null;
		if (jsonObject != null) {
			try {
				long id = jsonObject.getLong("id");
				String title = jsonObject.getString("title");
				long companyId = jsonObject.getLong("company_id");
				String companyName = jsonObject.getString("company");
				String infoText = jsonObject.getString("info_text");
				String description = jsonObject.getString("description");
				String legalText = jsonObject.getString("legaltext");
				Date validFrom = FentalioObject.parseDate(jsonObject.getString("validFrom"));
				Date validTo = FentalioObject.parseDate(jsonObject.getString("validUntil"));
				double rating = jsonObject.getDouble("currentRating");
				long ratingCount = jsonObject.getLong("nrRatings");
				double distance = jsonObject.getDouble("distance");
				// The server sends needLogin as an int, and parseBoolean maps it to a flag; a
				// missing key throws JSONException.
				boolean needLogin = FentalioObject.parseBoolean(jsonObject.getInt("needLogin"));
				// The "activetime" field is the active time in minutes, passed on to
				// RedeemableVoucher.
				int activeTime = jsonObject.getInt("activetime");
				ArrayList<Location> locations = FentalioObject.parseLocationList(jsonObject, 
						"locations", "Location");
				// "leftTime" is optional; when absent the active time left stays 0.
				int activeLeft = 0;
				if (jsonObject.has("leftTime")) {
					activeLeft = jsonObject.getInt("leftTime");
				}
				
				// optJSONArray yields null when "redeeminghours" is absent, so WeeklyHours.parse
				// receives null in that case.
				WeeklyHours weeklyHours = WeeklyHours.parse(jsonObject.optJSONArray(
						"redeeminghours"), "redeeminghour");
				// A missing "validNumber" defaults to 0 before RedeemType.forValue maps it; an
				// unknown value may raise IllegalArgumentException, caught below.
				RedeemType redeemType = RedeemType.forValue(jsonObject.optInt("validNumber", 0));
				// A missing "needRedeemPin" counts as 0, which parseBoolean turns into false.
				boolean needRedeemCode = FentalioObject.parseBoolean(jsonObject.optInt("needRedeemPin", 0));
				
				// Price, value, save_percent and provider are required; any of them missing aborts
				// the whole parse with a FentalioParseException.
				double price = jsonObject.getDouble("price");
				double value = jsonObject.getDouble("value");
				int savePercent = jsonObject.getInt("save_percent");
				// ProviderType.fromString may throw IllegalArgumentException for an unknown
				// provider, which is why that exception is caught alongside JSONException.
				ProviderType providerType = ProviderType.fromString(jsonObject.getString("provider"));
				
				// Both timestamps stay null unless their keys are present.
				Date rememberedTime = null;
				Date purchasedTime = null;				
				if (jsonObject.has("rememberedTime")) {
					rememberedTime = FentalioObject.parseDate(jsonObject.getString("rememberedTime"));
				}				
				if (jsonObject.has("purchasedTime")) {
					purchasedTime = FentalioObject.parseDate(jsonObject.getString("purchasedTime"));
				}
				
				voucher = new BobVoucher(id, title, companyId, companyName, infoText, description, 
						legalText, validFrom, validTo, rating, ratingCount, needLogin, activeTime,
						distance, locations, weeklyHours, redeemType, needRedeemCode);
				// These fields are set after construction because the constructors take no
				// parameters for them.
				voucher.setActivetimeLeft(activeLeft);
				voucher.price = price;
				voucher.value = value;
				voucher.savePercent = savePercent;
				voucher.provider = providerType;
				voucher.rememberedTime = rememberedTime;
				voucher.purchasedTime = purchasedTime;
			} catch (IllegalArgumentException e) {
				String errorMsg = "Got IllegalArgumentException on parsing BobVoucher from " + 
						jsonObject;
				Log.d(LOG_TAG, errorMsg);
				throw new FentalioParseException(errorMsg, e);
			} catch (JSONException e) {
				String errorMsg = "Got JSONException on parsing BobVoucher from " + jsonObject;
				Log.d(LOG_TAG, errorMsg);
				throw new FentalioParseException(errorMsg, e);
			}
		}
		return voucher;
	}
	
	/**
	 * Constructs a new Fentalio BobVoucher object with the given JSON Object.
	 * 
	 * @param jsonObject The JSON Object to parse from.
	 * @return A new BobVoucher object.
	 * @throws FentalioException if parsing fails in some way.
	 */
	public static FentalioObject parse(JSONObject jsonObject) throws FentalioException {
		// Generic entry point returning the FentalioObject supertype; the result is the same as
		// parseBobVoucher.
		return parseBobVoucher(jsonObject);
	}
	
	/**
	 * Gets the distance between the user and the {@link BobVoucher}.
	 * 
	 * @return The distance.
	 */
	public double getDistance() {
		return distance;
	}

	/**
	 * Gets an ArrayList of possible redeem {@link Location}s.
	 * 
	 * @return An ArrayList of {@link Location}s.
	 */
	public ArrayList<Location> getLocations() {
		return locations;
	}
	
}
