/*
 * Keeps one shared controller that fetches a user's interests page by page from the interests API
 * and sends back which ones the user is signed up for or off. loadInterests, loadMoreInterests and
 * saveInterests each set currentCall, build the URL from the base controller plus the user, read
 * the JSON reply and parse an API message. Interests and paging change only when the message code
 * is 1. The start methods wrap these calls in AsyncTasks and report to the listener from
 * onPostExecute, with load and load-more sharing one task slot and saving using another.
 * getInstance returns null until createInstance has run.
 */
package com.fentalio.api.controller;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.fentalio.FentalioException;
import com.fentalio.api.Interest;
import com.fentalio.api.FentalioParseException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterestController extends FentalioApiController {

	private static final String LOG_TAG = InterestController.class.getName();
	
	/**
	 * Single shared instance, null until createInstance runs.
	 */
	private static InterestController instance = null;
	
	/**
	 * Picks the API path appendCallUrl adds; NotDefined adds nothing.
	 */
	private enum CallType {
		NotDefined, Get, Sign
	}
	
	/**
	 * Load and load-more share this slot and so never run together; savingTask is separate, so a
	 * save can overlap a load. Both are null when idle.
	 */
	private AsyncTask<Void, Void, FentalioApiMessage> loadingTask = null;
	private AsyncTask<Void, Void, FentalioApiMessage> savingTask = null;
	
	/**
	 * interests stays null until a successful load whose reply holds the list key; currentPage is
	 * the last page merged, starting at 1, and pages is the nrPages count, 0 when unknown.
	 */
	private ArrayList<Interest> interests = null; 
	private int currentPage = 1;
	private int pages = 0;
	private CallType currentCall = CallType.NotDefined;
	
	private InterestController(Context context) {
		super(context);
	}
	
	/**
	 * Only the first call builds the instance and keeps its Context; every call clears loaded data
	 * through reset.
	 */
	public static InterestController createInstance(Context context) {
		if (instance == null) { 
			synchronized(InterestController.class) {
				if (instance == null) {
					instance = new InterestController(context);
				}
			}
		}
		
		instance.reset();
		
		return instance;
	}
	
	/**
	 * Gives the existing instance the caller's Context for later requests; null if createInstance
	 * has not run.
	 */
	public static InterestController getInstance(Context context) {
		if (instance != null) {
			instance.updateContext(context);
		}
		
		return instance;
	}
	
	/**
	 * Returns null when response has no listKey, which differs from an empty list. Entries lacking
	 * interestKey are skipped: [{"interest":{...}},{"x":1}] yields one Interest. Any JSONException
	 * is logged and rethrown as FentalioParseException.
	 */
	protected static ArrayList<Interest> parseInterestList(JSONObject response, String listKey, String interestKey) throws FentalioException {
		ArrayList<Interest> ret = null;
		
		if (response.has(listKey)) {
			try {
				JSONArray interestList = response.getJSONArray(listKey);
				int len = interestList.length();
				
				ret = new ArrayList<Interest>(len);
				
				for (int i = 0; i < len; i++) {
					JSONObject groupObject = interestList.getJSONObject(i);
					
					if (groupObject.has(interestKey)) {
						ret.add(Interest.parse(groupObject.getJSONObject(interestKey)));
					}
				}				
			} catch (JSONException ex) {
				String msg = "Got JSONException on parsing Group list from " + response;
				Log.d(LOG_TAG, msg);
				throw new FentalioParseException(msg, ex);
			}
		}
		
		return ret;
	}
	
	/**
	 * 0 for a null response or one without nrPages, making hasMoreInterests false; a non-integer
	 * nrPages becomes FentalioParseException.
	 */
	protected static int parsePages(JSONObject response) throws FentalioException {
		int ret = 0;
		
		if (response != null) {
			try {
				if (response.has("nrPages")) {
					ret = response.getInt("nrPages");	
				}
			} catch (JSONException ex) {
				String msg = "Got JSONException on parsing nrPages from " + response;
				Log.d(LOG_TAG, msg);
				throw new FentalioParseException(msg, ex);
			}
		}
		
		return ret;
	}
	
	/**
	 * With cancel(true) AsyncTask calls onCancelled rather than onPostExecute, so the listener is
	 * not told; nulling the field lets a new start call run straight away.
	 */
	public boolean abortLoadingInterests() {
		if (isLoadingInterests()) {
			loadingTask.cancel(true);
			loadingTask = null;
			return true;
		}
		
		return false;
	}
	
	public boolean abortSavingInterests() {
		if (isSavingInterests()) {
			savingTask.cancel(true);
			savingTask = null;
			return true;
		}
		
		return false;
	}
	
	/**
	 * Appends to the base URL already built; a null or NotDefined type appends nothing.
	 */
	private StringBuilder appendCallUrl(StringBuilder fullUrl, CallType type) {
		if (type != null) {
			switch (type) {
			case Get:
				fullUrl.append("interests/mobile_getinterests");
				break;
			case Sign:
				fullUrl.append("interests/mobile_sign");
				break;
			};
		}
		
		return fullUrl;
	}
	
	/**
	 * Base-controller hook reading currentCall, so each call method sets it before
	 * constructBaseUrl and restores NotDefined when done.
	 */
	@Override
	protected StringBuilder appendCallUrl(StringBuilder fullUrl) {		
		return appendCallUrl(fullUrl, currentCall);
	}
	
	/**
	 * Returns the field itself; load-more replaces it with a new list rather than changing it in
	 * place.
	 */
	public ArrayList<Interest> getInterests() {
		return interests;
	}
	
	/**
	 * With pages 4: true for currentPage 1 to 3, false at 4; with pages 0 always false.
	 */
	public boolean hasMoreInterests() {
		if (currentPage < pages) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Counts as loading until onPostExecute nulls the field or the task is cancelled.
	 */
	public boolean isLoadingInterests() {
		if (loadingTask != null && !loadingTask.isCancelled()) {
			return true;
		}
		
		return false;
	}
	
	public boolean isSavingInterests() {
		if (savingTask != null && !savingTask.isCancelled()) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Calls getJSONOutput synchronously; startLoadInterests runs it off the UI thread. Never
	 * returns null: it returns a message or throws. Code 1 replaces the list and sets paging back
	 * to page 1; other codes leave list and paging alone.
	 */
	public FentalioApiMessage loadInterests() throws FentalioException {
		currentCall = CallType.Get;
		
		StringBuilder fullUrl = constructBaseUrl();
		fullUrl = appendUser(fullUrl);
		
		JSONObject response = getJSONOutput(fullUrl.toString());
		
		FentalioApiMessage ret = parseApiMessage(response);
		if (ret == null) {
			ret = new FentalioApiMessage();
		}
		
		if (ret.getCode() == 1) {
			interests = parseInterestList(response, "interestlist", "interest");
			pages = parsePages(response);
			currentPage = 1;
		} 
		
		currentCall = CallType.NotDefined;
		
		return ret;
	}
	
	/**
	 * Returns null with no request when no later page is known; otherwise requests currentPage +
	 * 1, e.g. &page=3 after two pages.
	 */
	public FentalioApiMessage loadMoreInterests() throws FentalioException {
		if (!hasMoreInterests()) {
			return null;
		}
		
		currentCall = CallType.Get;
		
		StringBuilder fullUrl = constructBaseUrl();
		fullUrl = appendUser(fullUrl);
		// currentPage moves on only when the page arrived, so a failed page can be asked again.
		fullUrl.append("&page=").append(currentPage + 1);
		
		JSONObject response = getJSONOutput(fullUrl.toString());
		
		FentalioApiMessage ret = parseApiMessage(response);
		if (ret == null) {
			ret = new FentalioApiMessage();
		}
		
		if (ret.getCode() == 1) {
			currentPage++;
			ArrayList<Interest> moreInterests = parseInterestList(response, "interestlist", "interest");
			if (interests != null) {
				// A new list: the one on screen is the adapter's until the result reaches it. A page
				// response without a list adds nothing, since parseInterestList then returns null.
				interests = new ArrayList<Interest>(interests);
				if (moreInterests != null)
					interests.addAll(moreInterests);
			} else {
				interests = moreInterests;
			}
			// Taken from every page reply; a reply without nrPages sets pages to 0 and stops
			// further paging.
			pages = parsePages(response);
		}
		
		currentCall = CallType.NotDefined;
		
		return ret;
	}
	
	/**
	 * Returns to the state before any load: no list and no further pages.
	 */
	public void reset() {
		interests = null;
		currentPage = 1;
		pages = 0;
	}
	
	/**
	 * Returns null while interests is null. Each interest lands in one list by isSignedup: ids 2
	 * and 5 signed up, 8 not, give "&signup=2,5&signoff=8".
	 */
	public FentalioApiMessage saveInterests() throws FentalioException {
		if (interests == null) {
			return null;
		}
		
		currentCall = CallType.Sign;
		
		StringBuilder fullUrl = constructBaseUrl();
		fullUrl = appendUser(fullUrl);
		
		StringBuilder signuptList = new StringBuilder("&signup=");
		StringBuilder signoffList = new StringBuilder("&signoff=");
		if (interests != null) {
			for (Interest interest : interests) {
				if (interest.isSignedup()) {
					signuptList.append(interest.getId()).append(",");
				} else {
					signoffList.append(interest.getId()).append(",");
				}
			}
		}
		
		// Strips the trailing comma; a list with no ids ends in '=' and goes out as "&signup=".
		if (signuptList.charAt(signuptList.length() - 1) == ',') {
			signuptList.deleteCharAt(signuptList.length() - 1);
		}
		
		if (signoffList.charAt(signoffList.length() - 1) == ',') {
			signoffList.deleteCharAt(signoffList.length() - 1);
		}
		
		fullUrl.append(signuptList);
		fullUrl.append(signoffList);
		
		JSONObject response = getJSONOutput(fullUrl.toString());
		
		FentalioApiMessage ret = parseApiMessage(response);
		if (ret == null) {
			ret = new FentalioApiMessage();
		}
		
		if (ret.getCode() == 1) {
			
		}
		
		currentCall = CallType.NotDefined;
		
		return ret;
	}
	
	/**
	 * Returns false without starting anything while a load or load-more is running.
	 */
	public boolean startLoadInterests(ApiCallFinishListener listener) {
		if (!isLoadingInterests()) {
			setApiCallFinishListener(listener);
			loadingTask = new AsyncTask<Void, Void, FentalioApiMessage>() {

				// Holds the checked exception doInBackground cannot throw, so onPostExecute can
				// report it.
				private FentalioException exception = null;
				
				@Override
				protected FentalioApiMessage doInBackground(Void... arg0) {					
					try {
						return loadInterests();
					} catch (FentalioException ex) {
						exception = ex;
					}
					return null;
				}
				
				@Override
				protected void onPostExecute(FentalioApiMessage result) {
					if (exception != null) {
						onCallException(exception);
					} else {
						onCallFinish(result);
					}
					// Nulled only after the listener runs, so a start call from inside the
					// listener still sees a load in flight and returns false.
					loadingTask = null;
				}				
			};
			loadingTask.execute();
			return true;
		}
		
		return false;
	}
	
	/**
	 * Also false when there is no later page, in which case the listener is never called.
	 */
	public boolean startLoadMoreInterests(ApiCallFinishListener listener) {
		if (!isLoadingInterests() && hasMoreInterests()) {
			setApiCallFinishListener(listener);
			loadingTask = new AsyncTask<Void, Void, FentalioApiMessage>() {

				private FentalioException exception = null;
				
				@Override
				protected FentalioApiMessage doInBackground(Void... arg0) {					
					try {
						return loadMoreInterests();
					} catch (FentalioException ex) {
						exception = ex;
					}
					return null;
				}
				
				@Override
				protected void onPostExecute(FentalioApiMessage result) {
					if (exception != null) {
						onCallException(exception);
					} else {
						onCallFinish(result);
					}
					loadingTask = null;
				}				
			};
			loadingTask.execute();
			return true;
		}
		
		return false;
	}
	
	/**
	 * Does not wait for loading, so a save started mid-load sends whatever list is held at that
	 * moment.
	 */
	public boolean startSaveInterests(ApiCallFinishListener listener) {
		if (!isSavingInterests()) {
			setApiCallFinishListener(listener);
			savingTask = new AsyncTask<Void, Void, FentalioApiMessage>() {

				private FentalioException exception = null;
				
				@Override
				protected FentalioApiMessage doInBackground(Void... arg0) {					
					try {
						return saveInterests();
					} catch (FentalioException ex) {
						exception = ex;
					}
					return null;
				}
				
				@Override
				protected void onPostExecute(FentalioApiMessage result) {
					if (exception != null) {
						onCallException(exception);
					} else {
						onCallFinish(result);
					}
					savingTask = null;
				}				
			};
			savingTask.execute();
			return true;
		}
		
		return false;
	}
	
}
