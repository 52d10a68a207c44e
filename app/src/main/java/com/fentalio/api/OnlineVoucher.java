/*
 * Builds a voucher without location or group data from a server JSON object. parseOnlineVoucher
 * reads all keys and builds the object through the RedeemableVoucher constructor. It then applies
 * the remaining active time and assigns price, value, saving, provider and the optional remembered
 * and purchased dates to inherited fields. JSON errors and an unknown redemption count are both
 * logged and rethrown as FentalioParseException.
 */
package com.fentalio.api;

import android.util.Log;

import com.fentalio.FentalioException;
import com.fentalio.api.type.ProviderType;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineVoucher extends RedeemableVoucher {
	// # CLASS ###################################################################
	private static final String LOG_TAG = OnlineVoucher.class.getName();
	
	/**
	 * Returns the base type so it can be used wherever a generic FentalioObject parser is expected.
	 */
	public static FentalioObject parse(JSONObject json) throws FentalioException {
		return parseOnlineVoucher(json);
	}
	
	/**
	 * Returns null for a null input; missing required keys and unknown "validNumber" values become
	 * FentalioParseException.
	 */
	public static OnlineVoucher parseOnlineVoucher(JSONObject json) throws FentalioException {
		if (json != null) {
			try {
				// Every get-style read throws JSONException for a missing key, so all of these
				// keys are required; unlike the group deal, no distance, location or group keys
				// are read.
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
				boolean needLogin = parseBoolean(json.getInt("needLogin"));
				int activetime = json.getInt("activetime");
				
				int leftTime = 0;
				if (json.has("leftTime")) { // optional field!
					leftTime = json.getInt("leftTime");
				}
				
				// When "redeeminghours" is absent, WeeklyHours.parse receives null.
				WeeklyHours hours = WeeklyHours.parse(json.optJSONArray("redeeminghours"), "redeeminghour");
				
				// An absent "validNumber" means 0, which is Unlimited; values outside 0 to 2 throw
				// IllegalArgumentException.
				RedeemType redeemCount = RedeemType.forValue(json.optInt("validNumber", 0));
				
				boolean needRedeemPin = parseBoolean(json.optInt("needRedeemPin", 0));
				
				double price = json.getDouble("price");
				double value = json.getDouble("value");
				int savePercent = json.getInt("save_percent");
				ProviderType provider = ProviderType.fromString(json.getString("provider"));
				
				Date rememberedTime = null;
				// A present key is parsed, while an absent one leaves the date null.
				if (json.has("rememberedTime")) {
					rememberedTime = parseDate(json.getString("rememberedTime"));
				}
				
				Date purchasedTime = null;
				if (json.has("purchasedTime")) {
					purchasedTime = parseDate(json.getString("purchasedTime"));
				}
				
				OnlineVoucher onlineVoucher = new OnlineVoucher(id, title, companyId, companyName,
																infoText, description, legalText, validFrom,
																validUntil, currentRating, nrRatings,
																needLogin, activetime, hours, redeemCount, needRedeemPin);
				
				// Called before the price and provider fields are set. A missing "leftTime" gives
				// 0, which marks the voucher inactive and clears its image.
				onlineVoucher.setActivetimeLeft(leftTime);
				onlineVoucher.price = price;
				onlineVoucher.value = value;
				onlineVoucher.savePercent = savePercent;
				onlineVoucher.provider = provider;
				onlineVoucher.rememberedTime = rememberedTime;
				onlineVoucher.purchasedTime = purchasedTime;
				
				return onlineVoucher;
			} catch (IllegalArgumentException e) {
				String error = "Got IllegalArgumentException on parsing OnlineVoucher from " + json;
				Log.d(LOG_TAG, error);
				throw new FentalioParseException(error, e);
			} catch (JSONException e) {
				String error = "Got JSONException on parsing OnlineVoucher from " + json;
				Log.d(LOG_TAG, error);
				throw new FentalioParseException(error, e);
			}
		}
		return null;
	}
	
	
	// # INSTANCE
	
	
	public OnlineVoucher(	long id, String title, long companyId, String companyName,
							String infoText, String description, String legalText, Date validFrom,
							Date validUntil, double rating, long ratingCount, boolean needLogin,
							int activeTime, RedeemType redeemCount, boolean needRedeemPin) {
		// Delegates with null weekly hours.
		this(	id, title, companyId, companyName, infoText, description, legalText, validFrom, validUntil,
				rating, ratingCount, needLogin, activeTime, null, redeemCount, needRedeemPin);
	}
	
	public OnlineVoucher(	long id, String title, long companyId, String companyName,
							String infoText, String description, String legalText, Date validFrom,
							Date validUntil, double rating, long ratingCount,
							boolean needLogin, int activeTime, WeeklyHours hours, RedeemType redeemCount, boolean needRedeemPin) {
		
		// Passes the OnlineVoucher type id up. RedeemableVoucher keeps the active time, and the
		// remaining arguments go on to Voucher.
		super(FentalioType.OnlineVoucher.getId(), id, title, companyId, companyName, infoText, description, legalText, validFrom,
				validUntil, rating, ratingCount, needLogin, activeTime, hours, redeemCount, needRedeemPin);
	}
}
