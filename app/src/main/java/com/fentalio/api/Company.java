package com.fentalio.api;

import android.graphics.Bitmap;
import android.util.Log;

import com.fentalio.FentalioException;
import com.fentalio.api.controller.ImageController;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Fentalio Company class is a representation of the {@link Company} object in the Fentalio App.
 * 
 *
 */
public class Company {

	
	/**
	 * Log tag for writing log messages.
	 */
	private final static String LOG_TAG = Company.class.getName(); 
	
	/**
	 * The internal id of the company.
	 */
	private long id = 0;
	
	/**
	 * The name of the company.
	 */
	private String name = null;
	
	/**
	 * URL to the company.
	 */
	private String url = null;
	
	/**
	 * Company description.
	 */
	private String description = null;
	
	/**
	 * URL to the Facebook page of the company.
	 */
	private String facebookUrl = null;
	
	/**
	 * ArrayList of image ids.
	 */
	private ArrayList<Long> imageIds = null;
	
	/**
	 * The company logo.
	 */
	private Bitmap logo = null;
	
	/**
	 * The company preview images as ArrayList.
	 */
	private ArrayList<Bitmap> previews = null;
	
	
	/**
	 * The company images as ArrayList.
	 */
	private ArrayList<Bitmap> images = null;
	
	/**
	 * Flag indicating if a logo exists or not.
	 */
	private boolean hasLogo = false;
	
	/**
	 * List of CompanyUpdateListener's (observers) which get notified on Data (image) update.
	 */
	private ArrayList<CompanyUpdateListener> updateListener = null;
	
	/**
	 * Creates a new Fentalio Company object with the given parameters.
	 * 
	 * @param id The id of the company.
	 * @param name The name of the company.
	 * @param url The URL to the company.
	 * @param description The company description.
	 * @param facebookUrl The Facebook URL of the company.
	 * @param imageIds An ArrayList of Image Ids.
	 * @param hasLogo Flag indicating whether the company has a logo or not.
	 */
	public Company(long id, String name, String url, String description,
			String facebookUrl, ArrayList<Long> imageIds, boolean hasLogo) {
		// Previews and images are created only when imageIds is non-null; with null ids they stay
		// null and getImageCount() reports 0.
		super();
		this.id = id;
		this.name = name;
		this.url = url;
		this.description = description;
		this.facebookUrl = facebookUrl;
		this.imageIds = imageIds;
		this.hasLogo = hasLogo;
		
		// Both bitmap lists are padded with nulls to match imageIds, so index i of each list
		// refers to imageIds.get(i) and a null entry means not loaded yet.
		if (this.imageIds != null) {
			int count = imageIds.size();
			this.previews = new ArrayList<Bitmap>(count);
			this.images = new ArrayList<Bitmap>(count);
			for (int i=0; i<imageIds.size(); i++) {
				this.previews.add(i, null);
				this.images.add(i, null);
			}
		}
		
		// Always created so the add, remove and notify methods never meet a null list.
		this.updateListener = new ArrayList<CompanyUpdateListener>();
	}
	
	/**
	 * Constructs a new Fentalio Company object with the given JSONObject.
	 * 
	 * @param jsonObject The JSON Object to parse from.
	 * @return A new Company object.
	 * @throws FentalioException if parsing fails in some way.
	 */
	public static Company parse(JSONObject jsonObject) throws FentalioException {
		Company company = null;
		if (jsonObject != null) {
			try {
				String url = null;
				String description = null;
				String facebookUrl = null;

				long id = jsonObject.getLong("id");
				String name = jsonObject.getString("name");
				// isNull is true for a missing key as well as an explicit JSON null, so both leave
				// the field null rather than the text "null".
				if (!jsonObject.isNull("url")) {
					url = jsonObject.optString("url");
				}
				if (!jsonObject.isNull("description")) {
					description = jsonObject.optString("description");
				}
				if (!jsonObject.isNull("facebook_url")) {
					facebookUrl = jsonObject.optString("facebook_url");
				}
				// A missing "images" array gives null ids, which means no image lists.
				ArrayList<Long> imageIds = parseImageIds(jsonObject.optJSONArray("images"));
				boolean hasLogo = false;
				// The logo flag is any nonzero int; a missing or null "logo" means no logo.
				if (jsonObject.has("logo") && !jsonObject.isNull("logo")) {
					hasLogo = jsonObject.getInt("logo") == 0 ? false : true; 
				}
				
				company = new Company(id, name, url, description, facebookUrl, imageIds, hasLogo);
			} catch (JSONException e) {
				String errorMsg = "Got JSONException on parsing Company from " + jsonObject;
				Log.d(LOG_TAG, errorMsg);
				throw new FentalioParseException(errorMsg, e);
			}
		}
		return company;
	}
	
	
	/**
	 * Parses the ArrayList of image ids from the given JSONArray.
	 * 
	 * @param jsonArray The json array containing the image id array.
	 * @return A ArrayList of image ids or NULL if the JSONArray is NULL.
	 */
	private static ArrayList<Long> parseImageIds(JSONArray jsonArray) throws FentalioException {
		ArrayList<Long> ids = null;
		if (jsonArray != null) {
			int count = jsonArray.length();
			ids = new ArrayList<Long>(count);
			for (int i=0; i<count; i++) {
				try {
					// Each entry must be shaped like {"image":{"id":...}}; one malformed entry
					// fails the whole list.
					long id = jsonArray.getJSONObject(i).getJSONObject("image").getLong("id");
					ids.add(id);
				} catch (JSONException e) {
					String errorMsg = "Got JSONException on parsing Image Id from " + jsonArray;
					Log.d(LOG_TAG, errorMsg);
					throw new FentalioParseException(errorMsg, e);
				}
			}
		}
		return ids;
	}
	
	/**
	 * Add a {@link CompanyUpdateListener} (observer) which gets notified on 
	 * Data (image) update.
	 * 
	 * @param listener The new {@link CompanyUpdateListener}.
	 */
	public void addUpdateListener(CompanyUpdateListener listener) {
		// Listener list changes lock on this object, matching the snapshot taken in onUpdate().
		synchronized (this) {
			updateListener.add(listener);
		}
	}
	
	/**
	 * Equality is by id only; hashCode is not overridden here.
	 */
	@Override
	public boolean equals(Object otherObject) {
		if (otherObject instanceof Company) {
			return ((Company) otherObject).id == this.id;
		} else {
			return super.equals(otherObject);
		}
	}

	/**
	 * Gets the Company description.
	 * 
	 * @return The description.
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * Gets the Company Facebook URL.
	 * 
	 * @return The Facebook URL.
	 */
	public String getFacebookUrl() {
		return facebookUrl;
	}
	
	/**
	 * Gets the Company id.
	 * 
	 * @return The id.
	 */
	public long getId() {
		return id;
	}
	
	/**
	 * Gets the image as Bitmap.
	 * If there is no image loaded yet, the {@link ImageController} is called to load it.
	 * 
	 * @param index The position of the image in imageIds ArrayList.
	 * @param width The image width.
	 * @param height The image height.
	 * @return The image as Bitmap.
	 */
	public Bitmap getImage(int index, int width, int height) {
		// Starts a load through ImageController if needed; the bitmap may still be null when this
		// returns and arrives later through setImage().
		if (!isImageLoaded(index)) {
			ImageController.getInstance().getImage(this, this.imageIds.get(index), width, height);
		}
		return this.images.get(index);
	}
	
	/**
	 * Gets the count of this {@link Company}'s images.
	 * 
	 * @return The count of images.
	 */
	public int getImageCount() {
		// Null ids count as zero images.
		return (imageIds == null) ? 0 : imageIds.size();
	}
	
	/**
	 * Gets the logo as Bitmap.
	 * If there is a logo and it is not loaded yet, the {@link ImageController} is called 
	 * to load it.
	 * 
	 * @return The logo as Bitmap.
	 */
	public Bitmap getLogo() {
		// Without a logo no load is requested and null is returned.
		if (!hasLogo) {
			return null;
		}
		if (!isLogoLoaded()) {
			// May return null while the load is pending; setLogo() later notifies the listeners.
			ImageController.getInstance().getLogo(this);
		}
		return this.logo;
	}
	
	/**
	 * Gets the Company name.
	 * 
	 * @return The name.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Gets the preview image as Bitmap.
	 * If there is no image loaded yet, the {@link ImageController} is called to load it.
	 * 
	 * @param index The position of the preview image in imageIds ArrayList.
	 * @param width The preview image width.
	 * @param height The preview image height.
	 * @return The preview image as Bitmap.
	 */
	public Bitmap getPreview(int index, int width, int height) {
		// Like getImage(), this can return null until setPreview() delivers the bitmap.
		if (!isPreviewLoaded(index)) {
			ImageController.getInstance().getPreview(this, this.imageIds.get(index), width, height);
		}
		return this.previews.get(index);
	}
	
	/**
	 * Gets the Company url.
	 * @return The url.
	 */
	public String getUrl() {
		return url;
	}
	
	/**
	 * Returns if a description exists or not.
	 * 
	 * @return TRUE if the description exists, FALSE if not.
	 */
	public boolean hasDescription() {
		return (this.description != null && this.description.length() > 0)  ? true : false; 
	}
	
	/**
	 * Returns if a Facebook url exists or not.
	 * 
	 * @return TRUE if the Facebook url exists, FALSE if not.
	 */
	public boolean hasFacebookUrl() {
		return (this.facebookUrl != null && this.facebookUrl.length() > 0)  ? true : false; 
	}
	
	/**
	 * Returns if an url exists or not.
	 * 
	 * @return TRUE if the url exists, FALSE if not.
	 */
	public boolean hasUrl() {
		return (this.url != null && this.url.length() > 0)  ? true : false; 
	}
	
	/**
	 * Returns if the given image is loaded or not.
	 * 
	 * @param index The image's index in the images arraylist.
	 * @return TRUE if the image is loaded, FALSE if not.
	 */
	public boolean isImageLoaded(int index) {
		// Guards the null lists when there are no image ids; with ids present, an out-of-range
		// index still throws.
		if (this.getImageCount() == 0) {
			return false;
		}
		return this.images.get(index) != null ? true : false;
	}
	
	/**
	 * Returns if the logo is loaded or not.
	 * 
	 * @return TRUE if the logo is loaded, FALSE if not.
	 */
	public boolean isLogoLoaded() {
		return this.logo != null ? true : false;
	}
	
	/**
	 * Returns if the given preview image is loaded or not.
	 * 
	 * @param index The preview image's index in the previews arraylist.
	 * @return TRUE if the preview image is loaded, FALSE if not.
	 */
	public boolean isPreviewLoaded(int index) {
		if (this.getImageCount() == 0) {
			return false;
		}
		return this.previews.get(index) != null ? true : false;
	}
	
	/**
	 * Notifies each {@link CompanyUpdateListener} that watches for this {@link Company} 
	 * updates.
	 */
	protected void onUpdate() {
		// Listeners are copied under the lock and called outside it, so a listener may add or
		// remove listeners during notification without a ConcurrentModificationException.
		ArrayList<CompanyUpdateListener> listeners = null;
		synchronized (this) {
			listeners = new ArrayList<CompanyUpdateListener>(updateListener);
		}
		for (CompanyUpdateListener listener : listeners) {
			try {
				// One failing listener is logged and skipped so the others are still notified.
				listener.onUpdate(this);
			} catch (Exception e) {
				// Log and ignore any listener exception
				Log.d(LOG_TAG, e.toString());
			}
		}
	}
	
	/**
	 * Removes a {@link CompanyUpdateListener} from the list.
	 * 
	 * @param listener The {@link CompanyUpdateListener} to remove.
	 */
	public void removeUpdateListener(CompanyUpdateListener listener) {
		synchronized (this) {
			updateListener.remove(listener);
		}
	}

	
	/**
	 * Sets the image at the given position.
	 * 
	 * @param imageId The id of the image to set in the image array.
	 * @param image The image to set.
	 */
	public void setImage(long imageId, Bitmap image) {
		// A null bitmap is ignored and never clears a loaded image.
		if (image != null) {
			// Looks the image up by id, not by position; an id not in the list is ignored
			// silently.
			int index = imageIds.indexOf(imageId);
			if (index > -1) {
				this.images.set(index, image);
				onUpdate();
			}
		}
	}
	
	/**
	 * Sets the company logo.
	 * 
	 * @param image The new logo image.
	 */
	public void setLogo(Bitmap image) {
		// Null is ignored, so a loaded logo cannot be reset through this method.
		if (image != null) {
			this.logo = image;
			onUpdate();
		}
	}
	
	/**
	 * Sets the preview image at the given position.
	 * 
	 * @param imageId The id of the preview image to set in the preview image array.
	 * @param image The preview image to set.
	 */
	public void setPreview(long imageId, Bitmap image) {
		if (image != null) {
			// Matched by id, like setImage(); unknown ids cause no update.
			int index = imageIds.indexOf(imageId);
			if (index > -1) {
				this.previews.set(index, image);
				onUpdate();
			}
		}
	}
	
	/**
	 * An interface which can be implemented by other classes to get notified on {@link Company} 
	 * data updates like image reloads or loading.
	 * 
	 *
	 */
	public interface CompanyUpdateListener {
		
		/**
		 * This method is called on {@link Company} data update.
		 * 
		 * @param company The {@link Company} having a data update. This object can be used 
		 * the retrieve the new data.
		 */
		public abstract void onUpdate(Company company);
	}
	
}
