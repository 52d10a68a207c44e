package com.fentalio.api;

import android.graphics.Bitmap;
import android.util.Log;

import com.fentalio.FentalioException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of all parsed API objects. Two objects are equal when their ids match, whatever their
 * concrete type.
 */
public abstract class FentalioObject {
    private static final String DATE_FORMAT = "dd.MM.yyyy";
    private static final String LOG_TAG = FentalioObject.class.getName();

    private FentalioObjectUpdateListener updateListener = null;
    private boolean updatesEnabled = true;

    protected long id = 0;
    protected FentalioType type = null;
    protected Bitmap teaser = null;

    /**
     * @param type_id
     *            id of the {@link FentalioType}, see {@link #getType()}
     * @param id
     *            {@link #getId()}
     */
    protected FentalioObject(int type_id, long id) {
        // Maps the numeric id to its enum constant. An id with no matching constant leaves type
        // null and is rejected below, so adding a FentalioType constant means adding a branch here as
        // well.
        FentalioType type = null;

        if (type_id == FentalioType.RegularVoucher.getId()) {
            type = FentalioType.RegularVoucher;
        }
        if (type_id == FentalioType.GroupMessage.getId()) {
            type = FentalioType.GroupMessage;
        }
        if (type_id == FentalioType.OnlineVoucher.getId()) {
            type = FentalioType.OnlineVoucher;
        }

        if (type_id == FentalioType.BobVoucher.getId()) {
            type = FentalioType.BobVoucher;
        }
        if (type_id == FentalioType.SaleVoucher.getId()) {
            type = FentalioType.SaleVoucher;
        }
        if (type_id == FentalioType.Groupon.getId()) {
            type = FentalioType.Groupon;
        }

        if (type_id == FentalioType.ThirdPartyDeal.getId()) {
            type = FentalioType.ThirdPartyDeal;
        }
        if (type_id == FentalioType.UrlDeal.getId()) {
            type = FentalioType.UrlDeal;
        }
        if (type == null) {
            throw new IllegalArgumentException("Unknown FentalioTypeId: " + type_id);
        }
        this.type = type;

        this.id = id;
    }

    /**
     * @param type
     *            {@link #getType()}
     * @param id
     *            {@link #getId()}
     */
    protected FentalioObject(FentalioType type, long id) {
        this.type = type;
        this.id = id;
    }

    /**
     * Parse {@link JSONObject} to {@link FentalioObject}
     * 
     * @param jsonFentalioObject
     * @return {@link FentalioObject}, null if jsonFentalioObject is null
     * @throws FentalioException
     */
    public static FentalioObject parse(JSONObject jsonFentalioObject) throws FentalioException {
        // A null argument skips all parsing and returns null. Any non-null input yields an object
        // or throws; it never returns null.
        FentalioObject o = null;

        if (jsonFentalioObject != null) {
            int type = 0;
            try {
                // getInt fails when "type" is missing or not numeric, and that failure is rethrown
                // as FentalioParseException.
                type = jsonFentalioObject.getInt("type");
            }
            catch (JSONException e) {
                String msg = "Got JSONException on parsing type from " + jsonFentalioObject;
                Log.d(LOG_TAG, msg);
                throw new FentalioParseException(msg, e);
            }

            try {

                // Each type reads its payload from its own key, e.g. type 4 reads "BOBVoucher" and
                // type 5 reads "Sale". A missing key throws JSONException, which is wrapped below.
                if (type == FentalioType.RegularVoucher.getId()) {
                    o = RegularVoucher.parse(jsonFentalioObject.getJSONObject("Voucher"));
                }
                if (type == FentalioType.GroupMessage.getId()) {
                    o = GroupMessage.parse(jsonFentalioObject.getJSONObject("GroupMessage"));
                }
                if (type == FentalioType.OnlineVoucher.getId()) {
                    o = OnlineVoucher.parse(jsonFentalioObject.getJSONObject("OnlineVoucher"));
                }
                if (type == FentalioType.BobVoucher.getId()) {
                    o = BobVoucher.parse(jsonFentalioObject.getJSONObject("BOBVoucher"));
                }
                if (type == FentalioType.SaleVoucher.getId()) {
                    o = SaleVoucher.parse(jsonFentalioObject.getJSONObject("Sale"));
                }
                if (type == FentalioType.Groupon.getId()) {
                    o = Groupon.parse(jsonFentalioObject.getJSONObject("Groupon"));
                }
                if (type == FentalioType.ThirdPartyDeal.getId()) {
                    o = ThirdPartyDeal.parse(jsonFentalioObject.getJSONObject("ThirdPartyDeal"));
                }
                if (type == FentalioType.UrlDeal.getId()) {
                    o = UrlDeal.parse(jsonFentalioObject.getJSONObject("UrlDeal"));
                }
            }
            catch (JSONException e) {
                String msg = "Got JSONException on parsing FentalioObject from " + jsonFentalioObject;
                Log.e(LOG_TAG, msg, e);
                throw new FentalioParseException(msg, e);
            }
            // A type value with no matching branch leaves o null. It is reported as unknown rather
            // than returned.
            if (o == null) {
                String msg = "type " + type + " seems to be unknown";
                Log.e(LOG_TAG, msg);
                throw new FentalioParseException(msg);
            }

        }
        return o;
    }

    /**
     * Convert int to boolean.<br>
     * 0 is false, everything else is true
     * 
     * @param value
     * @return boolean
     */
    protected static boolean parseBoolean(int value) {
        // Any non-zero value counts as true, e.g. 1, -1 and 2 all give true.
        return value == 0 ? false : true;
    }

    /**
     * Parse {@link String} to {@link Date}
     * 
     * @param date
     * @return {@link Date}
     * @throws FentalioException
     */
    protected static Date parseDate(String date) throws FentalioException {
        // A new SimpleDateFormat is built on each call because instances are not thread-safe.
        // Input looks like "24.12.2012" (dd.MM.yyyy). The default lenient mode accepts
        // out-of-range fields such as "32.01.2012".
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        try {
            return sdf.parse(date);
        }
        catch (ParseException e) {
            String msg = "Got ParseException on parsing date from " + date;
            Log.d(LOG_TAG, msg);
            throw new FentalioParseException(msg, e);
        }
    }

    /**
     * Parse {@link JSONArray} to {@link ArrayList} containing
     * {@link Location}s
     * 
     * @param json
     * @param arrayName
     * @param valueName
     * @return {@link ArrayList} containing {@link Location}s
     * @throws FentalioException
     */
    protected static ArrayList<Location> parseLocationList(JSONObject json, String arrayName, String valueName) throws FentalioException {
        // Returns null, not an empty list, when arrayName is absent. Entries without valueName are
        // skipped, so the list can be shorter than the array.
        ArrayList<Location> results = null;

        if (json.has(arrayName)) {
            try {
                JSONArray jsonArray = json.getJSONArray(arrayName);
                int arrayLength = jsonArray.length();
                results = new ArrayList<Location>(arrayLength);

                for (int i = 0; i < arrayLength; ++i) {
                    JSONObject jsonFentalioSubset = jsonArray.getJSONObject(i);
                    if (jsonFentalioSubset.has(valueName)) {
                        results.add(Location.parse(jsonFentalioSubset.getJSONObject(valueName)));
                    }
                }
            }
            catch (JSONException e) {
                String msg = "Got JSONException on parsing Location list from " + json;
                Log.d(LOG_TAG, msg);
                throw new FentalioParseException(msg, e);
            }
        }
        return results;
    }

    /**
     * Enables or disables updates.
     * 
     * @param enable
     */
    public void enableUpdates(boolean enable) {
        this.updatesEnabled = enable;
    }

    /**
     * Compares ids only, and hashCode is not overridden, so these objects do not behave
     * consistently as keys in hash-based collections.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof FentalioObject) {
            return ((FentalioObject) o).id == this.id;
        }
        else {
            return super.equals(o);
        }
    }

    /**
     * Returns id of {@link FentalioObject}
     * 
     * @return long
     */
    public long getId() {
        return this.id;
    }

    /**
     * @return the {@link Bitmap} that is used as teaser
     */
    public Bitmap getTeaser() {
        // Lazy load. loadTeaser is expected to call setTeaser later, so this can still return null
        // on first call.
        if (teaser == null) {
            loadTeaser();
        }
        return teaser;
    }

    /**
     * Returns type of {@link FentalioObject}
     * 
     * @return {@link FentalioType}
     */
    public FentalioType getType() {
        return this.type;
    }

    /**
     * Returns id of type of {@link FentalioObject}
     * 
     * @return int
     */
    public int getTypeId() {
        return this.type.getId();
    }

    public FentalioObjectUpdateListener getUpdateListener() {
        return this.updateListener;
    }

    /**
     * @return true if teaser is already loaded, false else
     */
    public boolean isTeaserLoaded() {
        if (teaser != null)
            return true;
        else
            return false;
    }

    protected abstract void loadTeaser();

    /**
     * Is called on updates
     * 
     * Fires the {@link FentalioObjectUpdateListener}'s onUpdate method if been
     * set.
     */
    protected void onUpdate() {
        // Listener exceptions are logged and swallowed, so one failing listener cannot break the
        // setter that fired it.
        if (this.updatesEnabled && this.updateListener != null) {
            try {
                this.updateListener.onUpdate(this);
            }
            catch (Exception e) {
                Log.d(LOG_TAG, e.toString());
            }
        }
    }

    /**
     * Clears only if the same instance is passed, so a stale caller cannot remove a newer
     * listener.
     */
    public void removeUpdateListener(FentalioObjectUpdateListener listener) {
        if (listener == this.updateListener) {
            this.updateListener = null;
        }
    }

    /**
     * Resets teaser
     */
    public void resetTeaser() {
        // Goes through setTeaser so that listeners are notified of the reset.
        setTeaser(null);
    }

    /**
     * @param teaser
     *            {@link #getTeaser()}
     */
    public void setTeaser(Bitmap teaser) {
        this.teaser = teaser;
        onUpdate();
    }

    /**
     * Only one listener is held; setting a new one replaces the previous one.
     */
    public void setUpdateListener(FentalioObjectUpdateListener listener) {
        this.updateListener = listener;
    }

    /**
     * This interface defines the method to handle updates of
     * {@link FentalioObject}-Objects
     */
    public interface FentalioObjectUpdateListener {
        public void onUpdate(FentalioObject source);
    }
}
