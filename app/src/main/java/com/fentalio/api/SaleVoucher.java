/*
 * Builds a SaleVoucher from a server JSON object and keeps its distance and location list. It
 * extends Voucher directly, so unlike the redeemable variants it has no active time, and the
 * parser reads no "leftTime". parseVoucher collects every key into locals and constructs the
 * voucher with the type id fixed to FentalioType.SaleVoucher. It then assigns the inherited price,
 * value, saving, provider and timestamps, and parse returns the same result typed as
 * FentalioObject.
 */
package com.fentalio.api;

import android.util.Log;

import com.fentalio.FentalioException;
import com.fentalio.api.type.ProviderType;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Voucher of type FentalioType.SaleVoucher with a distance and locations. Unlike RegularVoucher, it
 * has no active time and ignores "leftTime".
 */
public class SaleVoucher extends Voucher {
    private static final String LOG_TAG = SaleVoucher.class.getName();

    protected double distance = 0.;
    protected ArrayList<Location> locations = null;

    /**
     * The only constructor, so redeemingWeeklyHours has no defaulting overload here; it is handed
     * to Voucher with the other shared fields behind the type id.
     */
    public SaleVoucher(
            long id,
            String title,
            long companyId,
            String companyName,
            String infoText,
            String description,
            String legalText,
            Date validFrom,
            Date validUntil,
            double currentRating,
            long nrRatings,
            boolean needLogin,
            double distance,
            ArrayList<Location> locations,
            WeeklyHours redeemingWeeklyHours,
            RedeemType validNumber,
            boolean needRedeemPin)
    {
        super(FentalioType.SaleVoucher.getId(), id, title, companyId, companyName, infoText, description, legalText, validFrom, validUntil, currentRating, nrRatings, needLogin, redeemingWeeklyHours, validNumber, needRedeemPin);
        this.distance = distance;
        this.locations = locations;

    }

    /**
     * Parses one JSON object into a SaleVoucher; a null input returns null. Any missing required
     * key or an invalid provider raises FentalioParseException.
     */
    public static SaleVoucher parseVoucher(JSONObject json) throws FentalioException
    {
        SaleVoucher voucher = null;
        double price = 0.;
        double value = 0.;
        int savingsPercentage = 0;
        ProviderType providerType = null;
        Date rememberedTime = null;
        Date purchasedTime = null;
        RedeemType validNumber = RedeemType.Unlimited;
        if (json != null) {
            try {
                // All get* lookups in this block are required: a missing or uncoercible key throws
                // JSONException, which becomes FentalioParseException, so no partial voucher is
                // returned.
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
                ArrayList<Location> locations = parseLocationList(json, "locations", "Location");
                // Redeeming hours, "validNumber" and "needRedeemPin" are optional: optJSONArray
                // yields null and optInt yields 0 when the key is missing or of the wrong type.
                WeeklyHours redeemingWeeklyHours = WeeklyHours.parse(json.optJSONArray("redeeminghours"), "redeeminghour");
                validNumber = RedeemType.forValue(json.optInt("validNumber", 0));
                boolean needRedeemPin = parseBoolean(json.optInt("needRedeemPin", 0));
                price = json.getDouble("price");
                value = json.getDouble("value");
                savingsPercentage = json.getInt("save_percent");
                // An IllegalArgumentException from fromString is caught by the first catch and
                // rethrown as FentalioParseException.
                providerType = ProviderType.fromString(json.getString("provider"));
                if (json.has("rememberedTime"))
                    rememberedTime = parseDate(json.getString("rememberedTime"));
                if (json.has("purchasedTime"))
                    purchasedTime = parseDate(json.getString("purchasedTime"));

                voucher = new SaleVoucher(id, title, companyId, companyName, infoText, description, legalText, validFrom, validUntil, currentRating, nrRatings, needLogin, distance, locations, redeemingWeeklyHours, validNumber, needRedeemPin);
                // The constructor has no parameters for price, value, saving, provider or
                // timestamps, so they are assigned to the inherited fields after construction.
                voucher.price = price;
                voucher.value = value;
                voucher.savePercent = savingsPercentage;
                voucher.provider = providerType;
                voucher.rememberedTime = rememberedTime;
                voucher.purchasedTime = purchasedTime;
            }
            catch(IllegalArgumentException iae) {
                // Both catches log at debug level and put the whole JSON object into the message
                // before rethrowing with the original exception as cause.
                String messageString = "Got IllegalArgumentException on parsing SaleVoucher from " + json;
                Log.d(LOG_TAG,messageString);
                throw new FentalioParseException(messageString, iae);
            }
            catch(JSONException je) {
                String messageString = "Got JSONException on parsing SaleVoucher from " + json;
                Log.d(LOG_TAG,messageString);
                throw new FentalioParseException(messageString, je);
            }
        }
        // Null only for a null json argument.
        return voucher;
    }

    public static FentalioObject parse(JSONObject json) throws FentalioException
    {
        return parseVoucher(json);
    }


    /**
     * The image id is the voucher's own id.
     */
    @Override
    public long getImageId() {
        return this.id;
    }

    public double getDistance() {
        return distance;
    }

    /**
     * Returns the stored list reference, not a copy.
     */
    public ArrayList<Location> getLocations() {
        return locations;
    }

}
