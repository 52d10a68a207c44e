/*
 * Singleton API client that fetches one location, or the object list of a location, either as a
 * blocking call or through an AsyncTask that reports to an ApiCallFinishListener. Each fetch sets
 * currentCall only around constructBaseUrl, so the overriding appendCallUrl(StringBuilder) sees
 * GetLocation or GetObjects during that call alone. The fetch then appends the location id, parses
 * the reply, and caches the result only when the response code is 1. Each kind of fetch has one
 * task slot: the start methods refuse while it is busy, and the slot is cleared in onPostExecute
 * or by the abort methods.
 */
package com.fentalio.api.controller;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.fentalio.FentalioException;
import com.fentalio.api.Location;
import com.fentalio.api.FentalioObject;
import com.fentalio.api.FentalioParseException;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationController extends FentalioApiController {
	/**
	 * Selects the endpoint path that appendCallUrl adds; NotDefined adds nothing.
	 */
	private enum CallType {
		NotDefined,
		GetLocation,
		GetObjects
	}
	
	private static final String LOG_TAG = LocationController.class.getName();
	/**
	 * Stays null until createInstance runs, so both getInstance overloads return null before that.
	 */
	private static LocationController instance = null;
	private Location location = null;
	private AsyncTask<Void, Void, FentalioApiMessage> getLocationTask = null;
	private AsyncTask<Void, Void, FentalioApiMessage> getObjectsTask = null;
	private ArrayList<FentalioObject> objects = null;
	private CallType currentCall = CallType.NotDefined;
	
	private LocationController(Context ctx) {
		super(ctx);
	}
	
	/**
	 * A null or NotDefined call leaves the builder unchanged. The null check is needed because a
	 * switch on a null enum throws NullPointerException.
	 */
	private static StringBuilder appendCallUrl(StringBuilder url, CallType call) {
		if (call != null) switch (call) {
		case GetLocation:
			url.append("locations/mobile_getlocation");
			break;
		case GetObjects:
			url.append("locations/mobile_getvouchers");
			break;
		}
		return url;
	}
	
	/**
	 * The context is used only when the instance is first built; later calls return the existing
	 * instance and ignore ctx.
	 */
	public static LocationController createInstance(Context ctx) {
		if (instance == null) synchronized (LocationController.class) {
			if (instance == null) instance = new LocationController(ctx);
		}
		return instance;
	}
	
	public static LocationController getInstance() { return instance; }
	
	/**
	 * Unlike createInstance, this never builds an instance; it only swaps in the new context when
	 * one already exists.
	 */
	public static LocationController getInstance(Context ctx) {
		if (instance != null) instance.updateContext(ctx);
		return instance;
	}
	
	/**
	 * The location object is expected under the key "location". Any JSON error is logged and
	 * rethrown as FentalioParseException.
	 */
	private static Location parseLocation(JSONObject json) throws FentalioException {
		try {
			return Location.parse(json.getJSONObject("location"));
		} catch (JSONException ex) {
			String errMessage = "Got JSONException on parsing Location from " + json;
			Log.d(LOG_TAG, errMessage); 
			throw new FentalioParseException(errMessage, ex);
		}
	}
	
	/**
	 * The field is nulled here because a cancelled AsyncTask does not run onPostExecute, which
	 * would otherwise clear it. Returns false when nothing is running or the task is already
	 * cancelled.
	 */
	public boolean abortGetLocation() {
		if (isGettingLocation()) {
			getLocationTask.cancel(true);
			getLocationTask = null;
			return true;
		}
		return false;
	}
	
	public boolean abortGetObjects() {
		if (isGettingObjects()) {
			getObjectsTask.cancel(true);
			getObjectsTask = null;
			return true;
		}
		return false;
	}

	@Override
	protected StringBuilder appendCallUrl(StringBuilder url) { return appendCallUrl(url, currentCall); }

	public Location getLocation() { return location; }
	
	/**
	 * Blocking request. For locationId 42 the URL ends with "&location_id=42". A null parsed
	 * message is replaced by a default FentalioApiMessage so getCode() can be called. Any code
	 * other than 1 clears the cached location.
	 */
	public FentalioApiMessage getLocation(long locationId) throws FentalioException {
		FentalioApiMessage res = null;
		JSONObject json = null;
		currentCall = CallType.GetLocation;
		StringBuilder url = constructBaseUrl();
		// Reset straight after the base URL is built, so later URL builds do not pick up this
		// path.
		currentCall = CallType.NotDefined;
		
		url.append("&location_id=").append(locationId);
		
		json = getJSONOutput(url.toString());
		res = parseApiMessage(json);
		if (res == null) res = new FentalioApiMessage();
		if (res.getCode() == 1) {
			location = parseLocation(json);
		} else {
			location = null;
		}
		
		return res;
	}
	
	/**
	 * Blocking call; loc must not be null. On success the list is cached for getObjects().
	 */
	public FentalioApiMessage getObjects(Location loc) throws FentalioException {
		FentalioApiMessage res = null;
		JSONObject json = null;
		currentCall = CallType.GetObjects;
		StringBuilder url = constructBaseUrl();
		currentCall = CallType.NotDefined;
		
		url.append("&location_id=").append(loc.getId());
		
		json = getJSONOutput(url.toString());
		res = parseApiMessage(json);
		if (res == null) res = new FentalioApiMessage();
		if (res.getCode() == 1) {
			// parseList is the inherited parser; it reads the "list" array and unwraps each
			// "listElement" entry.
			objects = parseList(json, "list", "listElement"); 
		} else {
			objects = null;
		}
		
		return res;
	}

	// Hands out the loaded objects; they stay cached until the next getObjects(Location).
	public ArrayList<FentalioObject> getObjects() { 
		return objects;
	}
	
	public boolean isGettingLocation() {
		return (getLocationTask != null && !getLocationTask.isCancelled());
	}
	
	public boolean isGettingObjects() {
		return (getObjectsTask != null && !getObjectsTask.isCancelled());
	}
	
	/**
	 * Returns false without starting anything while a location fetch is running. The listener is
	 * set before the task is created, so the result goes to this caller's listener.
	 */
	public boolean startGetLocation(final long locationId, ApiCallFinishListener resultListener) {
		if (isGettingLocation()) return false;
		
		setApiCallFinishListener(resultListener);
		
		getLocationTask = new AsyncTask<Void, Void, FentalioApiMessage>() {
			private FentalioException exception = null;
			
			@Override
			protected FentalioApiMessage doInBackground(Void... params) {
				try {
					return getLocation(locationId);
				} catch (FentalioException ex) {
					// doInBackground cannot throw a checked exception, so it is kept and reported
					// on the UI thread in onPostExecute.
					exception = ex;
					return null;
				}
			}
			
			@Override
			protected void onPostExecute(FentalioApiMessage result) {
				if (exception != null) onCallException(exception);
				else onCallFinish(result);
				// Frees the slot so isGettingLocation() turns false and a new fetch may start.
				getLocationTask = null;
			}
		};
		getLocationTask.execute();
		return true;
	}
	
	public boolean startGetObjects(final Location location, ApiCallFinishListener resultListener) {
		if (isGettingObjects()) return false;
		
		setApiCallFinishListener(resultListener);
		
		// execute() throws RejectedExecutionException when the executor cannot accept the task. In
		// that case the slot is cleared so isGettingObjects() stays false, and the method returns
		// false.
		try {
			getObjectsTask = new AsyncTask<Void, Void, FentalioApiMessage>() {
				private FentalioException exception = null;
				
				@Override
				protected FentalioApiMessage doInBackground(Void... params) {
					try {
						return getObjects(location);
					} catch (FentalioException ex) {
						exception = ex;
						return null;
					}
				}
				
				@Override
				protected void onPostExecute(FentalioApiMessage result) {
					if (exception != null) onCallException(exception);
					else onCallFinish(result);
					getObjectsTask = null;
				}
			};
			getObjectsTask.execute();
			return true;
		} catch (RejectedExecutionException ex) {
			Log.d(LOG_TAG, "caught RejectedExecutionException on getting company objects. too many simultaneous threads, skip loading...");
			getObjectsTask = null;
		}
		return false;
	}
}
