/*
 * Builds a ThirdPartyDeal from a server JSON object and keeps its distance, location list and
 * transaction URL. parseVoucher reads all keys into locals and constructs the deal through the
 * full constructor, with the type id fixed to FentalioType.ThirdPartyDeal. It then assigns the
 * inherited price, value, saving, provider and timestamps, plus the transaction URL. No
 * constructor takes the URL, so a deal built without the parser keeps it null. The short
 * constructor delegates with null redeeming hours, and parse returns parseVoucher's result typed
 * as FentalioObject.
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
 * Voucher of type FentalioType.ThirdPartyDeal. It adds distance, locations and a transaction URL,
 * which only the parser sets.
 */
public class ThirdPartyDeal extends Voucher {
    private static final String LOG_TAG = ThirdPartyDeal.class.getName();

    protected double distance = 0.;
    protected ArrayList<Location> locations = null;
    protected String transactionUrl = null;

    public ThirdPartyDeal(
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
            RedeemType validNumber,
            boolean needRedeemPin
    )
    {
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
                distance,
                locations,
                null,
                validNumber,
                needRedeemPin);
    }

    /**
     * Passes the shared fields to Voucher behind the type id; redeemingWeeklyHours may be null,
     * which is what the short constructor supplies.
     */
    public ThirdPartyDeal(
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
            boolean needRedeemPin
    ) {
        super(FentalioType.ThirdPartyDeal.getId(), id, title, companyId, companyName, infoText, description, legalText, validFrom, validUntil, currentRating, nrRatings, needLogin, redeemingWeeklyHours, validNumber, needRedeemPin);
        this.distance = distance;
        this.locations = locations;

    }

    public static ThirdPartyDeal parseVoucher(JSONObject json) throws FentalioException
    {
        // These locals are set inside the try and copied onto the deal after construction; for a
        // null json none of them is used and null is returned.
        ThirdPartyDeal voucher = null;
        double price = 0.;
        double value = 0.;
        int savingsPercentage = 0;
        ProviderType providerType = null;
        Date rememberedTime = null;
        Date purchasedTime = null;
        String transactionUrl = null;
        RedeemType validNumber = RedeemType.Unlimited;
        if (json != null) {
            try {
                // Every get* lookup is required: a missing or uncoercible key throws
                // JSONException, which the second catch rethrows as FentalioParseException, so no
                // half-built deal is returned.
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
                int activetimeLeft = 0;
                // "leftTime" may be absent, but a present non-numeric value still throws
                // JSONException and ends the parse.
                if (json.has("leftTime"))
                    activetimeLeft = json.getInt("leftTime");
                // Redeeming hours, "validNumber" and "needRedeemPin" are optional: optJSONArray
                // gives null and optInt gives 0 for a missing or mistyped key.
                WeeklyHours redeemingWeeklyHours = WeeklyHours.parse(json.optJSONArray("redeeminghours"), "redeeminghour");
                validNumber = RedeemType.forValue(json.optInt("validNumber", 0));
                boolean needRedeemPin = parseBoolean(json.optInt("needRedeemPin", 0));

                price = json.getDouble("price");
                value = json.getDouble("value");
                savingsPercentage = json.getInt("save_percent");
                providerType = ProviderType.fromString(json.getString("provider"));
                // Both timestamps stay null when their key is missing; a present key goes through
                // parseDate.
                if (json.has("rememberedTime"))
                    rememberedTime = parseDate(json.getString("rememberedTime"));
                if (json.has("purchasedTime"))
                    purchasedTime = parseDate(json.getString("purchasedTime"));
                // Required: getString throws JSONException if the key is missing, and that
                // surfaces as FentalioParseException.
                transactionUrl = json.getString("transaction_url");

                // The URL, price, value, saving, provider and timestamps have no constructor
                // parameters, so they are written to the fields after construction.
                voucher = new ThirdPartyDeal(id, title, companyId, companyName, infoText, description, legalText, validFrom, validUntil, currentRating, nrRatings, needLogin, distance,
                        locations, redeemingWeeklyHours, validNumber, needRedeemPin);

                voucher.price = price;
                voucher.value = value;
                voucher.savePercent = savingsPercentage;
                voucher.provider = providerType;
                voucher.rememberedTime = rememberedTime;
                voucher.purchasedTime = purchasedTime;
                voucher.transactionUrl = transactionUrl;

            }
            catch(IllegalArgumentException iae) {
                // This branch prints the stack trace to standard error and also logs at debug
                // level, while the JSON branch only logs; both put the whole JSON object in the
                // message.
                iae.printStackTrace();
                String messageString = "Got IllegalArgumentException on parsing ThirdPartyDeal from " + json;
                Log.d(LOG_TAG,messageString);
                throw new FentalioParseException(messageString, iae);
            }
            catch(JSONException je) {
                String messageString = "Got JSONException on parsing ThirdPartyDeal from " + json;
                Log.d(LOG_TAG,messageString);
                throw new FentalioParseException(messageString, je);
            }
        }
        // Null only when json was null; otherwise a complete deal or an exception.
        return voucher;
    }

    public static FentalioObject parse(JSONObject json) throws FentalioException
    {
        return parseVoucher(json);
    }


    public double getDistance() {
        return distance;
    }

    public ArrayList<Location> getLocations() {
        return locations;
    }

    /**
     * Null for deals made with either constructor directly; only parseVoucher sets it.
     */
    public String getTransactionUrl() {
        return transactionUrl;
    }
}
