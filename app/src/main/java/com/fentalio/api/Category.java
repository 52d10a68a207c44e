package com.fentalio.api;

import android.util.Log;

import com.fentalio.FentalioException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class to display a fentalio {@link Voucher} Category.
 * 
 *
 */
public class Category {
	
	/**
	 * Log tag for logging messages.
	 */
	private static final String LOG_TAG = Category.class.getName();
	
	/**
	 * The internal category id. 
	 */
	private long id = -1;
	
	/**
	 * The internal parent category id.
	 */
	private long parentId = -1;
	
	/** 
	 * The category name.
	 */
	private String name = null;
	
	/**
	 * The category description.
	 */
	private String description = null;

	/**
	 * Creates a new Fentalio Category object with the given parameters.
	 * 
	 * @param id The category id.
	 * @param parentId The parent category id.
	 * @param name The category name.
	 */
	public Category(long id, long parentId, String name) {
		// The description is not a constructor parameter; it stays null unless parse() fills it
		// in.
		this.id = id;
		this.parentId = parentId;
		this.name = name;
	}
	
	/**
	 * Constructs a new Fentalio Category object with the given JSON Object.
	 * 
	 * @param jsonObject The JSON Object to parse from.
	 * @return A new Category object.
	 * @throws FentalioException if parsing fails in some way.
	 */
	public static Category parse(JSONObject jsonObject) throws FentalioException {
		// Returned as null when jsonObject is null, instead of throwing.
		Category category = null;
		if (jsonObject != null) {
			try {
				long id = jsonObject.getLong("id");
				// "parent_id" is required; a category without it fails to parse.
				long parentId = jsonObject.getLong("parent_id");
				String name = jsonObject.getString("name");
				String description = jsonObject.getString("description");
				category = new Category(id, parentId, name);
				// Set directly on the field because there is no setter or constructor argument for
				// it.
				category.description = description;
			} catch (JSONException e) {
				String errorMsg = "Got JSONException on parsing Category from " + jsonObject;
				Log.d(LOG_TAG, errorMsg);
				throw new FentalioParseException(errorMsg, e);
			}
		}
		return category;
	}
	
	/**
	 * Two categories are equal when their ids match; hashCode follows the id to match.
	 */
	@Override
	public boolean equals(Object otherObject) {
		if (otherObject instanceof Category) {
			return ((Category) otherObject).id == this.id;
		} else {
			// For non-Category objects this falls back to identity equality from Object.
			return super.equals(otherObject);
		}
	}

	@Override
	public int hashCode() {
		return (int) (id ^ (id >>> 32));
	}
	
	/**
	 * Gets the {@link Category} description message.
	 * 
	 * @return The description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Gets the {@link Category} id.
	 * 
	 * @return The id.
	 */
	public long getId() {
		return id;
	}

	/**
	 * Gets the {@link Category}'s name.
	 * 
	 * @return The name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the {@link Category}'s parent id.
	 * 
	 * @return The id.
	 */
	public long getParentId() {
		return parentId;
	}
}
