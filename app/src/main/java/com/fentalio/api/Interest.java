/*
 * Parses and holds a named interest with its sign-up flag; equality and hashing use only the id,
 * so interests from separate parses match.
 */
package com.fentalio.api;

import android.util.Log;

import com.fentalio.FentalioException;

import org.json.JSONException;
import org.json.JSONObject;

public class Interest {
	// # CLASS ###################################################################
	private static final String LOG_TAG = Interest.class.getName();
	
	public static Interest parse(JSONObject json) throws FentalioException {
		if (json != null) {
			try {
				long id = json.getLong("id");
				String name = json.getString("title");
				// Any nonzero "signedup" value counts as signed up, and 0 means not.
				boolean signedup = json.getInt("signedup")== 0 ? false : true;
				
				return new Interest(id, name, signedup);
			} catch (JSONException e) {
				String error = "Got JSONException on parsing Group from " + json;
				Log.d(LOG_TAG, error);
				throw new FentalioParseException(error, e);
			}
		}
		return null;
	}
	
	// # INSTANCE
	private long id = -1;
	private String name = null;
	private boolean signedup = false;
	
	
	public Interest(long id, String name, boolean signedup) {
		super();
		
		this.id = id;
		this.name = name;
		this.signedup = signedup;
	}
	
	
	public long getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public boolean isSignedup() {
		return signedup;
	}
	
	public void setId(long id) {
		this.id = id;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setSignedup(boolean signedup) {
		this.signedup = signedup;
	}
	
	
	/**
	 * Equality is by id only; hashCode follows the id to match.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof Interest) {
			if (((Interest) o).id == this.id) {
				return true;
			}
			return false;
		}
		// A non-Interest argument falls back to Object identity, which cannot match this instance.
		return super.equals(o);
	}

	@Override
	public int hashCode() {
		// Folds the high 32 bits into the low ones, as Long.hashCode does; for example, id 5 gives
		// 5, so equal ids always give equal hashes.
		return (int) (id ^ (id >>> 32));
	}
}
