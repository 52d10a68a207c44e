package com.fentalio.api;

import android.graphics.Bitmap;
import android.util.Log;

import com.fentalio.FentalioException;
import com.fentalio.api.controller.ImageController;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Fentalio Group class is a representation of the {@link Group} object in the Fentalio App.
 * 
 *
 */
public class Group {

	/**
	 * Log tag for writing log messages.
	 */
	private final static String LOG_TAG = Group.class.getName(); 
	
	/**
	 * The group internal id.
	 */
	private long id = -1;
	
	/**
	 * The group name.
	 */
	private String name = null;
	
	/**
	 * Flag indicating if the user is signed in the group or not.
	 */
	private boolean signedup = false;
	
	/**
	 * The group teaser image.
	 */
	private Bitmap image = null;

	/**
	 * UpdateListener which gets notified on Data (image) update.
	 */
	private GroupUpdateListener updateListener = null;

	/**
	 * Creates a new Fentalio Group object with the given parameters.
	 * 
	 * @param id The unique group id representing the group. Can be used as differentiating Attribute.
	 * @param name The group name.
	 * @param signedup Flag indicating if the user is signed in the group or not.
	 */
	public Group(long id, String name, boolean signedup) {
		super();
		this.id = id;
		this.name = name;
		this.signedup = signedup;
	}
	
	/**
	 * Loads the {@link Group} teaser image. Calls the {@link ImageController}. 
	 */
	private void loadImage() {
		// Asks ImageController to load the teaser; the bitmap arrives later through setTeaser().
		ImageController.getInstance().getGroupTeaser(this);
	}

	/**
	 * Constructs a new Fentalio Group object with the given JSON Object.
	 * 
	 * @param jsonObject The JSON Object to parse from.
	 * @return A new Group object.
	 * @throws FentalioException if parsing fails in some way.
	 */
	public static Group parse(JSONObject jsonObject) throws FentalioException {
		// Null when jsonObject is null.
		Group group = null;
		if (jsonObject != null) {
			try {
				boolean signedup = false;
				
				long id = jsonObject.getLong("id");
				String name = jsonObject.getString("title");
				// Any nonzero "signedup" value means the user is signed up; a missing key throws.
				signedup = jsonObject.getInt("signedup") != 0 ? true : false;

				group = new Group(id, name, signedup);
			} catch (JSONException e) {
				String errorMsg = "Got JSONException on parsing Group from " + jsonObject;
				Log.d(LOG_TAG, errorMsg);
				throw new FentalioParseException(errorMsg, e);
			}
		}
		return group;
	}
	
	/**
	 * Equality is by id only, and setId() can change it after construction; hashCode follows the
	 * id to match.
	 */
	@Override
	public boolean equals(Object otherObject) {
		if (otherObject instanceof Group) {
			return ((Group) otherObject).id == this.id;
		} else {
			return super.equals(otherObject);
		}
	}

	@Override
	public int hashCode() {
		return (int) (id ^ (id >>> 32));
	}
	
	/**
	 * Gets the Group id.
	 * @return The id.
	 */
	public long getId() {
		return id;
	}
	
	/**
	 * Gets the group teaser image as Bitmap.
	 * If the image is not loaded yet, the {@link ImageController} is called to load it.
	 * 
	 * @return The group teaser image as Bitmap.
	 */
	public Bitmap getImage() {
		// A load is requested each time this is called while the image is null, so it may return
		// null until setTeaser() runs.
		if (!isImageLoaded()) {
			loadImage();
		}
		return image;
	}
	
	/**
	 * Gets the Group name.
	 * 
	 * @return The name.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Returns if the {@link Group} teaser image is loaded or not.
	 * 
	 * @return TRUE if the group teaser is loaded, FALSE if not.
	 */
	public boolean isImageLoaded() {
		return image != null ? true : false;
	}
	
	/**
	 * Gets if the user is signed up the {@link Group} or not.
	 * 
	 * @return True if the user is signed up, False if not.
	 */
	public boolean isSignedup() {
		return signedup;
	}

	/**
	 * Notifies the {@link GroupUpdateListener} that watches for this {@link Group} 
	 * updates.
	 */
	protected void onUpdate() {
		// Only one listener is kept; setUpdateListener() replaces any earlier one.
		if (updateListener != null) {
			updateListener.onUpdate(this);
		}
	}
	
	/**
	 * Removes the {@link GroupUpdateListener} if it is the given one.
	 * 
	 * @param listener The {@link GroupUpdateListener} to remove.
	 */
	public void removeUpdateListener(GroupUpdateListener listener) {
		// Cleared only when the given listener is the one currently registered, so a stale caller
		// cannot remove a newer listener.
		if (updateListener != null && listener != null && listener.equals(updateListener)) {
			updateListener = null;
		}
	}
	
	/**
	 * Resets the group teaser image so it gets loaded again next time.
	 */
	public void resetTeaser() {
		// Setting null also notifies the listener, and the next getImage() triggers a reload.
		setTeaser(null);
	}

	/**
	 * Sets the {@link Group} id.
	 * 
	 * @param id The id to set.
	 */
	public void setId(long id) {
		this.id = id;
	}
	
	/**
	 * Sets the {@link Group} name.
	 * 
	 * @param name The name to set.
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Sets the {@link Group} signed-up state.
	 * 
	 * @param signedup The signed-up state.
	 */
	public void setSignedup(boolean signedup) {
		this.signedup = signedup;
	}
	
	/**
	 * Sets the group teaser image.
	 * 
	 * @param image The teaser image of the {@link Group}.
	 */
	public void setTeaser(Bitmap image) {
		// Notifies the listener even when the image is null.
		this.image = image;
		onUpdate();
	}
	
	/**
	 * Replaces any existing listener; passing null turns notifications off.
	 */
	public void setUpdateListener(GroupUpdateListener updateListener) {
		this.updateListener = updateListener;
	}
	
	/**
	 * An interface which can be implemented by other classes to get notified on {@link Group} data
	 * updates like image reloads or loading.
	 * 
	 *
	 */
	public interface GroupUpdateListener {
		
		/**
		 * This method is called on {@link Group} data update.
		 * 
		 * @param group The {@link Group} having a data update. This object can be used 
		 * the retrieve the new data.
		 */
		public abstract void onUpdate(Group group);
	}
}
