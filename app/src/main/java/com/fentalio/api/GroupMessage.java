package com.fentalio.api;

import android.util.Log;

import com.fentalio.FentalioException;
import com.fentalio.api.controller.ImageController;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class representing a {@link GroupMessage} in the Fentalio App.
 * 
 *
 */
public class GroupMessage extends FentalioObject {
	
	/**
	 * Log tag for logging messages.
	 */
	private static final String LOG_TAG = GroupMessage.class.getName();
	
	/**
	 * The id of the group the {@link GroupMessage} is connected to.
	 */
	protected long groupId = -1;
	
	/**
	 * The group the {@link GroupMessage} is connected to.
	 */
	protected String group = null;

	/**
	 * The message title.
	 */
	protected String title = null;
	
	/**
	 * The message text.
	 */
	protected String text = null;
	
	/**
	 * Creates a new Fentalio GroupMessage object with the given parameters. 
	 * 
	 * @param id The unique id representing the object.
	 * @param groupId The id of the group the {@link GroupMessage} is connected to.
	 * @param group The group the {@link GroupMessage} is connected to.
	 * @param title The message title.
	 * @param text The message text.
	 */
	public GroupMessage(long id, long groupId, String group, String title, String text) {
		// The type is fixed to GroupMessage for every instance.
		super(FentalioType.GroupMessage, id);
		this.groupId = groupId;
		this.group = group;
		this.title = title;
		this.text = text;
	}
	
	/**
	 * Constructs a new Fentalio GroupMessage object with the given JSON Object.
	 * 
	 * @param jsonObject The JSON Object to parse from.
	 * @return A new GroupMessage object.
	 * @throws FentalioException if parsing fails in some way.
	 */
	public static GroupMessage parseGroupMessage(JSONObject jsonObject) throws FentalioException {
		GroupMessage message = null;
		// Unlike the other parsers, there is no null check here: a null jsonObject throws
		// NullPointerException rather than returning null.
		try {
			long id = jsonObject.getLong("id");
			long groupId = jsonObject.getLong("groupId");
			String group = jsonObject.getString("group");
			String title = jsonObject.getString("title");
			String text = jsonObject.getString("text");
			// All five fields are required; any missing key fails the parse.
			message = new GroupMessage(id, groupId, group, title, text);
		} catch (JSONException e) {
			String errorMsg = "Got JSONException on parsing GroupMessage from " + jsonObject;
			Log.d(LOG_TAG, errorMsg);
			throw new FentalioParseException(errorMsg, e);
		}
		return message;
	}

	/**
	 * Constructs a new Fentalio GroupMessage object with the given JSON Object.
	 * 
	 * @param jsonObject The JSON Object to parse from.
	 * @return A new GroupMessage object.
	 * @throws FentalioException if parsing fails in some way.
	 */
	public static FentalioObject parse(JSONObject jsonObject) throws FentalioException {
		return parseGroupMessage(jsonObject);
	}

	/**
	 * Equality is by id only; hashCode is not overridden here.
	 */
	@Override
	public boolean equals(Object otherObject) {
		if (otherObject instanceof GroupMessage) {
			return ((GroupMessage) otherObject).id == this.id;
		} else {
			return super.equals(otherObject);
		}
	}
	
	/**
	 * Gets the {@link GroupMessage}'s group.
	 * 
	 * @return The group.
	 */
	public String getGroup() {
		return group;
	}

	/**
	 * Gets the {@link GroupMessage}'s group id.
	 * 
	 * @return The group id.
	 */
	public long getGroupId() {
		return groupId;
	}
	
	/**
	 * Gets the {@link GroupMessage}'s message.
	 * 
	 * @return The message.
	 */
	public String getText() {
		return text;
	}
	
	/**
	 * Gets the {@link GroupMessage}'s title.
	 * 
	 * @return The title.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Loads the {@link GroupMessage} teaser image. Calls the {@link ImageController}. 
	 */
	@Override
	protected void loadTeaser() {
		// The teaser is loaded through ImageController and delivered asynchronously.
		ImageController.getInstance().getTeaser(this);
	}
	
}
