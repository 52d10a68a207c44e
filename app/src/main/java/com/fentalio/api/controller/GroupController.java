/*
 * Keeps one shared controller that fetches a user's interest-free group list page by page from the
 * mobile groups API and sends back which groups the user is signed up for or off. Each blocking
 * call (loadGroups, loadMoreGroups, saveGroups) sets currentCall, builds the URL from the base
 * controller plus the user, reads the JSON reply and parses an API message. It updates groups,
 * currentPage and pages only when the message code is 1. The start methods run these calls on
 * AsyncTasks and report to the listener from onPostExecute. createInstance must run before
 * getInstance returns anything but null.
 */
package com.fentalio.api.controller;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.fentalio.FentalioException;
import com.fentalio.api.Group;
import com.fentalio.api.FentalioParseException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupController extends FentalioApiController {

	private static final String LOG_TAG = GroupController.class.getName();
	
	/**
	 * Single shared instance; it stays null until createInstance runs.
	 */
	private static GroupController instance = null;
	
	/**
	 * Selects which API path appendCallUrl adds; NotDefined adds nothing.
	 */
	private enum CallType {
		NotDefined, Get, Sign
	}
	
	/**
	 * One slot serves both first-page and later-page loads, so the two cannot run together, while
	 * savingTask is separate so a save can overlap a load; each is null when idle.
	 */
	private AsyncTask<Void, Void, FentalioApiMessage> loadingTask = null;
	private AsyncTask<Void, Void, FentalioApiMessage> savingTask = null;
	
	/**
	 * groups stays null until a successful load whose reply holds the list key; currentPage is the
	 * last page merged, counted from 1, and pages is the nrPages count, 0 when unknown.
	 */
	private ArrayList<Group> groups = null; 
	private int currentPage = 1;
	private int pages = 0;
	private CallType currentCall = CallType.NotDefined;
	
	private GroupController(Context context) {
		super(context);
	}
	
	/**
	 * Creates the instance on the first call only; later calls keep the first Context and just
	 * clear loaded data through reset.
	 */
	public static GroupController createInstance(Context context) {
		if (instance == null) { 
			synchronized(GroupController.class) {
				if (instance == null) {
					instance = new GroupController(context);
				}
			}
		}
		
		instance.reset();
		
		return instance;
	}
	
	/**
	 * Hands the existing instance the caller's Context for later requests; returns null if
	 * createInstance has not run.
	 */
	public static GroupController getInstance(Context context) {
		if (instance != null) {
			instance.updateContext(context);
		}
		
		return instance;
	}
	
	/**
	 * Returns null when response lacks listKey, so callers must tell "no list" from an empty list.
	 * Entries without groupKey are skipped: [{"group":{...}},{"other":1}] yields one Group. Any
	 * JSONException, such as a non-object entry, is logged and rethrown as FentalioParseException.
	 */
	protected static ArrayList<Group> parseGroupList(JSONObject response, String listKey, String groupKey) throws FentalioException {
		ArrayList<Group> ret = null;
		
		if (response.has(listKey)) {
			try {
				JSONArray groupList = response.getJSONArray(listKey);
				int len = groupList.length();
				
				ret = new ArrayList<Group>(len);
				
				for (int i = 0; i < len; i++) {
					JSONObject groupObject = groupList.getJSONObject(i);
					
					if (groupObject.has(groupKey)) {
						ret.add(Group.parse(groupObject.getJSONObject(groupKey)));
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
	 * Gives 0 for a null response or one without nrPages, which makes hasMoreGroups false; a
	 * non-integer nrPages is rethrown as FentalioParseException.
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
	 * cancel(true) may interrupt the worker, and AsyncTask then calls onCancelled instead of
	 * onPostExecute, so the listener hears nothing; clearing the field lets a new start call
	 * proceed at once.
	 */
	public boolean abortLoadingGroups() {
		if (isLoadingGroups()) {
			loadingTask.cancel(true);
			loadingTask = null;
			return true;
		}
		
		return false;
	}
	
	public boolean abortSavingGroups() {
		if (isSavingGroups()) {
			savingTask.cancel(true);
			savingTask = null;
			return true;
		}
		
		return false;
	}
	
	/**
	 * Appends to whatever the base URL already holds; a null or NotDefined type leaves it
	 * unchanged.
	 */
	private StringBuilder appendCallUrl(StringBuilder fullUrl, CallType type) {
		if (type != null) {
			switch (type) {
			case Get:
				fullUrl.append("mobilegroups/mobile_getgroups");
				break;
			case Sign:
				fullUrl.append("mobilegroups/mobile_sign");
				break;
			};
		}
		
		return fullUrl;
	}
	
	/**
	 * Hook for the base controller that reads currentCall, which is why each call method sets it
	 * before constructBaseUrl and puts it back to NotDefined afterwards.
	 */
	@Override
	protected StringBuilder appendCallUrl(StringBuilder fullUrl) {		
		return appendCallUrl(fullUrl, currentCall);
	}
	
	/**
	 * Returns the field itself; load-more swaps in a new list instead of changing this one.
	 */
	public ArrayList<Group> getGroups() {
		return groups;
	}
	
	/**
	 * With pages 3 this is true while currentPage is 1 or 2 and false once it reaches 3; with
	 * pages 0 it is always false.
	 */
	public boolean hasMoreGroups() {
		if (currentPage < pages) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * A task counts as running until onPostExecute clears the field or it is cancelled.
	 */
	public boolean isLoadingGroups() {
		if (loadingTask != null && !loadingTask.isCancelled()) {
			return true;
		}
		
		return false;
	}
	
	public boolean isSavingGroups() {
		if (savingTask != null && !savingTask.isCancelled()) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Runs getJSONOutput synchronously, so startLoadGroups calls it off the UI thread. Always
	 * returns a non-null message or throws. On code 1 it replaces the list and restarts paging at
	 * page 1; on any other code the old list and paging stay.
	 */
	public FentalioApiMessage loadGroups() throws FentalioException {
		currentCall = CallType.Get;
		
		StringBuilder fullUrl = constructBaseUrl();
		fullUrl = appendUser(fullUrl);
		
		JSONObject response = getJSONOutput(fullUrl.toString());
		
		FentalioApiMessage ret = parseApiMessage(response);
		if (ret == null) {
			ret = new FentalioApiMessage();
		}
		
		if (ret.getCode() == 1) {
			groups = parseGroupList(response, "grouplist", "group");
			pages = parsePages(response);
			currentPage = 1;
		} 
		
		currentCall = CallType.NotDefined;
		
		return ret;
	}
	
	/**
	 * Returns null without a request when no further page is known; otherwise asks for currentPage
	 * + 1, so after page 1 it sends &page=2.
	 */
	public FentalioApiMessage loadMoreGroups() throws FentalioException {
		if (!hasMoreGroups()) {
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
			ArrayList<Group> moreGroups = parseGroupList(response, "grouplist", "group");
			if (groups != null) {
				// A new list: the one on screen is the adapter's until the result reaches it. A page
				// response without a list adds nothing, since parseGroupList then returns null.
				groups = new ArrayList<Group>(groups);
				if (moreGroups != null)
					groups.addAll(moreGroups);
			} else {
				groups = moreGroups;
			}
			// Re-read from every page reply; a reply without nrPages sets pages to 0 and ends
			// paging.
			pages = parsePages(response);
		}
		
		currentCall = CallType.NotDefined;
		
		return ret;
	}
	
	/**
	 * Back to the state before any load: no list and hasMoreGroups false.
	 */
	public void reset() {
		groups = null;
		currentPage = 1;
		pages = 0;
	}
	
	/**
	 * Returns null while groups is null. Each group goes into exactly one list by its isSignedup
	 * flag: ids 4 (signed up), 7 and 9 (not) give "&signup=4&signoff=7,9".
	 */
	public FentalioApiMessage saveGroups() throws FentalioException {
		if (groups == null) {
			return null;
		}
		
		currentCall = CallType.Sign;
		
		StringBuilder fullUrl = constructBaseUrl();
		fullUrl = appendUser(fullUrl);
		
		StringBuilder signuptList = new StringBuilder("&signup=");
		StringBuilder signoffList = new StringBuilder("&signoff=");
		if (groups != null) {
			for (Group group : groups) {
				if (group.isSignedup()) {
					signuptList.append(group.getId()).append(",");
				} else {
					signoffList.append(group.getId()).append(",");
				}
			}
		}
		
		// Drops the trailing comma; a list with no ids ends in '=' and is sent as "&signup=".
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
	 * Returns false and starts nothing while a load or load-more is in flight.
	 */
	public boolean startLoadGroups(ApiCallFinishListener listener) {
		if (!isLoadingGroups()) {
			setApiCallFinishListener(listener);
			loadingTask = new AsyncTask<Void, Void, FentalioApiMessage>() {

				// doInBackground cannot throw this checked exception, so it is kept here and
				// reported from onPostExecute instead.
				private FentalioException exception = null;
				
				@Override
				protected FentalioApiMessage doInBackground(Void... arg0) {					
					try {
						return loadGroups();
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
					// Cleared only after reporting, so isLoadingGroups is still true inside the
					// listener and a start call made there returns false.
					loadingTask = null;
				}				
			};
			loadingTask.execute();
			return true;
		}
		
		return false;
	}
	
	/**
	 * Also returns false when no further page is known, and the listener is then not called.
	 */
	public boolean startLoadMoreGroups(ApiCallFinishListener listener) {
		if (!isLoadingGroups() && hasMoreGroups()) {
			setApiCallFinishListener(listener);
			loadingTask = new AsyncTask<Void, Void, FentalioApiMessage>() {

				private FentalioException exception = null;
				
				@Override
				protected FentalioApiMessage doInBackground(Void... arg0) {					
					try {
						return loadMoreGroups();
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
	 * Independent of loading, so a save may start mid-load and sends whatever list is held at that
	 * moment.
	 */
	public boolean startSaveGroups(ApiCallFinishListener listener) {
		if (!isSavingGroups()) {
			setApiCallFinishListener(listener);
			savingTask = new AsyncTask<Void, Void, FentalioApiMessage>() {

				private FentalioException exception = null;
				
				@Override
				protected FentalioApiMessage doInBackground(Void... arg0) {					
					try {
						return saveGroups();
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
