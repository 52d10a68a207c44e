package com.fentalio.api.controller;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.fentalio.FentalioException;
import com.fentalio.api.Category;
import com.fentalio.api.FentalioObject;
import com.fentalio.api.FentalioParseException;
import com.fentalio.position.LocationProviderServiceSingleton;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * controller for getting Categories and Objects in a certain Category from the API
 */
public class CategoryController extends FentalioApiController
{
	/** tag-name for logging */
	private static final String LOG_TAG = CategoryController.class.getName();

	/** the internal call type */
	private enum CallType
	{
		/** not defined state */
		NotDefined,
		/** retrieve the category list */
		GetCategories,
		/** retrieve the list of objects of a category */
		GetCategory
	}

	/** static instance */
	private static CategoryController instance = null;

	/** current category list */
	private ArrayList<Category> categories = null;
	/** current list of redeemable objects */
	private ArrayList<FentalioObject> redeemableObjects = null;

	/** current objects of a category */
	private ArrayList<FentalioObject> categoryObjects = null;
	/** current objects in the promotion area above a category */
	private ArrayList<FentalioObject> promotionObjects = null;

	/** getting categories task object */
	private AsyncTask<Void, Void, FentalioApiMessage> getCategoriesTask = null;
	/** getting objects task for a category object */
	private AsyncTask<Void, Void, FentalioApiMessage> getCategoryTask = null;

	/** current partial result page */
	int categoryObjectsPage      = 1;
	/** maximum number of partial result pages */
	int categoryObjectsMaxPage   = 1;

	/** current category */
	Category currentCategory = null;

	/** current used api call, defined on web api */
	private CallType currentCall = CallType.NotDefined;

	/** location of the last time updated the categories */
	private Location lastUpdateLocation = null;

	/** counts the resets, so a call that a reset overtook keeps its results out */
	private volatile int resetCount = 0;

	/**
	 * constructor
	 *
	 * @param c context
	 */
	private CategoryController(Context c)
	{
		super(c);
	}

	/**
	 * append the web api method part to the base url
	 *
	 * @param result string result, the target base url
	 * @param callType internal API call type
	 * @return string result, the modified base url
	 */
	private StringBuilder appendCallUrl(StringBuilder result, CallType callType)
	{
		if (callType != null)
		{
			switch (callType)
			{
				case GetCategories:
					result.append("vouchers/mobile_surrounding");
					break;

				case GetCategory:
					result.append("vouchers/mobile_categories");
					break;

				case NotDefined:
				default:
			}
		}

		return result;
	}

	/**
	 * creates the instance of the controller if needed and resets it
	 *
	 * @param c context
	 * @return static instance
	 */
	public static CategoryController createInstance(Context c)
	{
		// Double-checked creation; the first context is kept and later ones only matter via reset
		// and getInstance(Context).
		if (instance == null) {
			synchronized (CategoryController.class) {
				if (instance == null) instance = new CategoryController(c);
			}
		}

		// Unlike CompanyController, every createInstance() call clears all cached state and
		// cancels running tasks.
		instance.reset();

		return instance;
	}

	/**
	 * gets the existing controller instance, updates the context
	 *
	 * @param cont context
	 * @return static instance
	 */
	public static CategoryController getInstance(Context cont)
	{
		// update the context, avoid leaks
		if (instance != null) instance.updateContext(cont);

		return  instance;
	}

	/**
	 * parses the category list of a category call
	 *
	 * @param jobj recieved api call json data
	 * @param listNodeName name of the surrounding list json node
	 * @param listElementNodeName name of the category json node
	 *
	 * @return the parsed category list
	 *
	 * @throws FentalioException
	 */
	private static ArrayList<Category> parseCategoryList(JSONObject jobj, String listNodeName,
			String listElementNodeName) throws FentalioException
	{
		ArrayList<Category> result = null;

		if (jobj.has(listNodeName))
		{
			try
			{
				JSONArray jarr = jobj.getJSONArray(listNodeName);
				int count = jarr.length();

				result = new ArrayList<Category>(count);

				for (int i = 0; i < count; i++)
				{
					JSONObject jobjItem = jarr.getJSONObject(i);

					if (jobjItem.has(listElementNodeName))
					{
						Category c = Category.parse(jobjItem.getJSONObject(listElementNodeName));
						result.add(c);
					}
				}
			}
			catch (JSONException je)
			{
				String errMsg = "Got JSONException on parsing Category list from " + jobj;
				Log.d(LOG_TAG, errMsg);
				throw new FentalioParseException(errMsg, je);
			}
		}

		return result;
	}

	/**
	 * aborts the getting categories task, if the task is running
	 *
	 * @return <code>true</code> - the task was running, <code>false</code> - the task was not
	 *         running
	 */
	public boolean abortGetCategories()
	{
		if (isGettingCategories())
		{
			getCategoriesTask.cancel(true);
			getCategoriesTask = null;

			return true;
		}

		return false;
	}

	/**
	 * aborts the getting category objects task, if the task is running
	 *
	 * @return <code>true</code> - the task was running, <code>false</code> - the task was not
	 *         running
	 */
	public boolean abortGetCategoryObjects()
	{
		if (isGettingCategoryObjects())
		{
			getCategoryTask.cancel(true);
			getCategoryTask = null;

			return true;
		}

		return false;
	}

	/**
	 * appends the current api call parts to the base url
	 *
	 * @return the modified base url
	 */
	@Override
	protected StringBuilder appendCallUrl(StringBuilder result)
	{
		return appendCallUrl(result, currentCall);
	}

	/**
	 * check if there are more category objects available for this category
	 *
	 * @return <code>true</code> - more category objects can loaded for this category,
	 * <code>false</code> - no more category objects
	 */
	public boolean canGetMoreCategoryObjects()
	{
		return (categoryObjectsPage < categoryObjectsMaxPage) && (currentCategory != null);
	}

	/**
	 * retrieves the surrounding categories from the web api
	 *
	 * @param userLocation the last known user location
	 * @return the api messaged of the request
	 * @throws FentalioException
	 */
	public FentalioApiMessage getCategories(Location userLocation) throws FentalioException
	{
		// currentCall only matters while constructBaseUrl() runs, which calls back into
		// appendCallUrl(); it is set to NotDefined again at once so a later base url built by
		// another call gets no method part.
		currentCall = CallType.GetCategories;
		int resets = resetCount;

		// The query parameters appended later start with "&", so the base url is taken to already
		// hold a query string.
		StringBuilder sb = constructBaseUrl();

		currentCall = CallType.NotDefined;
		// Both lists are cleared before the request, so after a failed or non-1 response
		// getCategories() and getRedeemableObjects() return null instead of stale data.
		categories = null;
		redeemableObjects = null;

		JSONObject jobj = getJSONOutput(appendLocation(sb, userLocation).toString());
		FentalioApiMessage apiMessage = parseApiMessage(jobj);

		if (apiMessage == null) apiMessage = new FentalioApiMessage();

		// Lists and lastUpdateLocation are only replaced on code 1, and not after a reset in
		// between; otherwise they stay null, so needsUpdateForCategories() reports true again on
		// the next check.
		if (apiMessage.getCode() == 1 && resets == resetCount)
		{
			categories = parseCategoryList(jobj, "vouchercategories", "Vouchercategory");
			redeemableObjects = parseList(jobj, "redeemableVouchers", "listElement");

			// Stored only on success, so the 20 m distance check compares against the location the
			// current list was actually fetched for.
			lastUpdateLocation = userLocation;
		}

		return apiMessage;
	}

	/**
	 * gets the last fetched category list
	 *
	 * @return the fetched category list
	 */
	public ArrayList<Category> getCategories()
	{
		return categories;
	}

	/**
	 * calls the web api to fetch Objects in a certain category
	 *
	 * @param category the category, which contents should be fetched
	 * @return the api messaged of the request
	 * @throws FentalioException
	 */
	public FentalioApiMessage getCategoryObjects(Category category) throws FentalioException
	{
		// Same pattern as getCategories(): the call type is only valid during constructBaseUrl().
		currentCall = CallType.GetCategory;
		int resets = resetCount;

		StringBuilder sb = constructBaseUrl();

		currentCall = CallType.NotDefined;

		Location loc = LocationProviderServiceSingleton.getInstance().getCurrentLocation();

		sb = appendLocation(sb, loc);
		sb.append("&category_id=").append(category.getId());

		// Paging always restarts at page 1 and all category state is dropped before the request,
		// so a failed call leaves canGetMoreCategoryObjects() false.
		categoryObjectsPage = 1;
		categoryObjectsMaxPage = 1;

		currentCategory = null;

		categoryObjects = null;
		promotionObjects = null;

		sb.append("&page=").append(this.categoryObjectsPage);

		JSONObject jobj = getJSONOutput(sb.toString());
		FentalioApiMessage apiMessage = parseApiMessage(jobj);

		if (apiMessage == null) apiMessage = new FentalioApiMessage();

		// A reset in between keeps the results out of the reset controller.
		if (apiMessage.getCode() == 1 && resets == resetCount)
		{
			categoryObjects = parseList(jobj, "list", "listElement");
			promotionObjects = parseList(jobj, "promoVouchers", "listElement");

			// The server may report page and maxPage; if absent, both stay 1 and no further page
			// can be requested.
			categoryObjectsPage = jobj.optInt("page", categoryObjectsPage);
			categoryObjectsMaxPage = jobj.optInt("maxPage", categoryObjectsMaxPage);

			// Set only on success; getMoreCategoryObjects() depends on it being non-null.
			currentCategory = category;
		}

		return apiMessage;
	}

	/**
	 * gets the current fetched category object list
	 *
	 * @return the current fetched category object list
	 */
	public ArrayList<FentalioObject> getCategoryObjects()
	{
		return categoryObjects;
	}

	/**
	 * calls to webservice for the next page of the current category objects
	 *
	 * @return the api messaged of the request
	 * @throws FentalioException
	 */
	public FentalioApiMessage getMoreCategoryObjects() throws FentalioException
	{
		// Precondition: a successful getCategoryObjects() has run, since currentCategory and
		// categoryObjects are dereferenced below; callers should check canGetMoreCategoryObjects()
		// first.
		currentCall = CallType.GetCategory;
		int resets = resetCount;

		StringBuilder sb = constructBaseUrl();

		currentCall = CallType.NotDefined;

		Location loc = LocationProviderServiceSingleton.getInstance().getCurrentLocation();

		sb = appendLocation(sb, loc);
		sb.append("&category_id=").append(currentCategory.getId());
		// Requests the page after the last one received, e.g. page 2 when categoryObjectsPage is
		// 1.
		sb.append("&page=").append(categoryObjectsPage + 1);

		JSONObject jobj = getJSONOutput(sb.toString());
		FentalioApiMessage apiMessage = parseApiMessage(jobj);

		if (apiMessage == null) apiMessage = new FentalioApiMessage();

		// A reset in between keeps the results out of the reset controller.
		if (apiMessage.getCode() == 1 && resets == resetCount)
		{
			ArrayList<FentalioObject> resultObjects = parseList(jobj, "list", "listElement");

			if (resultObjects != null)
			{
				// New results are appended to a copy of the existing list, since the list on screen
				// is the adapter's until the result reaches it; the promotion list below is
				// replaced, not merged.
				categoryObjects = new ArrayList<FentalioObject>(categoryObjects);
				categoryObjects.addAll(resultObjects);
			}

			promotionObjects = parseList(jobj, "promoVouchers", "listElement");

			// Without a "page" field the counter still advances by one, so repeated calls do not
			// fetch the same page again.
			categoryObjectsPage = jobj.optInt("page", categoryObjectsPage + 1);
			categoryObjectsMaxPage = jobj.optInt("maxPage", categoryObjectsMaxPage);
		}

		return apiMessage;
	}

	/**
	 * gets the current list of promotion objects
	 *
	 * @return the list of promotion objects
	 */
	public ArrayList<FentalioObject> getPromotionObjects()
	{
		return promotionObjects;
	}

	/**
	 * gets the current list of redeemable objects
	 *
	 * @return the list of redeemable objects
	 */
	public ArrayList<FentalioObject> getRedeemableObjects()
	{
		return redeemableObjects;
	}

	/**
	 * checks, if the controller is getting categories
	 *
	 * @return <code>true</code> - the controller is getting categories,
	 * <code>false</code> - the controller is not getting categories
	 */
	public boolean isGettingCategories()
	{
		// A task counts as running until onPostExecute() or an abort clears the field, or it has
		// been cancelled.
		return (getCategoriesTask != null && !getCategoriesTask.isCancelled());
	}

	/**
	 * checks, if the controller is getting category objects
	 *
	 * @return <code>true</code> - the controller is getting category objects,
	 * <code>false</code> - the controller is not getting category objects
	 */
	public boolean isGettingCategoryObjects()
	{
		return (getCategoryTask != null && !getCategoryTask.isCancelled());
	}

	/**
	 * checks, if the category list should be updated with the new given location
	 *
	 * @param newUserLocation the actual user location
	 * @return <code>true</code> - the category list should be updated,
	 * <code>false</code> - no update is needed
	 */
	public boolean needsUpdateForCategories(Location newUserLocation)
	{
		// An update is needed when nothing is cached, when a location appears or disappears since
		// the last fetch, or when the user moved more than 20 metres (Location.distanceTo works in
		// metres).
		return (categories == null)
			|| ((lastUpdateLocation == null) && (newUserLocation != null))
			|| ((lastUpdateLocation != null) && (newUserLocation == null))
			|| ((lastUpdateLocation != null) && (newUserLocation != null) &&
				(lastUpdateLocation.distanceTo(newUserLocation) > 20.0f));
	}

	/**
	 * resets the controller to the initial state
	 */
	public void reset()
	{
		// Called by createInstance() on every creation, so each caller starts with empty lists and
		// page 1 of 1. A call still running keeps its results out (see resetCount).
		resetCount++;
		categoryObjectsPage = categoryObjectsMaxPage = 1;
		currentCategory = null;

		categories = null;
		redeemableObjects = null;

		lastUpdateLocation = null;

		// Running tasks are cancelled before their fields are cleared; their onPostExecute() is
		// not run after cancel, so the listener is not called for them, and a request already
		// sent stores nothing.
		if (getCategoriesTask != null && !getCategoriesTask.isCancelled()) getCategoriesTask.cancel(true);
		getCategoriesTask = null;

		categoryObjects = null;
		promotionObjects = null;

		if (getCategoryTask != null && !getCategoryTask.isCancelled()) getCategoryTask.cancel(true);
		getCategoryTask = null;
	}

	/**
	 * starts the asynchronous task for getting the surrounding categories
	 *
	 * @param newUserLocation user current location
	 * @param apiFinishListener the callback object for an calling object when the task finished,
	 *                          null otherwise
	 * @return <code>true</code> - the task was started,
	 *         <code>false</code> - the task can not started
	 */
	public boolean startGetCategories(final Location newUserLocation,
			ApiCallFinishListener apiFinishListener)
	{
		// Only one category-list task at a time; a second request is refused, not queued.
		if (isGettingCategories()) return false;

		// The listener is shared by every call on this controller, so starting a task replaces the
		// listener of any other task still running.
		setApiCallFinishListener(apiFinishListener);

		getCategoriesTask = new AsyncTask<Void, Void, FentalioApiMessage>()
		{
			/** FentalioException if thrown or null */
			private FentalioException exception = null;

			@Override
			protected FentalioApiMessage doInBackground(Void... params)
			{
				try
				{
					// Runs on a background thread and writes the controller fields directly, so
					// readers on the UI thread should wait for the finish callback.
					return getCategories(newUserLocation);
				}
				catch (FentalioException ve)
				{
					exception = ve;
					return null;
				}
			}

			@Override
			protected void onPostExecute(FentalioApiMessage apiMessage)
			{
				if (exception != null)
				{
					onCallException(exception);
				}
				else
				{
					onCallFinish(apiMessage);
				}

				// Cleared after the callbacks, so isGettingCategories() stays true while the
				// listener runs and a new start from inside it returns false.
				getCategoriesTask = null;
			}
		};

		try
		{
			getCategoriesTask.execute();
		}
		catch (RejectedExecutionException ree)
		{
			Log.d(LOG_TAG, "caught RejectedExecutionException on getting categories. " +
					"too many simultaneous threads, skip loading...");
			// The field is cleared so a refused execute does not leave the controller looking
			// busy.
			getCategoriesTask = null;
			return false;
		}

		return true;
	}

	/**
	 * starts the asynchronous task for getting all Objects in category
	 *
	 * @param category the category, which Objects should be fetched
	 * @param apiFinishListener the callback object for an calling object when the task finished,
	 *                          null otherwise
	 * @return <code>true</code> - the task was started,
	 *         <code>false</code> - the task can not started
	 */
	public boolean startGetCategoryObjects(final Category category,
			ApiCallFinishListener apiFinishListener)
	{
		// Shares getCategoryTask with startGetMoreCategoryObjects(), so a first-page load and a
		// next-page load never run at once.
		if (isGettingCategoryObjects()) return false;

		setApiCallFinishListener(apiFinishListener);

		getCategoryTask = new AsyncTask<Void, Void, FentalioApiMessage>()
		{
			/** FentalioException if thrown or null */
			private FentalioException exception = null;

			@Override
			protected FentalioApiMessage doInBackground(Void... params)
			{
				try
				{
					return getCategoryObjects(category);
				}
				catch (FentalioException ve)
				{
					exception = ve;
					return null;
				}
			}

			@Override
			protected void onPostExecute(FentalioApiMessage apiMessage)
			{
				if (exception != null)
				{
					onCallException(exception);
				}
				else
				{
					onCallFinish(apiMessage);
				}

				getCategoryTask = null;
			}
		};

		try
		{
			getCategoryTask.execute();
		}
		catch (RejectedExecutionException ree)
		{
			Log.d(LOG_TAG, "caught RejectedExecutionException on getting category objects. " +
					"too many simultaneous threads, skip loading...");
			getCategoryTask = null;
			return false;
		}

		return true;
	}

	/**
	 * starts the asynchronous task for getting the next page of the current category
	 *
	 * @param apiFinishListener the callback object for an calling object when the task finished,
	 *                          null otherwise
	 * @return <code>true</code> - the task was started,
	 *         <code>false</code> - the task can not started
	 */
	public boolean startGetMoreCategoryObjects(ApiCallFinishListener apiFinishListener)
	{
		if (isGettingCategoryObjects()) return false;

		setApiCallFinishListener(apiFinishListener);

		getCategoryTask = new AsyncTask<Void, Void, FentalioApiMessage>()
		{
			/** FentalioException if thrown or null */
			private FentalioException exception = null;

			@Override
			protected FentalioApiMessage doInBackground(Void... params)
			{
				try
				{
					return getMoreCategoryObjects();
				}
				catch (FentalioException ve)
				{
					exception = ve;
					return null;
				}
			}

			@Override
			protected void onPostExecute(FentalioApiMessage apiMessage)
			{
				if (exception != null)
				{
					onCallException(exception);
				}
				else
				{
					onCallFinish(apiMessage);
				}

				getCategoryTask = null;
			}
		};

		try
		{
			getCategoryTask.execute();
		}
		catch (RejectedExecutionException ree)
		{
			Log.d(LOG_TAG, "caught RejectedExecutionException on getting category objects. " +
					"too many simultaneous threads, skip loading...");
			getCategoryTask = null;
			return false;
		}

		return true;
	}
}
