/*
 * Singleton API client for ratings: it loads the comments of an object page by page, together with
 * the vote count and average rating, fetches further pages, and submits votes. Each request sets
 * currentCall so the overriding appendCallUrl adds the comments or vote path, then appends its
 * parameters and parses the reply. On code 1 it updates the cached comments, numVotes,
 * averageRating and paging fields, and copies rating and count onto the object when it is a
 * Voucher. Loading and voting each have one AsyncTask slot, and the start methods refuse while
 * their slot is busy. createInstance clears all cached state.
 */
package com.fentalio.api.controller;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.fentalio.FentalioException;
import com.fentalio.api.Comment;
import com.fentalio.api.FentalioObject;
import com.fentalio.api.FentalioParseException;
import com.fentalio.api.Voucher;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RatingController extends FentalioApiController {
	private enum CallType {
		NotDefined,
		Get,
		Vote
	}
	
	private static final String LOG_TAG = RatingController.class.getName();
	private static RatingController instance = null;
	/**
	 * Shared by first-page and later-page loads, so the two kinds of load never overlap.
	 */
	private AsyncTask<Void, Void, FentalioApiMessage> loadingTask;
	private AsyncTask<Void, Void, FentalioApiMessage> votingTask;
	private FentalioObject object = null;
	private ArrayList<Comment> comments = null;
	private long numVotes = 0;
	private double averageRating = 0.0;
	/**
	 * Paging is 1-based and compared against pages (read from nrPages). With pages 3, two
	 * successful loadMoreComments calls move currentPage from 1 to 3, and hasMoreComments() then
	 * turns false.
	 */
	private int currentPage = 1;
	private int pages = 0;
	private CallType currentCall = CallType.NotDefined;
	
	private RatingController(Context ctx) {
		super(ctx);
		loadingTask = null; votingTask = null;
	}
	
	/**
	 * A null or NotDefined call appends no path and returns the builder as is.
	 */
	private StringBuilder appendCallUrl(StringBuilder url, CallType call) {
		if (call != null) switch (call) {
		case Get:
			url.append("ratings/mobile_getcomments"); break;
		case Vote:
			url.append("ratings/mobile_vote"); break;
		}
		return url;
	}
	
	public static RatingController createInstance(Context ctx) {
		if (instance == null) synchronized (RatingController.class) {
			if (instance == null) instance = new RatingController(ctx);
		}
		// Runs on every call, even when the instance already exists, so data from the previously
		// viewed object is dropped.
		instance.reset();
		return instance;
	}
	
	/**
	 * Returns null until createInstance has run; it never builds an instance.
	 */
	public static RatingController getInstance(Context ctx) {
		if (instance != null) instance.updateContext(ctx);
		return instance;
	}
	
	/**
	 * A null json yields 0. A missing "rating" key raises FentalioParseException.
	 */
	protected static double parseAverageRating(JSONObject json) throws FentalioException {
		if (json != null) try {
			return json.getDouble("rating");
		} catch (JSONException ex) {
			String errMessage = "Got JSONException on parsing rating from " + json;
			Log.d(LOG_TAG, errMessage); 
			throw new FentalioParseException(errMessage, ex);
		}
		return 0;
	}
	
	/**
	 * json must not be null, because has() is called on it without a check. A missing list key
	 * yields null rather than an empty list. Elements lacking elementName are skipped, so an array
	 * of 3 where one element lacks the key gives 2 comments.
	 */
	protected static ArrayList<Comment> parseCommentList(JSONObject json, String listName, String elementName) throws FentalioException {
		ArrayList<Comment> comments = null;
		if (json.has(listName)) try {
			JSONArray list = json.getJSONArray(listName);
			int len = list.length();
			comments = new ArrayList<Comment>(len);
			int i = 0;
			while (i < len) {
				JSONObject element = list.getJSONObject(i++);
				if (element.has(elementName))
					comments.add(Comment.parse(element.getJSONObject(elementName)));
			}
		} catch (JSONException ex) {
			String errMessage = "Got JSONException on parsing Comment list from " + json;
			Log.d(LOG_TAG, errMessage); 
			throw new FentalioParseException(errMessage, ex);
		}
		return comments;
	}
	
	/**
	 * Unlike votes and rating, a missing nrPages is not an error; it yields 0, which makes
	 * hasMoreComments() false. Only a value that cannot be read as an int throws.
	 */
	protected static int parsePages(JSONObject json) throws FentalioException {
		if (json != null) try {
			if (json.has("nrPages")) return json.getInt("nrPages");
		} catch (JSONException ex) {
			String errMessage = "Got JSONException on parsing nrPages from " + json;
			Log.d(LOG_TAG, errMessage); 
			throw new FentalioParseException(errMessage, ex);
		}
		return 0;
	}
	
	/**
	 * A null json yields 0. A missing "votes" key raises FentalioParseException.
	 */
	protected static long parseVotes(JSONObject json) throws FentalioException {
		if (json != null) try {
			return json.getLong("votes");
		} catch (JSONException ex) {
			String errMessage = "Got JSONException on parsing votes from " + json;
			Log.d(LOG_TAG, errMessage); 
			throw new FentalioParseException(errMessage, ex);
		}
		return 0;
	}	
	
	/**
	 * Clears the slot itself, since a cancelled task skips onPostExecute. Returns false when no
	 * load is active.
	 */
	public boolean abortLoadingComments() {
		if (isLoadingComments()) {
			loadingTask.cancel(true);
			loadingTask = null;
			return true;
		}
		return false;
	}
	
	/**
	 * Same pattern as abortLoadingComments, but for the voting slot.
	 */
	public boolean abortVoting() {
		if (isVoting()) {
			votingTask.cancel(true);
			votingTask = null;
			return true;
		}
		return false;
	}
	
	@Override
	protected StringBuilder appendCallUrl(StringBuilder url) { return appendCallUrl(url, currentCall); }
	
	public double getAverageRating() { return averageRating; }
	
	public ArrayList<Comment> getComments() { return comments; }
	
	public long getVotesCount() { return numVotes; }
	
	public boolean hasMoreComments() { return (currentPage < pages); }
	
	public boolean isLoadingComments() {
		return (loadingTask != null && !loadingTask.isCancelled());
	}
	
	public boolean isVoting() {
		return (votingTask != null && !votingTask.isCancelled());
	}
	
	/**
	 * A null obj returns null without any request. obj is stored before the request, so
	 * loadMoreComments works on it even if this load fails.
	 */
	public FentalioApiMessage loadComments(FentalioObject obj) throws FentalioException {
		FentalioApiMessage res = null;
		JSONObject json = null;
		if (obj == null) return res;
		currentCall = CallType.Get;
		object = obj;
		StringBuilder url = constructBaseUrl();
		
		url.append("&voucherid=").append(obj.getId());
		
		json = getJSONOutput(url.toString());
		res = parseApiMessage(json);
		if (res == null) res = new FentalioApiMessage();
		if (res.getCode() == 1) {
			// On success the first page replaces any earlier comment list, and paging restarts at
			// page 1.
			comments = parseCommentList(json, "commentslist", "listelement");
			numVotes = parseVotes(json); averageRating = parseAverageRating(json);
			pages = parsePages(json); currentPage = 1;
			if (obj instanceof Voucher) {
				((Voucher)obj).setRating(averageRating);
				((Voucher)obj).setRatingsCount(numVotes);
			}
		}
		currentCall = CallType.NotDefined;
		return res;
	}
	
	/**
	 * Returns null without a request when no page is left or no object was loaded.
	 */
	public FentalioApiMessage loadMoreComments() throws FentalioException {
		if (!hasMoreComments() || object == null) return null;
		FentalioApiMessage res = null;
		JSONObject json = null;
		currentCall = CallType.Get;
		StringBuilder url = appendUser(constructBaseUrl());
		
		url.append("&voucherid=").append(object.getId());
		// currentPage moves on only when the page arrived, so a failed page can be asked again.
		url.append("&page=").append(currentPage + 1);
		
		json = getJSONOutput(url.toString());
		res = parseApiMessage(json);
		if (res == null) res = new FentalioApiMessage();
		if (res.getCode() == 1) {
			currentPage++;
			ArrayList<Comment> com = parseCommentList(json, "commentslist", "listelement");
			// New comments are appended to the existing list. When no list exists yet, the new one
			// (possibly null) is taken as it is.
			if (comments != null) { if (com != null) comments.addAll(com); }
			else comments = com;
			// The total page count is read again, so hasMoreComments() follows whatever the latest
			// page reports.
			numVotes = parseVotes(json); averageRating = parseAverageRating(json); pages = parsePages(json);
			if (object instanceof Voucher) {
				((Voucher)object).setRating(averageRating);
				((Voucher)object).setRatingsCount(numVotes);
			}
		}
		currentCall = CallType.NotDefined;
		return res;
	}
	
	/**
	 * Restores the initial values; with pages 0, hasMoreComments() is false until comments are
	 * loaded again.
	 */
	public void reset() {
		object = null; comments = null; numVotes = 0; averageRating = 0.0;
		currentPage = 1; pages = 0;
	}
	
	/**
	 * Returns false while any comment load, first page or later page, is running.
	 */
	public boolean startLoadComments(final FentalioObject obj, ApiCallFinishListener resultListener) {
		if (isLoadingComments()) return false;
		
		setApiCallFinishListener(resultListener);
		
		loadingTask = new AsyncTask<Void, Void, FentalioApiMessage>() {
			private FentalioException exception = null;
			
			@Override
			protected FentalioApiMessage doInBackground(Void... params) {
				try {
					return loadComments(obj);
				} catch (FentalioException ex) {
					exception = ex;
					return null;
				}
			}
			
			@Override
			protected void onPostExecute(FentalioApiMessage result) {
				if (exception != null) onCallException(exception);
				else onCallFinish(result);
				loadingTask = null;
			}
		};
		loadingTask.execute();
		return true;
	}
	
	/**
	 * Checks hasMoreComments() up front so that no task is started when no page is left;
	 * loadMoreComments checks it again itself.
	 */
	public boolean startLoadMoreComments(ApiCallFinishListener resultListener) {
		if (isLoadingComments() || !hasMoreComments()) return false;
		
		setApiCallFinishListener(resultListener);
		
		loadingTask = new AsyncTask<Void, Void, FentalioApiMessage>() {
			private FentalioException exception = null;
			
			@Override
			protected FentalioApiMessage doInBackground(Void... params) {
				try {
					return loadMoreComments();
				} catch (FentalioException ex) {
					exception = ex;
					return null;
				}
			}
			
			@Override
			protected void onPostExecute(FentalioApiMessage result) {
				if (exception != null) onCallException(exception);
				else onCallFinish(result);
				loadingTask = null;
			}
		};
		loadingTask.execute();
		return true;
	}
	
	public boolean startVote(FentalioObject object, int rating, ApiCallFinishListener resultListener) {
		return startVote(object, rating, null, resultListener);
	}
	
	/**
	 * Returns false while a vote is in progress. Otherwise vote() runs in the background and its
	 * result or exception goes to the listener.
	 */
	public boolean startVote(final FentalioObject object, final int rating, final String comment, ApiCallFinishListener resultListener) {
		if (isVoting()) return false;
		
		setApiCallFinishListener(resultListener);
		
		votingTask = new AsyncTask<Void, Void, FentalioApiMessage>() {
			private FentalioException exception = null;
			
			@Override
			protected FentalioApiMessage doInBackground(Void... params) {
				try {
					return vote(object, rating, comment);
				} catch (FentalioException ex) {
					exception = ex;
					return null;
				}
			}
			
			@Override
			protected void onPostExecute(FentalioApiMessage result) {
				if (exception != null) onCallException(exception);
				else onCallFinish(result);
				votingTask = null;
			}
		};
		votingTask.execute();
		return true;
	}
	
	public FentalioApiMessage vote(FentalioObject object, int rating) throws FentalioException {
		return vote(object, rating, null);
	}
	
	/**
	 * A rating outside 1 to 5 (for example 0 or 6) returns null without a request. object must not
	 * be null, since its id is read directly. For id 7 and rating 4 the URL gets
	 * "&voucherid=7&vote=4". A comment is added URL-encoded, and only when it is non-empty.
	 */
	public FentalioApiMessage vote(FentalioObject object, int rating, String comment) throws FentalioException {
		if (rating < 1 || rating > 5) return null;
		FentalioApiMessage res = null;
		JSONObject json = null;
		currentCall = CallType.Vote;
		StringBuilder url = appendUser(constructBaseUrl());
		
		url.append("&voucherid=").append(object.getId());
		url.append("&vote=").append(rating);
		if (comment != null && comment.length() > 0) {
			url.append("&comment="); url = appendEncoded(url, comment);
		}
		
		json = getJSONOutput(url.toString());
		res = parseApiMessage(json);
		if (res == null) res = new FentalioApiMessage();
		// On success only the count and the average are refreshed from the reply; the cached
		// comments and paging stay as they were.
		if (res.getCode() == 1) {
			numVotes = parseVotes(json); averageRating = parseAverageRating(json);
			if (object instanceof Voucher) {
				((Voucher)object).setRating(averageRating);
				((Voucher)object).setRatingsCount(numVotes);
			}
		}
		currentCall = CallType.NotDefined;
		return res;
	}
}
