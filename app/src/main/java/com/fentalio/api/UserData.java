/*
 * Holds a user's profile (names, address, contact, birthday, newsletter and SMS flags, age range)
 * and builds it from server JSON, with setters to edit it afterwards. parseUserData treats every
 * key as optional, turns "birthday" from yyyy-MM-dd text into a Date and "newsletter" or
 * "smsAlerts" text into booleans, then fills the full constructor. The nested MobilePrefix keeps
 * id and prefix pairs in one static list shared by the whole process. Only parsePrefixList fills
 * that list; its lookups return null or -1 until it has run.
 */
package com.fentalio.api;

import android.util.Log;

import com.fentalio.FentalioException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserData {

    private static final String LOG_TAG = UserData.class.getName();

    private String username = null;
    private String firstName = null;
    private String lastName = null;
    private String address = null;
    private String zip = null;
    private String city = null;
    private String country = null;
    private String sex = null;
    private Date birthday = null;
    private String email = null;
    /**
     * -1 means no prefix chosen.
     */
    private int mobilePrefixId = -1;
    private String mobilePhone = null;
    private boolean newsletter = false;
    private boolean smsAlert = false;
    /**
     * -1 means no age range given.
     */
    private int ageRange = -1;
	    
    /**
     * All other fields keep their null, -1 or false defaults.
     */
    public UserData(String sex, int ageRange) {
        super();
        this.sex = sex;
        this.ageRange = ageRange;
    }

    public UserData(String username, String firstName, String lastName,
            String address, String zip, String city, String country,
            String sex, Date birthday, String email, int mobilePrefixId,
            String mobilePhone, boolean newsletter, boolean smsAlert, int ageRange) {
        super();
        this.username = username;
        this.firstName = firstName;
        this.lastName = lastName;
        this.address = address;
        this.zip = zip;
        this.city = city;
        this.country = country;
        this.sex = sex;
        this.birthday = birthday;
        this.email = email;
        this.mobilePrefixId = mobilePrefixId;
        this.mobilePhone = mobilePhone;
        this.newsletter = newsletter;
        this.smsAlert = smsAlert;
        this.ageRange = ageRange;
    }

    /**
     * Every key is optional. An absent key and a JSON null both leave the default, -1, null or
     * false. A null obj returns null. A present key whose type does not match still throws
     * FentalioParseException.
     */
    public static UserData parseUserData(JSONObject obj) 
    		throws FentalioException {
    	// These defaults are exactly what an absent or JSON-null key leaves in the result.
    	String username = null; 
        String firstName = null;
        String lastName = null;
        String address = null;
        String zip = null;
        String city = null;
        String country = null;
        String sex = null;
        Date birthday = null;
        String email = null;
        int mobilePrefixId = -1;
        String mobilePhone = null;
        boolean newsletter = false;
        boolean smsAlert = false;
        int ageRange = -1;
    	
    	
    	UserData ret = null;
        if (obj != null) {
            try {
            	
            	// has plus isNull means both a missing key and a JSON null skip getString, so the
            	// default stays.
            	if (obj.has("username")) {
            		if (!obj.isNull("username"))
            			username = obj.getString("username");
            	}
            	
                if (obj.has("firstName")) {
                    if (!obj.isNull("firstName"))
                        firstName = obj.getString("firstName");
                }
                
                if (obj.has("lastName")) {
                    if (!obj.isNull("lastName"))
                        lastName = obj.getString("lastName");
                }
                
                if (obj.has("address")) {
                    if (!obj.isNull("address"))
                        address = obj.getString("address");
                }
                
                if (obj.has("city")) {
                    if (!obj.isNull("city"))
                        city = obj.getString("city");
                }
                
                if (obj.has("zip")) {
                    if (!obj.isNull("zip"))
                        zip = obj.getString("zip");
                }
                
                if (obj.has("country")) {
                    if (!obj.isNull("country"))
                        country = obj.getString("country");
                }
                
                if (obj.has("email")) {
                    if (!obj.isNull("email"))
                        email = obj.getString("email");
                }
                
                // A present value that getInt cannot convert throws JSONException, which the outer
                // catch turns into FentalioParseException.
                if (obj.has("mobileprefix_id")) {
                    if (!obj.isNull("mobileprefix_id"))
                        mobilePrefixId = obj.getInt("mobileprefix_id");
                }
                
                if (obj.has("mobilePhone")) {
                    if (!obj.isNull("mobilePhone"))
                        mobilePhone = obj.getString("mobilePhone");
                }
                
                if (obj.has("sex")) {
                    if (!obj.isNull("sex"))
                        sex = obj.getString("sex");
                }
                
                // This inner try catches only date parse errors; a JSONException here still
                // reaches the outer catch. An empty string leaves birthday null. The format parses
                // leniently from the start of the text, so "1985-13-01" yields 1 January 1986.
                try {
					if (obj.has("birthday")) {
					    if (!obj.isNull("birthday")) {
					    	String birthdayStr = obj.getString("birthday");
					        if ((birthdayStr != null) && (birthdayStr.length() >0 )) {
					            SimpleDateFormat formater = new SimpleDateFormat(
					                    "yyyy-MM-dd");
					            birthday = formater.parse(birthdayStr);
					        }
					    }
					}
				} catch (ParseException e) {
					String message = "Got ParseException on parsing date from "
                            + obj;
                    Log.d(
                            LOG_TAG,
                            message);
                    throw new FentalioParseException(message, e);
				}
                
                // True only when the text equals "1"; "0", "true" or "" give false. smsAlerts
                // works the same way.
                if (obj.has("newsletter")) {
                    if (!obj.isNull("newsletter"))
                        newsletter = obj.getString("newsletter").equals("1");
                }
                
                if (obj.has("smsAlerts")) {
                    if (!obj.isNull("smsAlerts"))
                        smsAlert = obj.getString("smsAlerts").equals("1");
                }
                
                if (obj.has("agerange")) {
                    if (!obj.isNull("agerange"))
                        ageRange = obj.getInt("agerange");
                }
                
                // Every field, default or read, goes through the full constructor.
                ret = new UserData(username, firstName, lastName, address, zip,
                        city, country, sex, birthday, email, mobilePrefixId,
                        mobilePhone, newsletter, smsAlert, ageRange);

            } catch (JSONException e) {
				String message = "Got JSONException on parsing UserData from "
                            + obj;
                    Log.d(
                            LOG_TAG,
                            message);
                    throw new FentalioParseException(message, e);
			}
        }
        
        // Null only when obj was null.
        return ret;
    }

    /**
     * An id and prefix text pair; instances come only from parse, and the static list of them is
     * shared by all callers.
     */
    public static class MobilePrefix {

        private int id = -1;
        private String prefix = null;
        
        /**
         * Null until parsePrefixList runs; each run replaces it rather than merging.
         */
        private static ArrayList<MobilePrefix> prefixes = null;

        private MobilePrefix (int pId, String pPrefix) {
            this.id = pId;
            this.prefix = pPrefix;
        }

        /**
         * Returns the shared list itself, so changing it changes what the lookups below see.
         */
        public static ArrayList<MobilePrefix> getAvailablePrefixes() {
            return prefixes;
        }

        /**
         * Linear scan that returns the first match for duplicate ids, and null when there is no
         * match or no list yet.
         */
        public static MobilePrefix getPrefixById(int pid) {
            if (prefixes != null) {
                Iterator<MobilePrefix> itt = prefixes.iterator();
                while (itt.hasNext()) {
                    MobilePrefix nextPrefix = itt.next();
                    if (nextPrefix.getId() == pid)
                        return nextPrefix;
                }
            }
            return null;
        }

        /**
         * The bounds check makes -1, the not-found result of getPrefixIndexById, return null.
         */
        public static MobilePrefix getPrefixByIndex(int index) {
            if ((prefixes != null) && (index >= 0)
                    && (index < prefixes.size()))
                return prefixes.get(index);
            return null;
        }

        /**
         * Position in the shared list; e.g. ids [49, 43, 41] with pid 43 give 1, and pid 7 gives
         * -1.
         */
        public static int getPrefixIndexById(int pid) {
            if (prefixes != null) {

                for (int i = 0; i < prefixes.size(); i++) {
                    MobilePrefix nextPrefix = prefixes.get(i);
                    if (nextPrefix.getId() == pid)
                        return i;
                }
            }
            return -1;
        }

        /*
         * expects a json object with the keys "id" and "value"
         */
        public static MobilePrefix parse(JSONObject obj) 
        		throws FentalioException {
        	
        	// A null obj gives null; "id" and "value" are both required.
        	MobilePrefix ret = null;
        	
        	if (obj != null) {
                try {
                    int id = obj.getInt("id");
                    String prefix = obj.getString("value");

                    ret = new MobilePrefix(id, prefix);
                } catch (JSONException e) {
					String message = "Got JSONException on parsing MobilePrefix from "
                            + obj;
                    Log.d(
                            LOG_TAG,
                            message);
                    throw new FentalioParseException(message, e);
				}

            }
            return ret;
        }

        /**
         * obj must not be null, since has is called on it before any check.
         */
        public static ArrayList<MobilePrefix> parsePrefixList(JSONObject obj,
                String arrayStr, String elementStr) 
        		throws FentalioException {
        	
        	ArrayList<MobilePrefix> ret = null;
        	
        	 // Without arrayStr, ret stays null and the shared list is cleared below.
        	 if (obj.has(arrayStr)) {

                 
                JSONArray arr;
				try {
					arr = obj.getJSONArray(arrayStr);
				
                 int count = arr.length();
                 // Entries that lack elementStr are skipped, so the list can be shorter than the
                 // array. With three entries and the middle one lacking the key, index 1 holds the
                 // third entry.
                 ret = new ArrayList<MobilePrefix>(count);
                
                 for (int i = 0; i < count; i++) {
                     JSONObject o = arr.getJSONObject(i);
                     if (o.has(elementStr)) {
                         MobilePrefix prefix = MobilePrefix.parse(o
                                 .getJSONObject(elementStr));
                         ret.add(prefix);
                     }
                 }
				} catch (JSONException e) {
					String message = "Got JSONException on parsing MobilePrefix list from "
                         + obj;
                 Log.d(
                         LOG_TAG,
                         message);
                 throw new FentalioParseException(message, e);
				}
             }
             // Assigned even when ret is null, making every lookup report not found.
             prefixes = ret;
             return ret;
        } 

        public int getId() {
            return this.id;
        }

        public String getPrefix() {
            return this.prefix;
        }

    }

    public String getAddress() {
        return address;
    }

    public int getAgeRange() {
        return ageRange;
    }

    public Date getBirthday() {
        return birthday;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public int getMobilePrefixId() {
        return mobilePrefixId;
    }

    public boolean getNewsletter() {
        return newsletter;
    }

    public String getSex() {
        return sex;
    }

    public boolean getSmsAlert() {
        return smsAlert;
    }
    
    public String getUsername() {
    	return this.username;
    }
    
    
    public String getZip() {
        return zip;
    }


    public void setAddress(String address) {
        this.address = address;
    }

    public void setAgeRange(int ageRange) {
        this.ageRange = ageRange;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public void setMobilePrefixId(int mobilePrefixId) {
        this.mobilePrefixId = mobilePrefixId;
    }

    public void setNewsletter(boolean newsletter) {
        this.newsletter = newsletter;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public void setSmsAlert(boolean smsAlert) {
        this.smsAlert = smsAlert;
    }
    
    public void setUsername(String username) {
    	this.username = username;
    }
    
    public void setZip(String zip) {
        this.zip = zip;
    }

   

}
