package com.fentalio.api;

import android.util.Log;

import com.fentalio.FentalioException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class representing a comment for a given {@link RedeemableVoucher}.
 * 
 *
 */
public class Comment {

	/**
	 * Log tag for writing log messages.
	 */
	private static final String LOG_TAG = Comment.class.getName();
	
	/**
	 * The username of the comment originator.
	 */
	private String username = null;
	
	/**
	 * The rating of the comment.
	 */
	private int rating = 0;
	
	/**
	 * The date of the comment.
	 */
	private Date date = null;
	
	/**
	 * The comment text.
	 */
	private String comment = null;
	
	/**
	 * Creates a new Fentalio Comment object with the given parameters.
	 * 
	 * @param username The username of the comment originator.
	 * @param rating The rating of the comment.
	 * @param date The date of the comment.
	 * @param comment The comment text.
	 */
	public Comment(String username, int rating, Date date, String comment) {
		super();
		this.username = username;
		this.rating = rating;
		this.date = date;
		this.comment = comment;
	}
	
	/**
	 * Constructs a new Fentalio Comment object with the given JSON Object.
	 * 
	 * @param jsonObject The JSON Object to parse from.
	 * @return A new Comment object.
	 * @throws FentalioException if parsing fails in some way.
	 */
	public static Comment parse(JSONObject jsonObject) throws FentalioException {
		Comment comment = null;
		if (jsonObject != null) {
			try {
				String username = jsonObject.getString("username");
				int rating = jsonObject.getInt("rating");
				// Dates come as day.month.year, so "05.03.2012" parses to 5 March 2012 in the
				// default time zone; a new formatter is built per call.
				Date date = (new SimpleDateFormat("dd.MM.yyyy")).parse(
						jsonObject.getString("date"));
				// The comment text is optional and stays null when the key is absent, so
				// getComment() may return null.
				String comm = null;
				if (jsonObject.has("comment")) {
					comm = jsonObject.getString("comment");
				}
				comment = new Comment(username, rating, date, comm);
			} catch (JSONException e) {
				String errorMsg = "Got JSONException on parsing Comment from " + jsonObject;
				Log.d(LOG_TAG, errorMsg);
				throw new FentalioParseException(errorMsg, e);
			} catch (ParseException e) {
				String errorMsg = "Got ParseException on parsing Comment from " + jsonObject;
				Log.d(LOG_TAG, errorMsg);
				throw new FentalioParseException(errorMsg, e);
			}
		}
		// Null when jsonObject was null.
		return comment;
	}

	/**
	 * Gets the {@link Comment}'s comment message.
	 * 
	 * @return The comment message.
	 */
	public String getComment() {
		return comment;
	}

	/**
	 * Gets the {@link Comment}'s date.
	 * 
	 * @return The date.
	 */
	public Date getDate() {
		return date;
	}

	/**
	 * Gets the {@link Comment}'s rating.
	 * 
	 * @return The rating.
	 */
	public int getRating() {
		return rating;
	}

	/**
	 * Gets the {@link Comment}'s username.
	 * 
	 * @return The username.
	 */
	public String getUsername() {
		return username;
	}
	
}
