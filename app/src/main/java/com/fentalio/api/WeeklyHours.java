package com.fentalio.api;

import android.text.format.Time;
import android.util.Log;

import com.fentalio.FentalioException;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the opening hours of a week, grouped by weekday
 */
public class WeeklyHours {

    private static final String LOG_TAG = WeeklyHours.class.getName();

    /**
     * The key is the Time.weekDay index; each day can hold several periods, kept in the order they
     * were parsed.
     */
    private HashMap<Integer, ArrayList<TimePeriod>> weeklyHours = null;

    private WeeklyHours() {
        weeklyHours = new HashMap<Integer, ArrayList<TimePeriod>>();
    }

    /**
     * Add the new {@link WeeklyHours} {@link TimePeriod} for
     * {@link Time#weekDay}
     * 
     * @param weekDay
     * @param toAdd
     */
    private void add(int weekDay, TimePeriod toAdd) {
        if (weeklyHours.containsKey(weekDay)) {
            weeklyHours.get(weekDay).add(toAdd);
        }
        else {
            ArrayList<TimePeriod> a = new ArrayList<TimePeriod>();
            a.add(toAdd);
            weeklyHours.put(weekDay, a);
        }
    }

    /**
     * Parse {@link JSONArray} to {@link WeeklyHours}
     * 
     * @param weeklyOpeningHours
     * @param root
     * @return {@link WeeklyHours} from {@link JSONArray}
     * @throws FentalioException
     */
    public static WeeklyHours parse(JSONArray weeklyOpeningHours, String root) throws FentalioException {
        // A null array gives null. An empty array gives an empty instance, for which
        // hasWeeklyHours() is false.
        WeeklyHours parsed = null;

        if (weeklyOpeningHours != null) {
            parsed = new WeeklyHours();
            final int l = weeklyOpeningHours.length();
            for (int i = 0; i < l; ++i) {
                try {
                    final JSONObject hour = weeklyOpeningHours.getJSONObject(i);
                    // Each array element wraps its data under the root key, e.g.
                    // [{root:{day_of_week, opening, closing}}].
                    parsed = parse(hour.getJSONObject(root), parsed);
                }
                catch (JSONException e) {
                    String msg = "Got JSONException on parsing WeeklyHours from " + weeklyOpeningHours;
                    Log.d(LOG_TAG, msg);
                    throw new FentalioParseException(msg, e);
                }
            }
        }
        return parsed;
    }

    /**
     * Parse {@link JSONObject} to {@link WeeklyHours} appending to relevant day
     * 
     * @param object
     * @param aggregator
     * @return {@link WeeklyHours}
     * @throws FentalioException
     */
    private static WeeklyHours parse(JSONObject object, WeeklyHours aggregator) throws FentalioException {
        if (object != null) {
            int weekDay;
            TimePeriod toAdd;
            try {
                weekDay = object.getInt("day_of_week");
                toAdd = new TimePeriod(object.getString("opening"), object.getString("closing"));
            }
            catch (JSONException e) {
                String msg = "Got JSONException on parsing OpeningHour from " + object;
                Log.d(LOG_TAG, msg);
                throw new FentalioParseException(msg, e);
            }
            catch (IllegalArgumentException e) {
                String msg = "Got IllegalArgumentException on parsing OpeningHour from " + object;
                Log.d(LOG_TAG, msg);
                throw new FentalioParseException(msg, e);
            }
            aggregator.add(weekDay, toAdd);
        }
        return aggregator;

    }

    /**
     * Parse {@link JSONObject} to {@link WeeklyHours}
     * 
     * @param jsonObject
     * @param weeklyHoursRoot
     * @param openingHourRoot
     * @return {@link WeeklyHours}
     * @throws FentalioException
     */
    public static WeeklyHours parse(JSONObject jsonObject, String weeklyHoursRoot, String openingHourRoot) throws FentalioException {
        WeeklyHours parsed = null;

        // Returns null when the key is missing, rather than an empty instance.
        if (jsonObject != null && jsonObject.has(weeklyHoursRoot)) {
            try {
                parsed = WeeklyHours.parse(jsonObject.getJSONArray(weeklyHoursRoot), openingHourRoot);
            }
            catch (JSONException e) {
                String msg = "Got JSONException on parsing OpeningHours from " + jsonObject;
                Log.d(LOG_TAG, msg);
                throw new FentalioParseException(msg, e);
            }
        }
        return parsed;
    }

    /**
     * @return {@link String} list of weekly hours with day names in locale
     */
    public ArrayList<String> getLocaleStrings() {
        ArrayList<String> weeklyHoursLocale = null;
        if (hasWeeklyHours()) {
            weeklyHoursLocale = new ArrayList<String>();
            // Days 0 to 6 follow Time.weekDay, where 0 is Sunday. A stored day outside this range
            // is never listed here.
            for (int day = 0; day < 7; ++day) {
                if (hasWeeklyHours(day)) {
                    weeklyHoursLocale.addAll(getLocaleStrings(day));
                }
            }
        }

        return weeklyHoursLocale;
    }

    /**
     * @param day
     * @return {@link String} list of given weekday with day name in
     *         locale
     */
    public ArrayList<String> getLocaleStrings(int day) {
        ArrayList<String> weeklyHoursLocaleList = null;
        if (hasWeeklyHours(day)) {
            weeklyHoursLocaleList = new ArrayList<String>();
            Time t = new Time();
            // Only weekDay is set, and format("%a") prints the locale's short day name from it.
            t.weekDay = day;
            @SuppressWarnings("deprecation")
            String weekDay = t.format("%a");
            for (TimePeriod tp : weeklyHours.get(day)) {
                weeklyHoursLocaleList.add(weekDay + ", " + tp.toLocaleString());
            }
        }

        return weeklyHoursLocaleList;
    }

    /**
     * @param day
     * @return {@link ArrayList} of existing {@link TimePeriod}s for given
     *         weekday.<br />
     *         <code>null</code> if nonexistent!
     */
    public ArrayList<TimePeriod> getWeeklyHours(int day) {
        // Returns the live list, not a copy, so changes to it alter this object.
        return weeklyHours.get(day);
    }

    /**
     * @return true if {@link #weeklyHours} is not empty
     */
    public boolean hasWeeklyHours() {
        return weeklyHours != null && !weeklyHours.isEmpty();
    }

    /**
     * @param day
     * @return true if any {@link TimePeriod} exists for given weekday
     */
    public boolean hasWeeklyHours(int day) {
        return (hasWeeklyHours() && weeklyHours.containsKey(day) && weeklyHours.get(day) != null && weeklyHours.get(day).size() > 0);
    }
}
