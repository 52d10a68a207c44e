/*
 * Models a voucher deal that adds provider, transaction URL, locations and distance to the Voucher
 * base, and builds it from a server JSON object. parseUrlDeal reads required keys with getX and
 * optional ones with has or optX. It passes the shared voucher fields to the constructor, then
 * sets price, value, savePercent, provider, the remembered and purchased times and transactionUrl
 * directly on the new object. The large provider logo is loaded lazily: getProviderLogoBig asks
 * ImageController only while the field is null. setProviderLogoBig stores a bitmap and calls
 * onUpdate.
 */
package com.fentalio.api;

import android.graphics.Bitmap;
import android.util.Log;

import com.fentalio.FentalioException;
import com.fentalio.api.controller.ImageController;
import com.fentalio.api.type.ProviderType;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class UrlDeal extends Voucher {
    private static final String LOG_TAG = UrlDeal.class.getName();

    /**
     * -1 means no provider id; parseUrlDeal keeps it when "provider_id" is absent or a JSON null.
     */
    protected int providerId = -1;
    
    protected String transactionUrl = null;
    
    /**
     * Stays null when the server object carried no "locations" key.
     */
    protected ArrayList<Location> locations = null;
    
    protected double distance = 0.0;
    
    /**
     * The constructor always overwrites this default with its provider argument, so a constructed
     * deal holds whatever string was passed, null included.
     */
    protected String providerName = "T-Mobile";

    /**
     * Null means not loaded; getProviderLogoBig, isProviderLogoBigLoaded and resetProviderLogoBig
     * all key off that.
     */
    protected Bitmap providerLogoBig = null;

    /**
     * Hands this deal to the ImageController singleton; nothing here assigns the field, and the
     * caller reads it again right after this returns.
     */
    private void loadProviderLogoBig() {
    	ImageController.getInstance().getProviderLogoBig(this);
    }

    /**
     * Receives only the fields the voucher base and this class keep; parseUrlDeal sets price,
     * value, savePercent, provider, times and URL afterwards. The base receives
     * FentalioType.UrlDeal's id as its type id.
     */
    public UrlDeal(long id, // voucher id
            String title, // voucher title
            long companyId, // voucher company id
            String company, // voucher company name
            String infotext, // voucher info text
            String description, // voucher description
            String legaltext, // voucher legaltext
            Date validFrom, // voucher notBefore
            Date validUntil, // voucher notAfter
            double rating, // voucher rating
            long ratingCount, // voucher rating count
            boolean loginRequired, // voucher loginRequired
            double distance, // the distance
            ArrayList<Location> locations, WeeklyHours hours,
            RedeemType validType, // voucher validType
            boolean pinRequired, String provider, // provider string
            int providerId // provider id
    ) {
        super(FentalioType.UrlDeal.getId(), id, title, companyId, company,
                infotext, description, legaltext, validFrom, validUntil, rating,
                ratingCount, loginRequired, hours, validType, pinRequired);
        this.distance = distance;
        this.locations = locations;
        this.providerId = providerId;
        this.providerName = provider;
    }

    /**
     * Builds a UrlDeal from a server object. A null obj returns null rather than throwing. A
     * missing required key, or a value that cannot be converted, ends as FentalioParseException.
     */
    public static UrlDeal parseUrlDeal(JSONObject obj) 
    		throws FentalioException {
    	
        // Stays null only when obj is null, which is how null input yields a null result.
        UrlDeal ret = null;
        
        Date rememberedTime = null;
        Date purchasedTime = null;
        String transactionUrl = null;
        
        // Defaults for the values copied onto the deal after construction.
        double price = 0.0F;
        double value = 0.0F;
        int savePercent = 0;
        ProviderType providerType = null;
        int providerId = -1;
        // Only a fallback; inside the try it is always replaced by forValue of "validNumber",
        // which itself defaults to 0.
        RedeemType validType = RedeemType.Unlimited;
        boolean pinRequired = false;
        
        
        if (obj != null) {
            try {
                // Each getX here throws JSONException for a missing key or unconvertible value, so
                // all of these keys are required.
                long id = obj.getLong("id");
                String title = obj.getString("title");
                long companyId = obj.getLong("company_id");
                String company = obj.getString("company");
                String infotext = obj.getString("info_text");
                String description = obj.getString("description");
                String legaltext = obj.getString("legaltext");
                Date validFrom = parseDate(obj.getString("validFrom"));
                Date validUntil = parseDate(obj.getString("validUntil"));
                double currentRating = obj.getDouble("currentRating");
                long nrRatings = obj.getLong("nrRatings");
                double distance = obj.getDouble("distance");
                // The server sends login need as an int flag, turned into a boolean by
                // parseBoolean.
                boolean loginRequired = parseBoolean(obj.getInt("needLogin"));
                ArrayList<Location> locations = null;
                // parseLocationList receives both the array key and the per-element key; without
                // the key, locations stays null.
                if ((obj.has("locations")) && (obj.get("locations") != null)) 
                    locations = parseLocationList(obj, "locations", "Location");

                // read for validation only, the value is not stored
                int leftTime = 0;
                if (obj.has("leftTime"))
                    leftTime = obj.getInt("leftTime");
                
                // optJSONArray returns null when "redeeminghours" is absent or not an array, so
                // WeeklyHours.parse can receive null.
                WeeklyHours hours = WeeklyHours.parse(obj.optJSONArray(
                		"redeeminghours"), "redeeminghour");
                
                int redeemTypeValue =  obj.optInt("validNumber",0);
                validType = RedeemType.forValue(redeemTypeValue);
                // A missing "needRedeemPin" becomes 0 before parseBoolean.
                int pinRequiredValue = obj.optInt("needRedeemPin", 0);
                pinRequired = parseBoolean(pinRequiredValue);

                // Price, value and save percent are required, unlike the fields above read with
                // opt.
                price = obj.getDouble("price");
                value = obj.getDouble("value");
                savePercent = obj.getInt("save_percent");
                
                String providerStr = obj.getString("provider");
                
                // The raw provider string goes to the constructor as the provider name, while its
                // ProviderType is assigned to ret.provider below.
                providerType = ProviderType.fromString(providerStr);
                
                // A JSON null value is JSONObject.NULL, which isNull catches, so providerId stays -1
                // then.
                if ((obj.has("provider_id")) && !obj.isNull("provider_id")) {
                	providerId = obj.getInt("provider_id");
                }
                
                // Both times are optional; an absent key leaves the deal's time null.
                if (obj.has("rememberedTime")) {
                	rememberedTime = parseDate(obj.getString("rememberedTime"));
                }
                
                if(obj.has("purchasedTime")) {
                	purchasedTime = parseDate(obj.getString("purchasedTime"));
                }
                
                // Required: a missing "transaction_url" fails the whole parse.
                transactionUrl = obj.getString("transaction_url");

                Log.d(LOG_TAG, "CREATING new UrlDeal providerStr="
                        + providerStr + " providerId=" + providerId
                        + " title=" + title);

                ret = new UrlDeal(id, title, companyId, company, infotext,
                        description, legaltext, validFrom, validUntil,
                        currentRating, nrRatings, loginRequired, distance,
                        locations, hours, validType, pinRequired,
                        providerStr, providerId);
          
                // These fields are inherited, not constructor parameters, so they must be set here
                // on the new object.
                ret.price = price;
                ret.value = value;
                ret.savePercent = savePercent;
                ret.provider = providerType;
                ret.rememberedTime = rememberedTime;
                ret.purchasedTime = purchasedTime;
                ret.transactionUrl = transactionUrl;

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                String message = "Got IllegalArgumentException on parsing UrlDeal from "
                        + obj;
                Log.e(LOG_TAG, message);
                throw new FentalioParseException(message, e);
            } catch (JSONException e) {
                String message = "Got JSONException on parsing UrlDeal from "
                        + obj;
                Log.e(LOG_TAG, message);
                throw new FentalioParseException(message, e);
            }

        }
        
        // Null only when obj was null; otherwise either a deal is returned or an exception
        // escaped.
        return ret;
    }


	/**
	 * Generic entry point typed as FentalioObject; it delegates to parseUrlDeal, so the same null and
	 * exception rules apply.
	 */
	public static FentalioObject parse(JSONObject obj) 
		throws FentalioException {
		return parseUrlDeal(obj);
	}


	public double getDistance() {
        return this.distance;
    }

    public ArrayList<Location> getLocations() {
        return this.locations;
    }

    public int getProviderId() {
        return this.providerId;
    }

    /**
     * Loads the logo through the ImageController if it is not loaded yet.
     * 
     * @return the providerLogoBig
     */
    public Bitmap getProviderLogoBig() {
        if (providerLogoBig == null)
            loadProviderLogoBig();
        // Can still be null if the controller has not set the field by the time the load call
        // returns.
        return providerLogoBig;
    }

    public String getProviderName() {
        return this.providerName;
    }

      
    public String getTransactionUrl() {
		return transactionUrl;
	}

	public boolean isProviderLogoBigLoaded() {
        if (providerLogoBig != null)
            return true;
        else
            return false;
    }


	/**
	 * Goes through the setter, so onUpdate also fires and the next getProviderLogoBig call asks
	 * the controller again.
	 */
	public void resetProviderLogoBig() {
        setProviderLogoBig(null);
    }

    /**
     * @param providerLogoBig
     *            the providerLogoBig to set
     */
    public void setProviderLogoBig(Bitmap providerLogoBig) {
        this.providerLogoBig = providerLogoBig;
        // Runs on every set, null included.
        this.onUpdate();
    }
    
    
}
