/*
 * A process-wide controller that fetches voucher lists from the server API: a paged featured list
 * with promotions tied to a location, a paged text search, and a report about one voucher. Each
 * blocking call builds its URL through constructBaseUrl(CallType), adds query parameters, reads
 * JSON with getJSONOutput, and stores parsed lists and paging counters only when the message code
 * is 1 and no reset happened meanwhile. The start methods run those calls in AsyncTasks, one slot
 * per kind, and report back on the UI thread. A first page must load before its "more" call, which
 * appends to that page's list and continues its counter.
 */
package com.fentalio.api.controller;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.fentalio.FentalioException;
import com.fentalio.api.BobVoucher;
import com.fentalio.api.Groupon;
import com.fentalio.api.RegularVoucher;
import com.fentalio.api.SaleVoucher;
import com.fentalio.api.ThirdPartyDeal;
import com.fentalio.api.FentalioObject;
import com.fentalio.position.LocationProviderServiceSingleton;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

/**
 * Holds cached results and paging state for the whole process. Obtain it with createInstance,
 * which also resets it, or with getInstance, which returns null until createInstance has run.
 */
public class VoucherController extends FentalioApiController {
    /**
     * Created once under the class lock by the double-checked test in createInstance.
     */
    private static VoucherController instance = null;

    /**
     * Featured results across all loaded pages; null means not loaded, cleared by a new first
     * load, or reset, and needsUpdateOfFeaturedObjects then asks for a load.
     */
    private ArrayList<FentalioObject> featuredObjects = null;

    /**
     * Search results across all loaded pages; null until a search succeeds.
     */
    private ArrayList<FentalioObject> searchObjects = null;

    /**
     * Where the featured list was loaded for; later pages reuse it and
     * needsUpdateOfFeaturedObjects measures against it.
     */
    private Location lastUpdateLocation = null;

    /**
     * Replaced, not appended, by each featured page.
     */
    private ArrayList<FentalioObject> promotionObjects = null;

    /**
     * One task slot per call kind: non-null and not cancelled means running. onPostExecute, abort,
     * reset and a rejected execute set it back to null.
     */
    private AsyncTask<Void, Void, FentalioApiMessage> getFeaturedTask = null;
    private AsyncTask<Void, Void, FentalioApiMessage> searchTask = null;
    private AsyncTask<Void, Void, FentalioApiMessage> reportTask = null;

    /**
     * Chooses the endpoint path in appendCallUrl; NotDefined adds none.
     */
    private enum CallType {
        NotDefined,
        GetFeatured,
        Search,
        Report,
    }

    /**
     * Set to a real call only inside the synchronized constructBaseUrl(CallType).
     */
    private CallType currentCall;

    /** Counts the resets, so a call that a reset overtook keeps its results out. */
    private volatile int resetCount = 0;

    private static final String LOG_TAG = VoucherController.class.getName();
    
    /**
     * Starts with the same paging state that reset sets.
     */
    private VoucherController(Context context) {
        super(context);
        homePage = 1;
        homeMaxPage = 1;
        searchPage = 1;
        searchMaxPage = 1;
        searchString = "";
        currentCall = CallType.NotDefined;
    }

    /**
     * reset runs on every call, also for a brand-new instance, so calling this again drops all
     * caches and cancels running featured and search tasks. The context only reaches the
     * constructor; an existing instance keeps its context here, while getInstance swaps it.
     */
    public static VoucherController createInstance(Context context) {
        if (instance == null) {
            synchronized (VoucherController.class) {
                if (instance == null) {
                    instance = new VoucherController(context);
                }
            }
        }
        // reset (abort all loading calls and forget all caches)
        instance.reset();
        
        return instance;
    }
    
    public void reset() {
        // Each fetch captures resetCount before its request and stores results only if it is
        // unchanged afterwards. Example: a featured load captures 3, reset raises it to 4, the
        // load returns code 1, and since 3 differs from 4 the lists stay null.
        resetCount++;
        homePage = 1;
        homeMaxPage = 1;
        searchPage = 1;
        searchMaxPage = 1;
        searchString = "";
        
        featuredObjects = null;
        promotionObjects = null;
        lastUpdateLocation = null;
        
        // A task cancelled this way gets no onPostExecute from AsyncTask, so its listener is not
        // told. Clearing the slot lets a new start begin at once.
        if (getFeaturedTask != null && !getFeaturedTask.isCancelled()) {
            getFeaturedTask.cancel(true);
        }
        getFeaturedTask = null;
        
        searchObjects = null;
        
        if (searchTask != null && !searchTask.isCancelled()) {
            searchTask.cancel(true);
        }
        searchTask = null;
    }

    /**
     * Returns null before createInstance; otherwise the given context replaces the stored one
     * through updateContext.
     */
    public static VoucherController getInstance(Context context) {
        if (instance != null) {
            instance.updateContext(context);
        }

        return instance;
    }

    /**
     * Outside constructBaseUrl(CallType) currentCall is NotDefined, so this adds no path.
     */
    @Override
    protected StringBuilder appendCallUrl(StringBuilder url) {
        return appendCallUrl(url, currentCall);
    }

    /**
     * The base URL with the given call's path. The call type is set only for constructBaseUrl,
     * which reaches appendCallUrl through the parent, and is cleared right after so a later base
     * URL gets no path segment; under the lock, since a report, a featured load and a search may
     * build at once.
     */
    private synchronized StringBuilder constructBaseUrl(CallType call) {
        currentCall = call;
        StringBuilder url = constructBaseUrl();
        currentCall = CallType.NotDefined;
        return url;
    }

    /**
     * A null or NotDefined type falls through and returns the URL unchanged.
     */
    private StringBuilder appendCallUrl(StringBuilder url, CallType callType) {
        if (callType != null) {
            switch (callType) {
                case GetFeatured:
                    url.append("vouchers/mobile_home");
                    break;
                case Search:
                    url.append("vouchers/mobile_search");
                    break;
                case Report:
                    url.append("vouchers/mobile_report");
                    break;
            }
        }

        return url;
    }

    /**
     * homePage is the last page loaded and homeMaxPage the page count the server reported;
     * package-private, shared with the paging checks below.
     */
    int homePage;
    int homeMaxPage;
    
    /**
     * Example: a first page reporting maxPage 3 gives 1 < 3, true; after page 3 loads, 3 < 3 is
     * false. The reset values 1 and 1 give false.
     */
    public boolean canGetMoreFeaturedObjects() {
        return (homePage < homeMaxPage);
    }

    /**
     * Cases: no list gives true; stored location null and new one non-null reaches the last
     * branch, true; both null gives false; stored location set and new one null gives true; both
     * set gives true only beyond 20 metres, as distanceTo returns metres, so 15 m is false and 25
     * m true.
     */
    public boolean needsUpdateOfFeaturedObjects(Location location) {
        boolean res = false;

        if (featuredObjects == null) {
            res = true;
        } else if (lastUpdateLocation != null || location == null) {
            if (lastUpdateLocation != null && location == null) {
                res = true;
            } else if (lastUpdateLocation != null && location != null) {
                if (lastUpdateLocation.distanceTo(location) > 20.0F) {
                    res = true;
                }
            }
        } else {
            res = true;
        }

        return res;
    }

    /**
     * The live list, possibly null; getMoreFeaturedObjects appends to this same object.
     */
    public ArrayList<FentalioObject> getFeaturedObjects() {
        return featuredObjects;
    }
    
    public ArrayList<FentalioObject> getPromotionObjects() {
        return promotionObjects;
    }

    /**
     * Blocking network call; startGetFeaturedObjects runs it off the UI thread.
     */
    public FentalioApiMessage getFeaturedObjects(Location location) throws FentalioException {
        StringBuilder url = constructBaseUrl(CallType.GetFeatured);
        // Captured before the request so a reset during the network wait is noticed below.
        int resets = resetCount;
        
        // append the given location and the user
        url = appendLocation(url, location);
        url = appendUser(url);

        // forget previous results
        featuredObjects = null;
        promotionObjects = null;
        
        // fetch first page
        homePage = 1;
        homeMaxPage = 1;
        url.append("&page=").append(homePage);
        
        // A FentalioException from the request propagates to the caller before any state below
        // changes.
        JSONObject result = getJSONOutput(url.toString());

        // parse message, fall back to an empty message if none was in the result
        FentalioApiMessage apimsg = parseApiMessage(result);
        
        // Gives the code check below an object when the result had no message.
        if (apimsg == null) {
            apimsg = new FentalioApiMessage();
        }
        // A reset in between keeps the results out of the reset controller.
        if (apimsg.getCode() == 1 && resets == resetCount) {
            // get list of featured objects and promotions
            featuredObjects = parseList(result, "list", "listElement");
            promotionObjects = parseList(result, "promoVouchers", "listElement");
            // save form which location the elements were loaded
            lastUpdateLocation = location;
            
            // update paging information
            homePage = result.optInt("page", homePage);
            homeMaxPage = result.optInt("maxPage", homeMaxPage);
            
        }
        
        return apimsg;
    }

    /**
     * Requests homePage+1; with homePage 2 it asks for page 3.
     */
    public FentalioApiMessage getMoreFeaturedObjects() throws FentalioException {
        StringBuilder url = constructBaseUrl(CallType.GetFeatured);
        int resets = resetCount;
        
        // use the location the first page was loaded for
        url = appendLocation(url, lastUpdateLocation);
        url = appendUser(url);
        
        // fetch next page
        url.append("&page=").append(homePage+1);
        
        JSONObject result = getJSONOutput(url.toString());

        // parse message, fall back to an empty message if none was in the result
        FentalioApiMessage apimsg = parseApiMessage(result);
        
        if (apimsg == null) {
            apimsg = new FentalioApiMessage();
        }
        // A reset in between (which sets featuredObjects to null) keeps the results out.
        if (apimsg.getCode() == 1 && resets == resetCount) {
            // get list of featured objects and promotions
            ArrayList<FentalioObject> list = parseList(result, "list", "listElement");
            if (list != null) {
                // This appends to the list from the first page, so getFeaturedObjects(Location)
                // must have succeeded before; after a failed first page featuredObjects is null
                // and this throws.
                featuredObjects.addAll(list);
            }
            // The promotions of this page replace the earlier ones.
            promotionObjects = parseList(result, "promoVouchers", "listElement");
            
            // update paging information
            homePage = result.optInt("page", homePage+1);
            homeMaxPage = result.optInt("maxPage", homeMaxPage);
        }
        
        return apimsg;
    }
    
    public boolean isGettingFeaturedObjects() {
        return getFeaturedTask != null && !getFeaturedTask.isCancelled();
    }

    /**
     * Only the callback is dropped; resetCount is unchanged, so a request already under way may
     * still store its lists.
     */
    public boolean abortGetFeaturedObjects() {
        if (isGettingFeaturedObjects()) {
            getFeaturedTask.cancel(true);
            getFeaturedTask = null;
            return true;
        } else {
            return false;
        }
    }
    
    
    /**
     * Returns false when a featured task is running or the executor rejects it. The listener goes
     * through setApiCallFinishListener, the setter the search starts also use; reports keep their
     * own.
     */
    public boolean startGetFeaturedObjects(final Location location, ApiCallFinishListener listener) {
        if (! isGettingFeaturedObjects()) {
            setApiCallFinishListener(listener);
            getFeaturedTask = new AsyncTask<Void, Void, FentalioApiMessage>() {
                private FentalioException exception = null;
                
                @Override
                protected FentalioApiMessage doInBackground(Void... arg0) {
                    try {
                        // doInBackground cannot throw the checked exception, so it is kept in the
                        // field and routed on the UI thread in onPostExecute.
                        return getFeaturedObjects(location);
                    } catch (FentalioException e) {
                        exception = e;
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(FentalioApiMessage result) {
                    if (exception != null) {
                        onCallException(exception);
                    } else {
                        onCallFinish(result);
                    }
                    // Clearing the slot after delivery lets the next start be accepted.
                    getFeaturedTask = null;
                }
            };
            // A rejected execute clears getFeaturedTask, so a later start is accepted.
            try { 
                getFeaturedTask.execute();
                return true; 
            } catch (RejectedExecutionException e) {
                Log.d(LOG_TAG, "caught RejectedExecutionException on getting featured objects. too many simultaneous threads, skip loading...");
                getFeaturedTask = null;
                return false; 
            }
        } else {
            // already running
            return false;
        }
    }
    
    /**
     * Like startGetFeaturedObjects, but loads the next page; a first page must already be loaded.
     */
    public boolean startGetMoreFeaturedObjects(ApiCallFinishListener listener) {
        if (! isGettingFeaturedObjects()) {
            setApiCallFinishListener(listener);
            getFeaturedTask = new AsyncTask<Void, Void, FentalioApiMessage>() {
                private FentalioException exception = null;
                
                @Override
                protected FentalioApiMessage doInBackground(Void... arg0) {
                    try {
                        return getMoreFeaturedObjects();
                    } catch (FentalioException e) {
                        exception = e;
                        return null;
                    }
                }
    
                @Override
                protected void onPostExecute(FentalioApiMessage result) {
                    if (exception != null) {
                        onCallException(exception);
                    } else {
                        onCallFinish(result);
                    }
                    getFeaturedTask = null;
                }
            };
            try { 
                getFeaturedTask.execute();
                return true; 
            } catch (RejectedExecutionException e) {
                Log.d(LOG_TAG, "caught RejectedExecutionException on getting featured objects. too many simultaneous threads, skip loading...");
                getFeaturedTask = null;
                return false; 
            }
        } else {
            // already running
            return false;
        }
    }
    
    ///
    /// SEARCHING
    ///
    
    int searchPage;
    /**
     * searchPage is the last result page loaded, searchMaxPage the server's page count.
     */
    int searchMaxPage;
    /**
     * Text of the last successful search; searchMore resends it.
     */
    String searchString;
    
    /**
     * Example: page 1 of 4 with a saved text gives true; page 4 of 4 gives false.
     */
    public boolean canSearchMore() {
        return (searchPage < searchMaxPage && searchString != null);
    }

    /**
     * searchMore puts a new list here on each page, so a caller's older reference keeps its
     * earlier contents.
     */
    public ArrayList<FentalioObject> getSearchObjects() {
        return searchObjects;
    }
    
    public boolean isSearching() {
        return searchTask != null && !searchTask.isCancelled();
    }

    public boolean abortSearch() {
        if (isSearching()) {
            searchTask.cancel(true);
            searchTask = null;
            return true;
        } else {
            return false;
        }
    }
    
     /**
      * Blocking first-page search; startSearch runs it in the background.
      */
     public FentalioApiMessage search(String searchText) throws FentalioException {
        StringBuilder url = constructBaseUrl(CallType.Search);
        int resets = resetCount;
        
        // The default display size goes along as pixel_width and pixel_height.
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        
        // get current location
        Location location = LocationProviderServiceSingleton.getInstance().getCurrentLocation();
        url = appendLocation(url, location);
        url.append("&pixel_width=").append(display.getWidth()); 
        url.append("&pixel_height=").append(display.getHeight());
        
        // add parameters
        url.append("&title=");
        // The text is encoded by appendEncoded before it joins the query.
        url = appendEncoded(url, searchText);
        
        // forget previous results
        searchObjects = null;
        
        // fetch first page
        searchPage = 1;
        searchMaxPage = 1;
        // Kept empty until success, so a failed search leaves no text for searchMore.
        searchString = "";
        url.append("&page=").append(searchPage);
        
        JSONObject result = getJSONOutput(url.toString());

        // parse message, fall back to an empty message if none was in the result
        FentalioApiMessage apimsg = parseApiMessage(result);
        
        if (apimsg == null) {
            apimsg = new FentalioApiMessage();
        }
        // A reset in between keeps the results out of the reset controller.
        if (apimsg.getCode() == 1 && resets == resetCount) {
            // Results, paging and the text are stored together only on success, so they always
            // describe the same search.
            searchObjects = parseList(result, "list", "listElement");
            
            // update paging information
            searchPage = result.optInt("page", searchPage);
            searchMaxPage = result.optInt("maxPage", searchMaxPage);
            
            // the search string of this result
            searchString = searchText;
        }

        return apimsg;
    }

    /**
     * Takes the current location again, unlike getMoreFeaturedObjects, which reuses the first
     * page's.
     */
    public FentalioApiMessage searchMore() throws FentalioException {
        StringBuilder url = constructBaseUrl(CallType.Search);
        int resets = resetCount;

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        
        // get current location
        Location location = LocationProviderServiceSingleton.getInstance().getCurrentLocation();
        url = appendLocation(url, location);
        url.append("&pixel_width=").append(display.getWidth()); 
        url.append("&pixel_height=").append(display.getHeight());
        url.append("&title=");
        // Resends the saved text so the next page belongs to the same query.
        url = appendEncoded(url, searchString);
        
        // fetch next page
        url.append("&page=").append(searchPage+1);
        
        JSONObject result = getJSONOutput(url.toString());

        // parse message, fall back to an empty message if none was in the result
        FentalioApiMessage apimsg = parseApiMessage(result);
        
        if (apimsg == null) {
            apimsg = new FentalioApiMessage();
        }
        // A reset in between (which sets searchObjects to null) keeps the results out.
        if (apimsg.getCode() == 1 && resets == resetCount) {
            // append the next page of search results
            ArrayList<FentalioObject> list = parseList(result, "list", "listElement");
            if (list != null) {
                // This appends to the first page's results, so search must have succeeded first;
                // after a failed search searchObjects is null. A new list: the one on
                // screen is the adapter's until the result reaches it.
                searchObjects = new ArrayList<FentalioObject>(searchObjects);
                searchObjects.addAll(list);
            }
            
            // update paging information
            searchPage = result.optInt("page", searchPage+1);
            searchMaxPage = result.optInt("maxPage", searchMaxPage);
        }

        return apimsg;
    }
    
    /**
     * Returns false while a search runs or when the executor rejects the task.
     */
    public boolean startSearch(final String what, ApiCallFinishListener listener) {
        if (isSearching()) {
            return false;
        } 
        
        setApiCallFinishListener(listener);
        searchTask = new AsyncTask<Void, Void, FentalioApiMessage>() {
            private FentalioException exception = null;
            
            @Override
            protected FentalioApiMessage doInBackground(Void... arg0) {
                try {
                    return search(what);
                } catch (FentalioException e) {
                    exception = e;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(FentalioApiMessage result) {
                if (exception != null) {
                    onCallException(exception);
                } else {
                    onCallFinish(result);
                }
                searchTask = null;
            }
        };
        try { 
            searchTask.execute();
            return true; 
        } catch (RejectedExecutionException e) {
            Log.d(LOG_TAG, "caught RejectedExecutionException on searching. too many simultaneous threads, skip loading...");
            searchTask = null;
            return false; 
        }
    }
    
    /**
     * Like startSearch, for the next page; a search must have succeeded first.
     */
    public boolean startSearchMore(ApiCallFinishListener listener) {
        if (isSearching()) {
            return false;
        }
        
        setApiCallFinishListener(listener);
        searchTask = new AsyncTask<Void, Void, FentalioApiMessage>() {
            private FentalioException exception = null;
            
            @Override
            protected FentalioApiMessage doInBackground(Void... arg0) {
                try {
                    return searchMore();
                } catch (FentalioException e) {
                    exception = e;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(FentalioApiMessage result) {
                if (exception != null) {
                    onCallException(exception);
                } else {
                    onCallFinish(result);
                }
                searchTask = null;
            }
        };
        try { 
            searchTask.execute();
            return true; 
        } catch (RejectedExecutionException e) {
            Log.d(LOG_TAG, "caught RejectedExecutionException on searching. too many simultaneous threads, skip loading...");
            searchTask = null;
            return false; 
        }
    }
    
    ///
    /// Voucher Report
    ///
    
    public boolean isSendingReport() {
        return reportTask != null && !reportTask.isCancelled();
    }

    /**
     * Cancels the report task and clears its slot; its listener is then not called.
     */
    public boolean abortSendReport() {
        if (isSendingReport()) {
            reportTask.cancel(true);
            reportTask = null;
            return true;
        } else {
            return false;
        }
    }
    
     /**
      * Blocking; nothing is stored and resetCount is not checked, the message is only returned.
      */
     public FentalioApiMessage sendReport(FentalioObject voucher, String comment) throws FentalioException {
        StringBuilder url = constructBaseUrl(CallType.Report);
        
        url.append("&voucher_id=").append(voucher.getId());
        ArrayList<?> locations = null;
        // Each matching type overwrites locations, so for an object matching several checks the
        // last one wins.
        if (voucher instanceof RegularVoucher) {
            locations = ((RegularVoucher) voucher).getLocations();
        }
        if (voucher instanceof SaleVoucher) {
            locations = ((SaleVoucher) voucher).getLocations();
        }
        if (voucher instanceof BobVoucher) {
            locations = ((BobVoucher) voucher).getLocations();
        }
        if (voucher instanceof ThirdPartyDeal) {
            locations = ((ThirdPartyDeal) voucher).getLocations();
        }
        if (voucher instanceof Groupon) {
            locations = ((Groupon) voucher).getLocations();
        }
        // Only the first location's id is sent. The class is named in full because
        // android.location.Location is imported.
        if (locations != null && locations.size() > 0) {
            url.append("&location_id=").append(((com.fentalio.api.Location) locations.get(0)).getId());
        }
        
        url = appendUser(url);
        // A null comment leaves the parameter out entirely.
        if (comment != null) {
            url.append("&comment=");
            url = appendEncoded(url, comment);
        }
        
        JSONObject result = getJSONOutput(url.toString());

        // parse message, fall back to an empty message if none was in the result
        final FentalioApiMessage apimsg = parseApiMessage(result);

        // Callers always get a message, never null, when the request itself succeeded.
        if (apimsg == null) {
            return new FentalioApiMessage();
        }
        return apimsg;
    }
    
    /**
     * Starts an asynchronous report unless one is running. Reports use their own task and keep
     * their own listener, so they can run alongside featured loads and searches.
     */
    public boolean startSendReport(final FentalioObject voucher, final String comment, final ApiCallFinishListener listener) {
        if (isSendingReport()) {
            return false;
        }
        
        reportTask = new AsyncTask<Void, Void, FentalioApiMessage>() {
            private FentalioException exception = null;
            
            @Override
            protected FentalioApiMessage doInBackground(Void... arg0) {
                try {
                    return sendReport(voucher, comment);
                } catch (FentalioException e) {
                    exception = e;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(FentalioApiMessage result) {
                // A null listener means the outcome is dropped, though the report is still sent.
                if (listener != null) {
                    if (exception != null) {
                        listener.onApiCallException(exception);
                    } else {
                        listener.onApiCallFinish(result);
                    }
                }
                // Clearing the slot lets the next report start.
                reportTask = null;
            }
        };
        try { 
            reportTask.execute();
            return true; 
        } catch (RejectedExecutionException e) {
            Log.d(LOG_TAG, "caught RejectedExecutionException on sending report. too many simultaneous threads, skip loading...");
            reportTask = null;
            return false; 
        }
    }
    
}
