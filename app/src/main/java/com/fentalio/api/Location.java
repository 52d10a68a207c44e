/*
 * Represents one address of a company, parsed from JSON, with coordinates, optional contact data,
 * opening hours and lazily loaded pictures. The list of image ids fixes the slots of two parallel
 * bitmap lists, one for previews and one for full images. The getters ask ImageController for a
 * missing bitmap and return whatever the slot holds at that moment. The setters store an arriving
 * bitmap in the slot whose id matches and notify the registered LocationUpdateListeners. The
 * listener list is guarded by the instance lock.
 */
package com.fentalio.api;

import android.graphics.Bitmap;
import android.util.Log;

import com.fentalio.FentalioException;
import com.fentalio.api.controller.ImageController;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Location {
	// # INTERFACE ###############################################################
	public interface LocationUpdateListener {
		public void onUpdate(Location location);
	}
	
	
	// # CLASS ###################################################################
	private static final String LOG_TAG = Location.class.getName();
	
	
	public static Location parse(JSONObject json) throws FentalioException {
		Location location = null;
		if (json != null) {
			try {
				// Only these five keys are required; the rest may be missing or JSON null.
				long id = json.getLong("id");
				double latitude = json.getDouble("lat");
				double longitude = json.getDouble("lng");
				String street = json.getString("street");
				String zipCity = json.getString("zipCity");
				long companyId = 0;
				// isNull is true both for a missing key and for an explicit JSON null, so either
				// case leaves companyId at 0, which hasCompanyId reports as absent.
				if (!json.isNull("company_id")) {
					companyId = json.optLong("company_id");
				}
				// A missing or JSON-null name, phone or email becomes Java null rather than a
				// string.
				String name = json.isNull("name") ? null : json.optString("name");
				String phone = json.isNull("phone") ? null : json.optString("phone");
				String email = json.isNull("email") ? null : json.optString("email");
				WeeklyHours openingHours = WeeklyHours.parse(json.optJSONArray("openinghours"), "openinghour");
				// Stays null when "images" is missing, which leaves the location without image
				// slots.
				ArrayList<Long> images = parseImageIds(json.optJSONArray("images"));
				
				boolean hasLogo = false;
				if (json.has("logo")) {
					// The logo flag is true only when "logo" is present, not null and a nonzero
					// integer; otherwise getLogo never requests a logo.
					hasLogo = json.isNull("logo") ? false : json.getInt("logo") == 0 ? false : true;
				}
				
				location = new Location(id, latitude, longitude, street, zipCity,
										companyId, name, phone, email, openingHours, images, hasLogo);
			} catch (JSONException e) {
				String error = "Got JSONException on parsing Location from " + json;
				Log.d(LOG_TAG, error);
				throw new FentalioParseException(error, e);
			}
		}
		return location;
	}
	
	/**
	 * Each array element must be an object whose "image" object holds an "id". The first malformed
	 * element aborts with FentalioParseException and discards the ids read so far.
	 */
	private static ArrayList<Long> parseImageIds(JSONArray jsonArr) throws FentalioException {
		ArrayList<Long> ids = null;
		if (jsonArr != null) {
			int count = jsonArr.length();
			ids = new ArrayList<Long>(count);
			for (int i = 0; i < count; i++) {
				try {
					ids.add(jsonArr.getJSONObject(i).getJSONObject("image").getLong("id"));
				} catch (JSONException e) {
					String error = "Got JSONException on parsing Image Id from " + jsonArr;
					Log.d(LOG_TAG, error);
					throw new FentalioParseException(error, e);
				}
			}
			
		}
		return ids;
	}
	
	// # INSTANCE
	private long id = 0;
	private double latitude = 0d;
	private double longitude = 0d;
	private String street = null;
	private String zipCity = null;
	
	private long companyId = 0;
	private String name = null;
	private String phone = null;
	private String email = null;
	private WeeklyHours openingHours = null;
	
	private ArrayList<Long> imageIds = null;
	private Bitmap logo = null;
	private ArrayList<Bitmap> previews = null;
	private ArrayList<Bitmap> images = null;
	
	boolean hasLogo = false; // only if a logo was found, we try to fetch it!
	
	/**
	 * Guarded by synchronized(this) for add, remove and the copy taken in onUpdate.
	 */
	private ArrayList<LocationUpdateListener> updateListener = null;
	
	// # Constructor
	public Location(long id, double latitude, double longitude, String street, String zipCity) {
		// Public constructor for a bare address, with no company, contact data, hours, images or
		// logo.
		this(id, latitude, longitude, street, zipCity, 0, null, null, null, null, null, false);
	}
	
	private Location(	long id, double latitude, double longitude, String street, String zipCity,
						long companyId, String name, String phone, String email, WeeklyHours openingHours,
						ArrayList<Long> imageIds, boolean hasLogo) {
		super();
		
		this.id = id;
		this.latitude = latitude;
		this.longitude = longitude;
		this.street = street;
		this.zipCity = zipCity;
		
		this.companyId = companyId;
		this.name = name;
		this.phone = phone;
		this.email = email;
		this.openingHours = openingHours;
		
		this.imageIds = imageIds;
		this.hasLogo = hasLogo;
		
		// Pre-fills both lists with one null per id so that setImage and setPreview can replace a
		// slot by index; without this, set would throw on an empty list. The position of an id in
		// imageIds is its position in both lists.
		if (imageIds != null) {
			int count = imageIds.size();
			previews = new ArrayList<Bitmap>(count);
			images = new ArrayList<Bitmap>(count);
			for (int i = 0; i < count; i++) {
				previews.add(i, null);
				images.add(i, null);
			}
		}
		
		updateListener = new ArrayList<LocationUpdateListener>();
	}
	
	
	// ######################################################################################
	// ##                                                                                  ##
	// ##                            Access                                                ##
	// ##                                                                                  ##
	// ######################################################################################
	public void addUpdateListener(LocationUpdateListener listener) {
		synchronized (this) {
			updateListener.add(listener);
		}
	}
	
	public long getCompanyId() {
		return companyId;
	}
	
	public String getEmail() {
		return email;
	}
	
	public long getId() {
		return id;
	}
	
	/**
	 * index must be below getImageCount. If the slot is empty, ImageController is asked for the
	 * image, and whatever the slot then holds is returned, which can still be null until setImage
	 * stores the bitmap.
	 */
	public Bitmap getImage(int index, int width, int height) {
		if (!isImageLoaded(index)) {
			ImageController.getInstance().getImage(this, imageIds.get(index), width, height);
		}
		return images.get(index);
	}
	
	public int getImageCount() {
		if (imageIds == null) { // still be safe
			return 0;
		}
		return imageIds.size();
	}
	
	public double getLatitude() {
		return latitude;
	}
	
	public Bitmap getLogo() {
		// When parsing found no logo flag, no request is made and null is returned.
		if (!hasLogo) {
			// no logo ...
			return null;
		}
		if (!isLogoLoaded()) {
			ImageController.getInstance().getLogo(this);
		}
		return logo;
	}
	
	public double getLongitude() {
		return longitude;
	}
	
	public String getName() {
		return name;
	}
	
	public WeeklyHours getOpeningHours() {
		return openingHours;
	}
	
	public String getPhone() {
		return phone;
	}
	
	/**
	 * Same lookup as getImage but on the preview list; the width and height are passed to
	 * ImageController with the request.
	 */
	public Bitmap getPreview(int index, int width, int height) {
		if (!isPreviewLoaded(index)) {
			ImageController.getInstance().getPreview(this, imageIds.get(index), width, height);
		}
		return previews.get(index);
	}
	
	public String getStreet() {
		return street;
	}
	
	public String getZipCity() {
		return zipCity;
	}
	
	public boolean hasCompanyId() {
		// Zero, which is the parse default for a missing id, and negative values both count as no
		// company.
		if (companyId > 0) {
			return true;
		}
		return false;
	}
	
	public boolean hasEmail() {
		if (email != null && email.length() > 0) {
			return true;
		}
		return false;
	}
	
	public boolean hasName() {
		if (name != null && name.length() > 0) {
			return true;
		}
		return false;
	}
	
	public boolean hasOpeningHours() {
		if (openingHours != null && openingHours.hasWeeklyHours()) {
			return true;
		}
		return false;
	}
	
	public boolean hasPhone() {
		if (phone != null && phone.length() > 0) {
			return true;
		}
		return false;
	}
	
	public boolean hasStreet() {
		if (street != null && street.length() > 0) {
			return true;
		}
		return false;
	}
	
	public boolean hasZipCity() {
		if (zipCity != null && zipCity.length() > 0) {
			return true;
		}
		return false;
	}
	
	public boolean isImageLoaded(int index) {
		// Guards against a location parsed without images, whose bitmap lists are null.
		if (getImageCount() == 0) {
			return false;
		}
		if (images.get(index) != null) {
			return true;
		}
		return false;
	}
	
	public boolean isLogoLoaded() {
		if (logo != null) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isPreviewLoaded(int index) {
		if (getImageCount() == 0) {
			return false;
		}
		if (previews.get(index) != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Copies the listener list under the lock, then calls the listeners outside it. A listener may
	 * therefore add or remove listeners during its callback, and a slow callback does not block
	 * registration. An exception thrown by one listener is logged, and the remaining listeners are
	 * still called.
	 */
	protected void onUpdate() {
		ArrayList<LocationUpdateListener> copy = null;
		synchronized (this) {
			copy = new ArrayList<Location.LocationUpdateListener>(updateListener);
		}
		for (LocationUpdateListener listener : copy) {
			try {
				listener.onUpdate(this);
			} catch (Exception e) {
				Log.d(LOG_TAG, e.toString());
			}
		}
	}
	
	public void removeUpdateListener(LocationUpdateListener listener) {
		synchronized (this) {
			updateListener.remove(listener);
		}
	}
	
	public void setImage(long id, Bitmap image) {
		if (image != null) {
			// The long id is boxed to Long, whose equals compares values, so the lookup finds the
			// matching slot. An unknown id or a null bitmap is ignored without notifying
			// listeners, and with duplicate ids only the first slot is filled.
			int index = imageIds.indexOf(id);
			if (index > -1) {
				images.set(index, image);
				onUpdate();
			}
		}
	}
	
	public void setLogo(Bitmap bitmap) {
		// A null bitmap is ignored, so the logo stays unloaded and listeners are not notified.
		if (bitmap != null) {
			logo = bitmap;
			onUpdate();
		}
	}
	
	public void setPreview(long id, Bitmap image) {
		if (image != null) {
			int index = imageIds.indexOf(id);
			if (index > -1) {
				previews.set(index, image);
				onUpdate();
			}
		}
	}
	
}
