package com.fentalio.api.controller;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.fentalio.FentalioException;
import com.fentalio.api.Company;
import com.fentalio.api.FentalioObject;
import com.fentalio.api.FentalioParseException;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * controller for getting Company and its Objects from the API
 */
public class CompanyController extends FentalioApiController
{
	/**
	 * internal defined call types
	 */
	private enum CallType
	{
		/** not defined state */
		NotDefined,
		/** getting a Company */
		GetCompany,
		/** getting Objects of a Company */
		GetObjects
	}

	/** tag-name for logging */
	private static final String LOG_TAG = CompanyController.class.getName();

	/** static instance */
	private static CompanyController instance = null;

	/** current used api call, defined on web api */
	private CallType currentCall = CallType.NotDefined;

	/** current fetched company object */
	private Company company = null;

	/** current Objects of a company */
	private ArrayList<FentalioObject> objects = null;

	/** getting company task object */
	private AsyncTask<Void, Void, FentalioApiMessage> getCompanyTask = null;
	/** getting company objects task object */
	private AsyncTask<Void, Void, FentalioApiMessage> getObjectsTask = null;

	/**
	 * constructor
	 *
	 * @param cont context
	 */
	private CompanyController(Context cont)
	{
		super(cont);
	}

	/**
	 * append the web api method part to the base url
	 *
	 * @param result string result, the target base url
	 * @param callType internal API call type
	 * @return string result, the modified base url
	 */
	private static StringBuilder appendCallUrl(StringBuilder result, CallType callType)
	{
		if (callType != null)
		{
			switch (callType)
			{
				case GetCompany:
					result.append("companies/mobile_getcompany");
					break;

				case GetObjects:
					result.append("companies/mobile_getvouchers");
					break;

				case NotDefined:
				default:
			}
		}

		return result;
	}

	/**
	 * creates the instance of the controller if it does not exist yet
	 *
	 * @param context context
	 * @return static instance
	 */
	public static CompanyController createInstance(Context context)
	{
		// Unlike CategoryController, an existing instance is returned without reset, so cached
		// company and objects survive.
		if (instance == null) {
			synchronized (CompanyController.class) {
				if (instance == null) instance = new CompanyController(context);
			}
		}

		return instance;
	}

	/**
	 * gets the existing controller instance
	 *
	 * @return static instance
	 */
	public static CompanyController getInstance()
	{
		return  instance;
	}

	/**
	 * gets the existing controller instance, updates the context
	 *
	 * @param cont context
	 * @return static instance
	 */
	public static CompanyController getInstance(Context cont)
	{
		// update the context, avoid leaks
		if (instance != null) instance.updateContext(cont);

		return  instance;
	}

	/**
	 * parses the company object of a company call
	 *
	 * @param jobj recieved api call json data
	 *
	 * @return the parsed company
	 *
	 * @throws FentalioException
	 */
	private static Company parseCompany(JSONObject jobj) throws FentalioException
	{
		Company result = null;

		try
		{
			// getJSONObject throws when "company" is missing, so a success response without it
			// ends as a FentalioParseException, not a null company.
			JSONObject jobjCompany = jobj.getJSONObject("company");
			result = Company.parse(jobjCompany);
		}
		catch (JSONException je)
		{
			String errMsg = "Got JSONException on parsing Company from " + jobj;
			Log.d(LOG_TAG, errMsg);
			throw new FentalioParseException(errMsg, je);
		}

		return result;
	}

	/**
	 * aborts the getting company task, if the task is running
	 *
	 * @return <code>true</code> - the task was running, <code>false</code> - the task was not
	 *         running
	 */
	public boolean abortGetCompany()
	{
		if (isGettingCompany())
		{
			getCompanyTask.cancel(true);
			getCompanyTask = null;

			return true;
		}

		return false;
	}

	/**
	 * aborts the getting objects task, if the task is running
	 *
	 * @return <code>true</code> - the task was running, <code>false</code> - the task was not
	 *         running
	 */
	public boolean abortGetObjects()
	{
		if (isGettingObjects())
		{
			getObjectsTask.cancel(true);
			getObjectsTask = null;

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
	 * gets the current fetched company
	 *
	 * @return the current fetched company
	 */
	public Company getCompany()
	{
		return company;
	}

	/**
	 * retrieves a company object for a certain company id from the web api
	 *
	 * @param id company id, which object should be returned
	 * @return the api messaged of the request
	 * @throws FentalioException
	 */
	public FentalioApiMessage getCompany(long id) throws FentalioException
	{
		// currentCall is only read while constructBaseUrl() runs; it is reset straight after so it
		// cannot leak into another call's url.
		currentCall = CallType.GetCompany;

		StringBuilder sb = constructBaseUrl();

		currentCall = CallType.NotDefined;
		// Assumes the base url already carries a query string, since the parameter starts with
		// "&".
		sb.append("&company_id=").append(id);

		JSONObject jobj = getJSONOutput(sb.toString());
		FentalioApiMessage apiMessage = parseApiMessage(jobj);

		if (apiMessage == null) apiMessage = new FentalioApiMessage();

		// Any code other than 1 clears the cached company, so getCompany() never returns a company
		// from an earlier id after a failed lookup.
		if (apiMessage.getCode() == 1)
		{
			company = parseCompany(jobj);
		}
		else
		{
			company = null;
		}

		return apiMessage;
	}

	/**
	 * retreives the object list from the web api
	 *
	 * @param cSource the source company
	 *
	 * @return the api messaged of the request
	 * @throws FentalioException
	 */
	public FentalioApiMessage getObjects(Company cSource) throws FentalioException
	{
		currentCall = CallType.GetObjects;

		StringBuilder sb = constructBaseUrl();

		currentCall = CallType.NotDefined;
		sb.append("&company_id=").append(cSource.getId());

		JSONObject jobj = getJSONOutput(sb.toString());
		FentalioApiMessage apiMessage = parseApiMessage(jobj);

		if (apiMessage == null) apiMessage = new FentalioApiMessage();

		if (apiMessage.getCode() == 1)
		{
			// On failure the list is set to null instead of keeping the previous company's
			// objects.
			objects = parseList(jobj, "list", "listElement");
		}
		else
		{
			objects = null;
		}

		return apiMessage;
	}

	/**
	 * gets the current object list
	 *
	 * @return the object list
	 */
	public ArrayList<FentalioObject> getObjects()
	{
		return objects;
	}

	/**
	 * checks, if the controller is getting company
	 *
	 * @return <code>true</code> - the controller is getting company,
	 * 			<code>false</code> - the controller is not getting company
	 */
	public boolean isGettingCompany()
	{
		return (getCompanyTask != null && !getCompanyTask.isCancelled());
	}

	/**
	 * checks, if the controller is getting objects
	 *
	 * @return <code>true</code> - the controller is getting objects,
	 * <code>false</code> - the controller is not getting objects
	 */
	public boolean isGettingObjects()
	{
		return (getObjectsTask != null && !getObjectsTask.isCancelled());
	}

	/**
	 * starts the asynchronous task for getting the company object for the company id
	 *
	 * @param companyId company id, which object should be fetched
	 * @param apiFinishListener the callback object for an calling object when the task finished,
	 *                          null otherwise
	 * @return <code>true</code> - the task was started,
	 *         <code>false</code> - the task can not started
	 */
	public boolean startGetCompany(final long companyId, ApiCallFinishListener apiFinishListener)
	{
		if (isGettingCompany()) return false;

		// The one listener is shared by both tasks here; starting one replaces the listener the
		// other task will report to.
		setApiCallFinishListener(apiFinishListener);

		try
		{
			// The field gets the value returned by execute(), which is the task itself; if execute
			// throws, the field keeps its earlier value.
			getCompanyTask = new AsyncTask<Void, Void, FentalioApiMessage>()
			{
				/** FentalioException if thrown or null */
				private FentalioException exception = null;

				@Override
				protected FentalioApiMessage doInBackground(Void... params)
				{
					try
					{
						return getCompany(companyId);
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

					// Cleared after the callback, so the controller reads as busy while the
					// listener runs.
					getCompanyTask = null;
				}
			}.execute();
		}
		catch (RejectedExecutionException ree)
		{
			Log.d(LOG_TAG, "caught RejectedExecutionException on getting company. " +
					"too many simultaneous threads, skip loading...");
			return false;
		}

		return true;
	}

	/**
	 * starts the asynchronous task for the object list for a certain company
	 *
	 * @param company the company
	 * @param apiFinishListener the callback object for an calling object when the task finished,
	 *                          null otherwise
	 * @return <code>true</code> - the task was started,
	 *         <code>false</code> - the task can not started
	 */
	public boolean startGetObjects(final Company company, ApiCallFinishListener apiFinishListener)
	{
		if (isGettingObjects()) return false;

		setApiCallFinishListener(apiFinishListener);

		try
		{
			getObjectsTask = new AsyncTask<Void, Void, FentalioApiMessage>()
			{
				/** FentalioException if thrown or null */
				private FentalioException exception = null;

				@Override
				protected FentalioApiMessage doInBackground(Void... params)
				{
					try
					{
						return getObjects(company);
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

					getObjectsTask = null;
				}
			}.execute();
		}
		catch (RejectedExecutionException ree)
		{
			Log.d(LOG_TAG, "caught RejectedExecutionException on getting company objects. " +
					"too many simultaneous threads, skip loading...");
			return false;
		}

		return true;
	}
}
