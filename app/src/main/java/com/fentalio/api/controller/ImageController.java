package com.fentalio.api.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.fentalio.api.Company;
import com.fentalio.api.Group;
import com.fentalio.api.GroupMessage;
import com.fentalio.api.Location;
import com.fentalio.api.UrlDeal;
import com.fentalio.api.FentalioConnectionFailedException;
import com.fentalio.api.FentalioObject;
import com.fentalio.api.Voucher;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.RejectedExecutionException;

/**
 * The Class ImageController.
 */
public class ImageController extends FentalioApiController {
	
	/** The Constant LOG_TAG. */
	private static final String LOG_TAG = ImageController.class.getName();

	/** The Constant BASE_IMAGE_URL. */
	private static final String BASE_IMAGE_URL = "https://pictures.dealserver.example/";

	/** The instance. */
	private static ImageController instance = null;
	
	/**
	 * The bitmapCache.
	 * This stores all loaded bitmaps to reduce count of http-requests
	 * 
	 * Long = FentalioId
	 * Class<?> = CachedBitmap subclass (type of Bitmap, means teaser, thumbnail, etc.)
	 * CachedBitmap = The cached bitmap with its bound objects
	 * 
	 * On get/loadBitmap, the given FentalioId and Type will be queried and the Cache
	 * returns the cached bitmap, if present.
	 * 
	 */
	private HashMap<Long, HashMap<Class<?>, CachedBitmap>> bitmapCache;
	
	/**
	 * 
	 * Bitmap types currently loading per fentalio id, so that
	 * #loadCachedBitmap does not start two loading tasks for the same bitmap.
	 * 
	 */
	private HashMap<Long, HashSet<Class<?>>> bitmapCacheInProgress;
	
	private ArrayList<CachedBitmap> garbageList;

	/** The current call. */
	private CallType currentCall = CallType.NotDefined;

	/**
	 * Instantiates a new image controller.
	 *
	 * @param ctx the context
	 */
	private ImageController(Context ctx) {
		super(ctx);
		this.bitmapCache = new HashMap<Long, HashMap<Class<?>, CachedBitmap>>();
		this.bitmapCacheInProgress = new HashMap<Long, HashSet<Class<?>>>();
		this.garbageList = new ArrayList<CachedBitmap>();
	}

	/**
	 * Append call url.
	 *
	 * @param url the url
	 * @param call the call
	 * @return the string builder
	 */
	private StringBuilder appendCallUrl(StringBuilder url, CallType call) {
		// A null or NotDefined call leaves the URL unchanged.
		if (call != null) {

			switch (call) {

			case CompanyImage:
				url.append("companies/mobile_showimage");
				break;

			case CompanyLogo:
				url.append("companies/mobile_showlogo");
				break;

			case CompanyPreview:
				url.append("companies/mobile_showpreview");
				break;

			case GroupTeaser:
				url.append("mobilegroups/mobile_groupimage");
				break;

			case Image:
				url.append("vouchers/mobile_showvoucher");
				break;

			case LocationImage:
				url.append("locations/mobile_showimage");
				break;

			case LocationLogo:
				url.append("locations/mobile_showlogo");
				break;

			case LocationPreview:
				url.append("locations/mobile_showpreview");
				break;

			case PromotionTeaser:
				url.append("promotions/mobile_promoimage");
				break;

			case Teaser:
				url.append("vouchers/mobile_showteaser");
				break;

			case Thumbnail:
				url.append("vouchers/mobile_showthumb");
				break;
				
			case ProviderLogoBig:
				url.append("providers/mobile_showprovider");
				break;
			
			default:
				// nothing to do...
				break;

			}
		}
		return url;
	}
	
	/**
	 * Frees memory when decoding runs out of heap. It evicts the oldest cached bitmaps and then
	 * asks for a garbage collection, so that the next decode attempt has room.
	 */
	private void cleanupCache() {
		// Checks for an empty list without the lock. A concurrent add can make this test stale,
		// which at worst skips one cleanup pass.
		if(garbageList.isEmpty()) // no old bitmaps in cache, no cleanup needed...
			return;
		
		Log.d(LOG_TAG, "start cleaning cache");
		// Holds the garbageList lock for the whole batch and takes the bitmapCache lock inside it,
		// one entry at a time. The load callback takes these two locks one after the other and
		// never nests them, so the two paths cannot deadlock on each other.
		synchronized (garbageList) {
			// Takes the oldest entries, in insertion order, as the batch to drop: at most 4, and
			// one fewer than the list holds when that is 4 or less. With 3 entries this removes 2,
			// and with 10 entries it removes 4. With a single entry the sublist is empty, so
			// nothing is freed.
			ArrayList<CachedBitmap> removeElems = new ArrayList<ImageController.CachedBitmap>(garbageList.subList(0, (5-1 < garbageList.size() ? 5-1 : garbageList.size()-1)));
			for(final CachedBitmap b : removeElems) {
				synchronized (bitmapCache) {
					// Removes the entry only from its own type slot, and only while the slot still
					// holds this entry (not a newer one loaded after removeBitmap), and drops the
					// per-id map once it is empty, so getBitmap never sees an empty inner map for
					// an id.
					if(bitmapCache.containsKey(b.objectId) && bitmapCache.get(b.objectId).get(b.getClass()) == b) {
						HashMap<Class<?>, CachedBitmap> c = bitmapCache.get(b.objectId);
						c.remove(b.getClass());
						if(c.isEmpty())
							bitmapCache.remove(b.objectId);
					}
				}
				// Resets the bitmap on every bound object, so views holding those objects stop
				// referencing the evicted bitmap and it can be collected.
				b.unbindAllObjects();
				garbageList.remove(b);
			}
		}
		
		System.gc();
		Log.d(LOG_TAG, "cleaning cache finished");
	}
	
	/**
	 * Creates the instance.
	 *
	 * @param ctx the ctx
	 * @return the image controller
	 */
	public static ImageController createInstance(Context ctx) {
		// Double-checked creation. The first caller's context is used, and later calls return the
		// existing instance and ignore their context.
		if (instance == null) {
			synchronized (ImageController.class) {
				if (instance == null)
					instance = new ImageController(ctx);
			}
		}
		return instance;
	}

	/**
	 * Static method to get decoded Bitmap from an URL
	 * 
	 * Only called from LoadAsyncBitmapTask tasks.
	 * 
	 * @param url the url to decode as bitmap
	 * 
	 * @return Bitmap the decoded bitmap otherwise null
	 * 
	 * @throws FentalioConnectionFailedException the fentalio connection failed exception
	 */
	private static Bitmap decodeBitmap(String url) throws FentalioConnectionFailedException {
		// Returns null when the stream does not decode as an image. Only an IOException is turned
		// into FentalioConnectionFailedException.
		Bitmap bitmap = null;
		URL aURL;

		try {
			aURL = new URL(url);
			URLConnection conn = aURL.openConnection();
			InputStream in = conn.getInputStream();
			try {
				bitmap = BitmapFactory.decodeStream(in);
			} finally {
				// Closed also when decoding throws, e.g. OutOfMemoryError before a retry.
				in.close();
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, "IOException loading bitmap " + e.getMessage(), e);
			throw new FentalioConnectionFailedException(e);
		}

		return bitmap;
	}

	/**
	 * Retrieves the bitmap if it's already in cache
	 * 
	 * @param object The target fentalio object to retrieve the bitmap
	 * @param cachedBitmapType The kind of bitmap (teaser, thumbnail, image)
	 * @return Bitmap the requested bitmap or null
	 */
	private Bitmap getBitmap(final FentalioObject object, final Class<?> cachedBitmapType) {
		
		// Returns null on a cache miss. On a hit it also binds the given object, so that this
		// instance receives the bitmap through its setter too.
		Bitmap val = null;
		
		synchronized (bitmapCache) {
			if(bitmapCache.containsKey(object.getId())) {
				HashMap<Class<?>, CachedBitmap> ca = bitmapCache.get(object.getId());
				if(ca.containsKey(cachedBitmapType)) {
					CachedBitmap c = ca.get(cachedBitmapType);
					val = c.getBitmap();
					c.bindObject(object);
				}
			}
		}
		
		return val;
	}
	
	/**
	 * Gets the single instance of ImageController.
	 *
	 * @return single instance of ImageController
	 */
	public static ImageController getInstance() {
		return instance;
	}

	/**
	 * Gets the single instance of ImageController.
	 *
	 * @param context the context
	 * @return single instance of ImageController
	 */
	public static ImageController getInstance(Context context) {
		// Returns null until createInstance has run.
		if (instance != null)
			instance.updateContext(context);
		return instance;
	}
	
	private boolean isCachedBitmapLoading(final FentalioObject object, final Class<?>cachedBitmapType) {
		synchronized (bitmapCacheInProgress) {
			return (bitmapCacheInProgress.containsKey(object.getId()) && bitmapCacheInProgress.get(object.getId()).contains(cachedBitmapType));
		}
	}

	/**
	 * Runs the asynchonous bitmap loading
	 * 
	 * @param object The fentalio object
	 * @param cachedBitmapType The requested bitmap (CachedTeaser, CachedPromotionTeaser, CachedThumbnail, CachedImage)
	 * @param url The url to load the bitmap from
	 */
	private void loadCachedBitmap(final FentalioObject object, final Class<?> cachedBitmapType, final String url) {
		
		// Checks the in-progress flag without taking the lock, as a quick exit. The locked block
		// below checks again, because another caller can mark the same id and type in between.
		if(isCachedBitmapLoading(object, cachedBitmapType))
			return;
		
		synchronized (bitmapCacheInProgress) {
			HashSet<Class<?>> ss;
			
			if(bitmapCacheInProgress.containsKey(object.getId()))
				ss = bitmapCacheInProgress.get(object.getId());
			else {
				ss = new HashSet<Class<?>>();
				bitmapCacheInProgress.put(object.getId(), ss);
			}
			
			// The second check, made under the lock, is the one that guarantees at most one task
			// per id and type.
			if(ss.contains(cachedBitmapType)) // again the double-call-workaround
				return;
			else
				ss.add(cachedBitmapType);
		}
				
		// The caller receives null now. Once the load finishes, the bitmap reaches the object
		// through bindObject instead.
		try {
			new LoadAsyncBitmapTask(new OnLoadAsyncBitmapFinishedListener() {
				
				public void onLoadAsyncBitmapFinished(Bitmap result) {
					if(result != null) {
						CachedBitmap c = null;
						synchronized (bitmapCache) {
							
							HashMap<Class<?>, CachedBitmap> s;
														
							if(bitmapCache.containsKey(object.getId()))
								s = bitmapCache.get(object.getId());
							else {
								s = new HashMap<Class<?>, ImageController.CachedBitmap>();
								bitmapCache.put(object.getId(), s);
							}
							
							// If an entry for this type already exists, the new bitmap is
							// discarded and the existing entry is kept. This keeps one
							// CachedBitmap per id and type.
							if(!s.containsKey(cachedBitmapType)) {
								try {
									// Each CachedBitmap subclass is an inner class, so its
									// constructor takes the enclosing ImageController as its first
									// parameter. The type passed in must declare a public
									// constructor of the form (Bitmap, FentalioObject), otherwise
									// this lookup fails. In that case the failure is only printed
									// and nothing is cached.
									Constructor<?> co = cachedBitmapType.getConstructor(ImageController.class, Bitmap.class, FentalioObject.class);
									c = (CachedBitmap) co.newInstance(ImageController.this, result, object);
									s.put(cachedBitmapType, c);
								} catch (SecurityException e) {
									e.printStackTrace();
								} catch (NoSuchMethodException e) {
									e.printStackTrace();
								} catch (IllegalArgumentException e) {
									e.printStackTrace();
								} catch (InstantiationException e) {
									e.printStackTrace();
								} catch (IllegalAccessException e) {
									e.printStackTrace();
								} catch (InvocationTargetException e) {
									e.printStackTrace();
								}
							}
						}
						// Only newly created entries join the eviction queue, appended at the
						// tail, so the list stays ordered from oldest to newest.
						if(c != null)
							synchronized (garbageList) {
								garbageList.add(garbageList.size(), c);
							}
					}
					// Clears the in-progress mark whether the load succeeded or not. Without this,
					// a failed load would block every later request for the same bitmap.
					clearCachedBitmapLoading(object, cachedBitmapType);
				}
			}).execute(url);
		}
		catch(RejectedExecutionException e) {
			Log.d(LOG_TAG, "caught RejectedExecutionException on loading cached bitmap. too many simultaneous threads, skip loading...");
			// Clears the in-progress mark set above, so a later request loads the bitmap.
			clearCachedBitmapLoading(object, cachedBitmapType);
		}
	}

	/**
	 * Clears the in-progress mark of a load that has ended or never started, and drops the id's
	 * set once it is empty.
	 */
	private void clearCachedBitmapLoading(FentalioObject object, Class<?> cachedBitmapType) {
		synchronized (bitmapCacheInProgress) {
			if(bitmapCacheInProgress.containsKey(object.getId())) {
				HashSet<Class<?>> ss = bitmapCacheInProgress.get(object.getId());
				if(ss.contains(cachedBitmapType))
					ss.remove(cachedBitmapType);
				if(ss.isEmpty())
					bitmapCacheInProgress.remove(object.getId());
			}
		}
	}
	
	/**
	 * Removes the entry from the cache and resets the bitmap on every object it was bound to. The
	 * entry stays in garbageList until cleanupCache reaches it, and by then it has no bindings
	 * left.
	 */
	private void removeBitmap(FentalioObject object, Class<?> cachedBitmapType) {
		synchronized (bitmapCache) {
			if(bitmapCache.containsKey(object.getId())) {
				HashMap<Class<?>, CachedBitmap> s = bitmapCache.get(object.getId());
				
				if(s.containsKey(cachedBitmapType)) {
					CachedBitmap b = s.get(cachedBitmapType);
					s.remove(cachedBitmapType);
					if(s.isEmpty())
						bitmapCache.remove(object.getId());
					b.unbindAllObjects();
				}
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.fentalio.api.controller.FentalioApiController#appendCallUrl(java.lang.StringBuilder)
	 */
	@Override
	protected StringBuilder appendCallUrl(StringBuilder url) {
		return appendCallUrl(url, currentCall);
	}

	/* (non-Javadoc)
	 * @see com.fentalio.api.controller.FentalioApiController#constructBaseUrl()
	 */
	@Override
	protected StringBuilder constructBaseUrl() {
		
		// The path comes from currentCall. When it is NotDefined, no path is appended and the
		// query follows the host directly.
		StringBuilder builder = appendCallUrl(new StringBuilder(BASE_IMAGE_URL));
		builder.append("?version=").append(version)
				.append("&platform=").append("android")
				.append("&output_type=").append("JSON")
				.append("&language=").append(language)
				.append("&label=").append(label);
		return builder;
	}

	/**
	 * Start loading of the teaser Bitmap of a given group
	 * 
	 * @param group
	 *            the group
	 *            
	 */
	public void getGroupTeaser(final Group group) {

		// constructBaseUrl reads currentCall, so it is set just for that call and reset right
		// after. This shared field is not locked, so concurrent builders could mix up their paths.
		currentCall = CallType.GroupTeaser;
		StringBuilder builder = constructBaseUrl();
		currentCall = CallType.NotDefined;

		builder.append("&groupId=").append(group.getId());
		
		// These loads bypass the cache and the in-progress tracking, so repeated calls each start
		// a download.
		try {
			new LoadAsyncBitmapTask(new OnLoadAsyncBitmapFinishedListener() {
				
				public void onLoadAsyncBitmapFinished(Bitmap result) {
					if(result != null)
						group.setTeaser(result);
				};
			}).execute(builder.toString());
		}
		catch(RejectedExecutionException e) {
			Log.d(LOG_TAG, "caught RejectedExecutionException on loading cached bitmap. too many simultaneous threads, skip loading...");
		}
	}
	
	/**
	 * Returns the detailed image of the given voucher.
	 *
	 * @param voucher the voucher to load the image from
	 * @param width the width
	 * @param height the height
	 * @return the image, otherwise null
	 */
	public Bitmap getImage(final Voucher voucher, int width, int height) {
		// On a cache miss, this returns null and starts a load. The bitmap is then delivered
		// through voucher.setImage.
		Bitmap bitmap = getBitmap(voucher, CachedImage.class);
		if (bitmap == null) {
			
			currentCall = CallType.Image;
			StringBuilder builder = constructBaseUrl();
			currentCall = CallType.NotDefined;

			builder.append("&voucherid=").append(voucher.getId());
			// The width and height parameters are sent only when positive, so 0 or a negative
			// value leaves the size to the server.
			if (width > 0)
				builder.append("&width=").append(width);
			if (height > 0)
				builder.append("&height=").append(height);

			long imageId = voucher.getImageId();
			// Appends the image id only when it is not negative.
			if (imageId > -1)
				builder.append("&id=").append(imageId);

			// The width and height are not part of the cache key, so a cached image is returned
			// whatever size is requested here.
			loadCachedBitmap(voucher, CachedImage.class, appendUser(builder).toString());
		}
		return bitmap;
	}

	/**
	 * Start loading of the detailed Bitmap of a given company
	 * 
	 * @param company
	 * @param imageId
	 * @param width
	 * @param height
	 * 
	 */
	public void getImage(final Company company, final long imageId, int width, int height) {
		currentCall = CallType.CompanyImage;
		StringBuilder builder = constructBaseUrl();
		currentCall = CallType.NotDefined;

		builder.append("&company_id=").append(company.getId());
		builder.append("&image_id=").append(imageId);
		if (width > 0)
			builder.append("&width=").append(width);
		if (height > 0)
			builder.append("&height=").append(height);

		try {
			new LoadAsyncBitmapTask(new OnLoadAsyncBitmapFinishedListener() {
				
				public void onLoadAsyncBitmapFinished(Bitmap result) {
					if(result != null)
						company.setImage(imageId, result);
				};
			}).execute(builder.toString());
		}
		catch(RejectedExecutionException e) {
			Log.d(LOG_TAG, "caught RejectedExecutionException on loading cached bitmap. too many simultaneous threads, skip loading...");
		}
	}
	
	/**
	 * Start loading of the detailed Bitmap of a location
	 * 
	 * @param location the location
	 * @param imageId
	 * @param width
	 * @param height
	 * 
	 */
	public void getImage(final Location location, final long imageId, int width, int height) {
		currentCall = CallType.LocationImage;
		StringBuilder builder = constructBaseUrl();
		currentCall = CallType.NotDefined;

		builder.append("&company_id=").append(location.getCompanyId());
		builder.append("&location_id=").append(location.getId());
		builder.append("&image_id=").append(imageId);
		if (width > 0)
			builder.append("&width=").append(width);
		if (height > 0)
			builder.append("&height=").append(height);

		try {
		new LoadAsyncBitmapTask(new OnLoadAsyncBitmapFinishedListener() {
			
			public void onLoadAsyncBitmapFinished(Bitmap result) {
				if(result != null)
					location.setImage(imageId, result);
			};
		}).execute(builder.toString());
		}
		catch(RejectedExecutionException e) {
			Log.d(LOG_TAG, "caught RejectedExecutionException on loading cached bitmap. too many simultaneous threads, skip loading...");
		}
	}
	
	/**
	 * Start loading of the Logo of a given company
	 * 
	 * @param company
	 * 
	 */
	public void getLogo(final Company company) {
		currentCall = CallType.CompanyLogo;
		StringBuilder builder = constructBaseUrl();
		currentCall = CallType.NotDefined;

		builder.append("&company_id=").append(company.getId());

		try {
			new LoadAsyncBitmapTask(new OnLoadAsyncBitmapFinishedListener() {
				
				public void onLoadAsyncBitmapFinished(Bitmap result) {
					if(result != null)
						company.setLogo(result);
				};
			}).execute(builder.toString());
		}
		catch(RejectedExecutionException e) {
			Log.d(LOG_TAG, "caught RejectedExecutionException on loading cached bitmap. too many simultaneous threads, skip loading...");
		}
	}
	
	/**
	 * Start loading of the Logo of a given location
	 * 
	 * @param location
	 * 
	 */
	public void getLogo(final Location location) {
		currentCall = CallType.LocationLogo;
		StringBuilder builder = constructBaseUrl();
		currentCall = CallType.NotDefined;

		builder.append("&company_id=").append(location.getCompanyId());
		builder.append("&location_id=").append(location.getId());
		
		try {
			new LoadAsyncBitmapTask(new OnLoadAsyncBitmapFinishedListener() {
				
				public void onLoadAsyncBitmapFinished(Bitmap result) {
					if(result != null)
						location.setLogo(result);
				};
			}).execute(builder.toString());
		}
		catch(RejectedExecutionException e) {
			Log.d(LOG_TAG, "caught RejectedExecutionException on loading cached bitmap. too many simultaneous threads, skip loading...");
		}
	}
	
	/**
	 * Start loading of the preview Bitmap of a given company
	 * 
	 * @param company
	 * @param imageId
	 * @param width
	 * @param height
	 * 
	 */
	public void getPreview(final Company company, final long imageId, int width, int height) {
		currentCall = CallType.CompanyPreview;
		StringBuilder builder = constructBaseUrl();
		currentCall = CallType.NotDefined;

		builder.append("&company_id=").append(company.getId());
		builder.append("&image_id=").append(imageId);
		if (width > 0)
			builder.append("&width=").append(width);
		if (height > 0)
			builder.append("&height=").append(height);

		try {
			new LoadAsyncBitmapTask(new OnLoadAsyncBitmapFinishedListener() {
				
				public void onLoadAsyncBitmapFinished(Bitmap result) {
					if(result != null)
						company.setPreview(imageId, result);
				};
			}).execute(builder.toString());
		}
		catch(RejectedExecutionException e) {
			Log.d(LOG_TAG, "caught RejectedExecutionException on loading cached bitmap. too many simultaneous threads, skip loading...");
		}
	}

	/**
	 * Start loading of the preview Bitmap of a given location
	 * 
	 * @param location the location
	 * @param imageId
	 * @param width
	 * @param height
	 * 
	 */
	public void getPreview(final Location location, final long imageId, int width, int height) {
		currentCall = CallType.LocationPreview;
		StringBuilder builder = constructBaseUrl();
		currentCall = CallType.NotDefined;

		builder.append("&company_id=").append(location.getCompanyId());
		builder.append("&location_id=").append(location.getId());
		builder.append("&image_id=").append(imageId);
		if (width > 0)
			builder.append("&width=").append(width);
		if (height > 0)
			builder.append("&height=").append(height);

		try {
			new LoadAsyncBitmapTask(new OnLoadAsyncBitmapFinishedListener() {
				
				public void onLoadAsyncBitmapFinished(Bitmap result) {
					if(result != null)
						location.setPreview(imageId, result);
				};
			}).execute(builder.toString());
		}
		catch(RejectedExecutionException e) {
			Log.d(LOG_TAG, "caught RejectedExecutionException on loading cached bitmap. too many simultaneous threads, skip loading...");
		}
	}
	
	/**
	 * Returns the Promotion-teaser of the given promotion
	 * 
	 * @param object the promotion object
	 * @param width the width
	 * @return the image
	 */
	public Bitmap getPromotionTeaser(final FentalioObject object, int width) {
		
		Bitmap bitmap = getBitmap(object, CachedPromotionTeaser.class);
		if (bitmap == null) {
			currentCall = CallType.PromotionTeaser;
			StringBuilder builder = constructBaseUrl();
			currentCall = CallType.NotDefined;

			// A promotion teaser is requested by the object's id.
			builder.append("&id=").append(object.getId());
			if(width > 0)
				builder.append("&width=").append(width);

			loadCachedBitmap(object, CachedPromotionTeaser.class, builder.toString());
		}
		return bitmap;
	}
	
	public Bitmap getProviderLogoBig(final FentalioObject object) {
		Bitmap bitmap = getBitmap(object, CachedProviderLogoBig.class);
		if (bitmap == null) {
			currentCall = CallType.ProviderLogoBig;
			StringBuilder builder = constructBaseUrl();
			currentCall = CallType.NotDefined;

			// Casts to UrlDeal, so any other object type throws ClassCastException here. The cache
			// key is the object's own id, not the provider id.
			builder.append("&id=").append(((UrlDeal)object).getProviderId());

			loadCachedBitmap(object, CachedProviderLogoBig.class, builder.toString());
		}
		return bitmap;
	}

	/**
	 * Returns the teaser of the given voucher
	 * 
	 * @param vou
	 *            the voucher
	 * @return the Bitmap of the teaser or null
	 */
	public Bitmap getTeaser(final Voucher vou) {

		Bitmap bitmap = getBitmap(vou, CachedTeaser.class);
		if (bitmap == null) {
			currentCall = CallType.Teaser;
			StringBuilder builder = constructBaseUrl();
			currentCall = CallType.NotDefined;

			builder.append("&voucherid=").append(vou.getId());

			loadCachedBitmap(vou, CachedTeaser.class, builder.toString());
		}
		return bitmap;
	}
	
	/**
	 * Start loading of the teaser for the given group message from a mobile-group.
	 * 
	 * @param message the message
	 * 
	 */
	public void getTeaser(final GroupMessage message) {
		
		currentCall = CallType.GroupTeaser;
		StringBuilder builder = constructBaseUrl();
		currentCall = CallType.NotDefined;

		builder.append("&groupId=").append(message.getGroupId());
		
		try {
			new LoadAsyncBitmapTask(new OnLoadAsyncBitmapFinishedListener() {
				
				public void onLoadAsyncBitmapFinished(Bitmap result) {
					if(result != null)
						message.setTeaser(result);
				};
			}).execute(builder.toString());
		}
		catch(RejectedExecutionException e) {
			Log.d(LOG_TAG, "caught RejectedExecutionException on loading cached bitmap. too many simultaneous threads, skip loading...");
		}
	}

	/**
	 * Returns a tiny thumbnail of the given voucher
	 * 
	 * @param object
	 *            the voucher
	 * @return the Bitmap of the thumbnail or null
	 */
	public Bitmap getThumbnail(final FentalioObject object) {
		Bitmap bitmap = getBitmap(object, CachedThumbnail.class);
		if (bitmap == null) {
			currentCall = CallType.Thumbnail;
			StringBuilder builder = constructBaseUrl();
			currentCall = CallType.NotDefined;

			builder.append("&voucherid=").append(object.getId());

			loadCachedBitmap(object, CachedThumbnail.class, builder.toString());
		}
		return bitmap;
	}

	/**
	 * Removes the image of the given voucher from local cache (forces a reload)
	 * @param vou the voucher
	 */
	public void removeImage(Voucher vou) {
		removeBitmap(vou, CachedImage.class);
	}

	/**
	 * This class contains the bitmap and the corresponding base class to be
	 * stored in the local cache. Binds the resource to a specific Voucher
	 * object.
	 * Created when bitmap is loaded. Checks the type and dispatches picture to
	 * corresponding fentalio object.
	 */
	private abstract class CachedBitmap {
		
		/** The Bitmap. */
		protected final Bitmap bitmap;

		/** The objects the image is binded to. */
		protected final ArrayList<FentalioObject> objects;

		/** The id of the voucher. */
		protected final long objectId;

		/**
		 * Instantiates a new cached bitmap.
		 * 
		 * @param bitmap
		 *            the bitmap
		 * @param object
		 *            the corresponding voucher
		 */
		public CachedBitmap(Bitmap bitmap, FentalioObject object) {
			
			this.bitmap = bitmap;
			this.objectId = object.getId();
			objects = new ArrayList<FentalioObject>();
			
			bindObject(object);
		}
	
		/**
		 * Bind the bitmap to another voucher object
		 * Set bitmap as filled
		 * 
		 * @param object the object
		 */
		public void bindObject(FentalioObject object) {
			synchronized (this) {			
				objects.add(object);
				
				// Only the first matching subclass applies. Except for teasers, the bitmap is set
				// only when the object has the matching type, but the object is recorded as bound
				// in every case.
				if (this instanceof CachedTeaser)
					object.setTeaser(bitmap);
				else if (this instanceof CachedPromotionTeaser && object instanceof Voucher)
					((Voucher) object).setPromotionTeaser(bitmap);
				else if (this instanceof CachedThumbnail && object instanceof Voucher)
					((Voucher) object).setThumbnail(bitmap);
				else if (this instanceof CachedProviderLogoBig && object instanceof UrlDeal)
					((UrlDeal) object).setProviderLogoBig(bitmap);
				else if (this instanceof CachedImage && object instanceof Voucher)
					((Voucher) object).setImage(bitmap);
			}
		}
		
		/**
		 * Gets the bitmap.
		 * 
		 * @return the bitmap
		 */
		public Bitmap getBitmap() {
			return bitmap;
		}
		
		public void unbindAllObjects() {
			synchronized (this) {
				// Iterates over a copy, so removing entries while looping does not break the
				// iteration.
				for(FentalioObject object : new ArrayList<FentalioObject>(objects)) {
					if (this instanceof CachedTeaser)
						object.resetTeaser();
					else if (this instanceof CachedPromotionTeaser && object instanceof Voucher)
						((Voucher) object).resetPromotionTeaser();
					else if (this instanceof CachedThumbnail && object instanceof Voucher)
						((Voucher) object).resetThumbnail();
					else if (this instanceof CachedProviderLogoBig && object instanceof UrlDeal)
						((UrlDeal) object).resetProviderLogoBig();
					else if (this instanceof CachedImage && object instanceof Voucher)
						((Voucher) object).resetImage();
					objects.remove(object);
				}
			}
		}
		
		/**
		 * Removes the binding from the given object
		 * Binding must exist...
		 * 
		 * @param object
		 */
		public void unbindObject(FentalioObject object) {
			synchronized (this) {
				if(this instanceof CachedTeaser)
					object.resetTeaser();
				else if(this instanceof CachedPromotionTeaser && object instanceof Voucher)
					((Voucher) object).resetPromotionTeaser();
				else if(this instanceof CachedThumbnail && object instanceof Voucher)
					((Voucher) object).resetThumbnail();
				else if(this instanceof CachedProviderLogoBig && object instanceof UrlDeal)
					((UrlDeal) object).resetProviderLogoBig();
				else if (this instanceof CachedImage && object instanceof Voucher)
					((Voucher) object).resetImage();
				objects.remove(object);				
			}
		}
	}
	
	private final class CachedImage extends CachedBitmap {
		public CachedImage(Bitmap bitmap, FentalioObject object) {
			super(bitmap, object);
		}
	}
	
	private final class CachedPromotionTeaser extends CachedBitmap {
		public CachedPromotionTeaser(Bitmap bitmap, FentalioObject object) {
			super(bitmap, object);
		}
	}
	
	private final class CachedProviderLogoBig extends CachedBitmap {
		public CachedProviderLogoBig(Bitmap bitmap, FentalioObject object) {
			super(bitmap, object);
		}
	}

	private final class CachedTeaser extends CachedBitmap {
		public CachedTeaser(Bitmap bitmap, FentalioObject object) {
			super(bitmap, object);
		}
	}
	
	private final class CachedThumbnail extends CachedBitmap {
		public CachedThumbnail(Bitmap bitmap, FentalioObject object) {
			super(bitmap, object);
		}
	}

	/**
	 * Picks the URL path that appendCallUrl uses. NotDefined is the value held between calls.
	 */
	private enum CallType {
		NotDefined, 
		Teaser, 
		PromotionTeaser, 
		Thumbnail, 
		Image, 
		GroupTeaser, 
		CompanyLogo,
		CompanyPreview,
		CompanyImage,
		LocationLogo,
		LocationPreview,
		LocationImage,
		ProviderLogoBig;
	}
	
	/**
	 * This class is used to load the bitmap from the url
	 */
	private final class LoadAsyncBitmapTask extends AsyncTask<String, Void, Bitmap> {

		private OnLoadAsyncBitmapFinishedListener listener = null;
		
		public LoadAsyncBitmapTask(OnLoadAsyncBitmapFinishedListener l) {
			this.listener = l;
		}
		
		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap b = null;
			String url = params[0];
			int attempts = 0;
			// Tries to decode up to 3 times. An OutOfMemoryError triggers a cache cleanup and
			// another attempt. A connection failure stops at once, and in either case the result
			// stays null, so the listener receives null.
			while(b == null && ++attempts <= 3) {
				try {
					b = decodeBitmap(url);
				}
				catch(OutOfMemoryError e) {
					cleanupCache();
				}
				catch(FentalioConnectionFailedException e) {
					Log.d(LOG_TAG, "got FentalioConnectionFailedException on loading bitmap from " + url.toString());
					break;
				}
			}
			return b;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			if(listener != null)
				listener.onLoadAsyncBitmapFinished(result);
			super.onPostExecute(result);
		}
	}
	
	private interface OnLoadAsyncBitmapFinishedListener {
		void onLoadAsyncBitmapFinished(Bitmap result);
	}
}
