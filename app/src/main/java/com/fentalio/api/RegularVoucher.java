/*
 * Builds a RegularVoucher from a server JSON object and keeps the distance and location list it
 * adds over RedeemableVoucher. parseVoucher reads every key into locals first. It then calls the
 * full constructor, which fixes the type id to FentalioType.RegularVoucher. Only after that does
 * it set the remaining time and the inherited price, value, saving, provider and timestamps on the
 * new object. The short constructor delegates with null redeeming hours, and parse returns
 * parseVoucher's result typed as FentalioObject.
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
 * Voucher of type FentalioType.RegularVoucher that adds a distance and a list of locations to the
 * redeemable voucher data, including an active time.
 */
public class RegularVoucher extends RedeemableVoucher {
    private static final String LOG_TAG = RegularVoucher.class.getName();

    protected double distance = 0.;
    protected ArrayList<Location> locations = null;

    public RegularVoucher(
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
            int activeTime,
            double distance,
            ArrayList<Location> locations,
            RedeemType validNumber,
            boolean needRedeemPin
    )
    {
        // Delegates with a null WeeklyHours.
        this(id,
                title,
                companyId,
                companyName,
                infoText,
                description,
                legalText,
                validFrom,
                validUntil,
                currentRating,
                nrRatings,
                needLogin,
                activeTime,
                distance,
                locations,
                null,
                validNumber,
                needRedeemPin);
    }

    /**
     * Passes everything except distance and locations to RedeemableVoucher behind the type id;
     * redeemingWeeklyHours may be null, which is what the short constructor passes.
     */
    public RegularVoucher(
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
            int activeTime,
            double distance,
            ArrayList<Location> locations,
            WeeklyHours redeemingWeeklyHours,
            RedeemType validNumber,
            boolean needRedeemPin
    ) {
        super(FentalioType.RegularVoucher.getId(), id, title, companyId, companyName, infoText, description, legalText, validFrom, validUntil, currentRating, nrRatings, needLogin, activeTime, redeemingWeeklyHours, validNumber, needRedeemPin);
        this.distance = distance;
        this.locations = locations;

    }

    /**
     * Builds a voucher from one JSON object. A null object yields null rather than an exception,
     * so callers must check the result. A missing or mistyped required key raises
     * FentalioParseException instead of returning a partial voucher.
     */
    public static RegularVoucher parseVoucher(JSONObject json) throws FentalioException
    {
        // The price, value, saving, provider and timestamp locals are filled inside the try block
        // and copied onto the voucher only after it is built, because no constructor takes them.
        RegularVoucher voucher = null;
        double price = 0.;
        double value = 0.;
        int savingsPercentage = 0;
        ProviderType providerType = null;
        Date rememberedTime = null;
        Date purchasedTime = null;
        RedeemType validNumber = RedeemType.Unlimited;
        if (json != null) {
            try {
                // Each get* call throws JSONException when its key is missing or cannot be coerced
                // to the type, so all these keys are required; a missing "distance", for example,
                // aborts the whole parse.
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
                //not always available
                int activetimeLeft = 0;
                // "leftTime" is optional and leaves 0 when absent, but a present value that is not
                // numeric still raises JSONException.
                if (json.has("leftTime"))
                    activetimeLeft = json.getInt("leftTime");
                // optJSONArray gives null when "redeeminghours" is absent or not an array, so
                // WeeklyHours.parse gets either the array or null instead of this line failing.
                WeeklyHours redeemingWeeklyHours = WeeklyHours.parse(json.optJSONArray("redeeminghours"), "redeeminghour");
                // optInt falls back to 0 when "validNumber" or "needRedeemPin" is missing or not
                // numeric, so neither lookup raises JSONException.
                validNumber = RedeemType.forValue(json.optInt("validNumber", 0));
                boolean needRedeemPin = parseBoolean(json.optInt("needRedeemPin", 0));

                price = json.getDouble("price");
                value = json.getDouble("value");
                savingsPercentage = json.getInt("save_percent");
                // Whatever ProviderType.fromString throws as IllegalArgumentException is turned
                // into FentalioParseException by the first catch.
                providerType = ProviderType.fromString(json.getString("provider"));

                // Both timestamps stay null when their key is missing; a present key is passed to
                // parseDate.
                if (json.has("rememberedTime"))
                    rememberedTime = parseDate(json.getString("rememberedTime"));
                if (json.has("purchasedTime"))
                    purchasedTime = parseDate(json.getString("purchasedTime"));

                voucher = new RegularVoucher(id, title, companyId, companyName, infoText, description, legalText, validFrom, validUntil, currentRating, nrRatings, needLogin, activetime, distance,
                        locations, redeemingWeeklyHours, validNumber, needRedeemPin);
                // No constructor takes the remaining time, so it is set here; without "leftTime"
                // this stores 0.
                voucher.setActivetimeLeft(activetimeLeft);

                voucher.price = price;
                voucher.value = value;
                voucher.savePercent = savingsPercentage;
                voucher.provider = providerType;
                voucher.rememberedTime = rememberedTime;
                voucher.purchasedTime = purchasedTime;

            }
            catch(IllegalArgumentException iae) {
                String messageString = "Got IllegalArgumentException on parsing RegularVoucher from " + json;
                Log.d(LOG_TAG,messageString);
                throw new FentalioParseException(messageString, iae);
            }
            catch(JSONException je) {
                // The IllegalArgumentException branch logs at debug level without the trace, but
                // this one logs at error level with the cause. Both embed the full JSON in the
                // message and rethrow it as FentalioParseException with the original as cause.
                String messageString = "Got JSONException on parsing RegularVoucher from " + json;
                Log.e(LOG_TAG,messageString, je);
                throw new FentalioParseException(messageString, je);
            }
        }
        // Null only when json was null; every other path returns a populated voucher or throws.
        return voucher;
    }

    public static FentalioObject parse(JSONObject json) throws FentalioException
    {
        return parseVoucher(json);
    }


    public double getDistance() {
        return distance;
    }

    /**
     * Returns the stored list itself, not a copy, and null if the voucher was built with a null
     * list.
     */
    public ArrayList<Location> getLocations() {
        return locations;
    }

}
