/*
 * Keeps the session of the signed-in user for a voucher backend and wraps each account and voucher
 * request twice: as a blocking method and as an AsyncTask starter. A blocking method sets
 * currentCall and builds a query URL from the base and the user's credentials. It then fetches
 * JSON, turns it into a FentalioApiMessage and, on code 1, updates the user, the saved preferences
 * or the remembered and redeemed lists. Each start method runs the matching blocking method off
 * the main thread and reports its result or exception to the listener, and the abort and is
 * methods cancel or test that task. A nested timer ticks once a minute on a Handler, counts down
 * the active time of every redeemed voucher and unredeems those that reach zero, so the methods
 * that touch the redeemed lists lock on the controller.
 */
package com.fentalio.api.controller;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fentalio.FentalioException;
import com.fentalio.api.Groupon;
import com.fentalio.api.RedeemableVoucher;
import com.fentalio.api.User;
import com.fentalio.api.UserData;
import com.fentalio.api.FentalioObject;
import com.fentalio.api.FentalioParseException;
import com.fentalio.api.Voucher;
import com.fentalio.storage.FentalioPreferences;
import com.fentalio.storage.FentalioStorage;
import com.fentalio.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class UserController extends FentalioApiController {
    /**
     * Counts down the active time of redeemed vouchers by posting a self-repeating Runnable to a
     * Handler, and drops each voucher whose time runs out from its controller.
     */
    static final class ActivatedVoucherTimerTask {
        private static final String LOG_TAG = ActivatedVoucherTimerTask.class.getName();
        
        /**
         * Delay between ticks in milliseconds (one minute); each tick lowers a voucher's active
         * time by exactly one.
         */
        public static final int UPDATE_RATE = 60000;
        
        /**
         * Holds the one shared timer, bound to one UserController; it is replaced when a different
         * controller is passed to createInstance.
         */
        private static ActivatedVoucherTimerTask instance = null;
        
        /**
         * Double-checked creation: the unlocked test skips the lock in the common case, and the
         * test is repeated inside the lock so two threads can't both build a timer for the same
         * controller.
         */
        public static void createInstance(final UserController userController){
            if (instance == null || instance.userController != userController){
                synchronized(ActivatedVoucherTimerTask.class){
                    if (instance == null || instance.userController != userController){
                        instance = new ActivatedVoucherTimerTask(userController);
                    }
                }
            }
        }
        
        public static ActivatedVoucherTimerTask getInstance(){
            return instance;
        }
        
        /**
         * Receives the tick Runnable; the no-argument Handler constructor binds to the Looper of
         * the thread that creates it, so ticks run on that thread.
         */
        Handler updateHandler = null;
        private Runnable updateTask = null;
        
        private UserController userController = null;
        
        /**
         * Must run on a thread that has a Looper, because new Handler() needs one; the
         * UserController constructor is what calls this.
         */
        private ActivatedVoucherTimerTask(final UserController userController){
            this.userController = userController;
            updateHandler = new Handler();
            // Each run does one update and then queues itself again, so a single post keeps the
            // timer going until stop removes the pending run.
            updateTask = new Runnable() {
                @Override
                public void run() {
                    updateActivatedVouchers();
                    if (updateHandler != null) { // run again
                        updateHandler.postDelayed(updateTask, UPDATE_RATE);
                    }
                }
            };
        }
        
        /**
         * Delegates to the controller's synchronized unredeem, which removes the voucher from the
         * online list or from the offline list and its storage.
         */
        private void onExpiredVoucher(FentalioObject fentalioObject){
            userController.unredeem(fentalioObject);
        }
        
        /**
         * Ticks every RedeemableVoucher found in the merged online and offline lists. Example: a
         * voucher redeemed with valid_time 3 goes 3 to 2 on the first tick and 2 to 1 on the
         * second, and on the third it reaches 0 and is unredeemed, about three minutes after
         * redeeming. Other FentalioObject kinds in the lists are left alone.
         */
        final void updateActivatedVouchers(){
            ArrayList<FentalioObject> activeObjects = userController.getRedeemedObjects();
            // getRedeemedObjects returns null only when both the online and the offline lists are
            // null; an empty result still goes through the loop.
            if (activeObjects == null){
                Log.d(LOG_TAG, "no redeemed vouchers to update!");
                return;
            }
            // prevent concurrent exceptions
            activeObjects = new ArrayList<FentalioObject>(userController.getRedeemedObjects());
            
            Log.d(LOG_TAG, "start updating redeemed vouchers...");
            for (FentalioObject fentalioObject : activeObjects){
                if (fentalioObject instanceof RedeemableVoucher){
                    RedeemableVoucher voucher = (RedeemableVoucher)fentalioObject;
                    int activetimeLeft = voucher.getActivetimeLeft();
                    activetimeLeft--;
                    Log.d(LOG_TAG, "updating voucher: " + 
                                    voucher.getTitle() + "," + voucher.getCompany() + "\n" +
                                    "new active time: "+ activetimeLeft);
                    
                    // Zero or below counts as expired, so a voucher that arrives with valid_time 0
                    // or less is removed on its first tick.
                    if (activetimeLeft <= 0){
                        Log.d(LOG_TAG, "remove expired voucher: " + 
                                        voucher.getTitle() + "," + voucher.getCompany());
                        onExpiredVoucher(voucher);
                    }
                    // The new value is stored even after removal, so an expired voucher object
                    // still held elsewhere reports 0 or less.
                    voucher.setActivetimeLeft(activetimeLeft);
                }
            }
            Log.d(LOG_TAG, "updating redeemed vouchers finished!");
        }
        
        /**
         * The first tick runs one full UPDATE_RATE after this call, not right away.
         */
        public void start() {
            synchronized(this){
                Log.d(LOG_TAG, "queuing with rate: " + UPDATE_RATE);
                updateHandler = new Handler();
                if (updateHandler != null) { // queue
                    updateHandler.postDelayed(updateTask, UPDATE_RATE);
                }
            }
        }

        /**
         * Removing the queued Runnable ends the chain, because a tick only queues the next one
         * while it runs.
         */
        public void stop() {
            synchronized(this){
                if (updateHandler != null && updateTask != null) {
                    Log.d(LOG_TAG, "stopping");
                    updateHandler.removeCallbacks(updateTask);
                }
            }
        }
    }
    /**
     * Selects the URL path that appendCallUrl adds; NotDefined adds no path.
     */
    private enum CallType {
        NotDefined,
        Login,
        Remember,
        Unremember,
        Redeem,
        Delete,
        Register,
        Edit,
        Recommend,
        RequestPassword,
        ChangePassword
    };
    
    private static final String LOG_TAG = UserController.class.getName();
    /**
     * Single controller shared through createInstance and getInstance.
     */
    private static UserController instance = null;
    
    /**
     * Double-checked creation as in the timer. reset runs on every call, including when the
     * instance already exists, so calling this again clears the in-memory user and lists but not
     * the saved preferences or the offline redeemed list.
     */
    public static UserController createInstance(Context context) {
        if (instance == null) {
            synchronized (UserController.class) {
                if (instance == null) {
                    instance = new UserController(context);
                }
            }
        }
        instance.reset();
        return instance;
    }

    /**
     * ONLY call, when sure that instance was created!
     */
    public static UserController getInstance(Context context) {
        // Returns null until createInstance has run; otherwise the stored context is replaced with
        // the caller's.
        if (instance != null) {
            instance.updateContext(context);
        }
        
        return instance;
    }

    /**
     * Reads "valid_time", which is counted in timer ticks. A missing or non-integer value is
     * raised as FentalioParseException.
     */
    public static int parseActivetimeLeft(JSONObject object)
            throws FentalioException {
        try {
            return object.getInt("valid_time");
        } catch (JSONException e) {
            String message = "Got JSONException on getting valid time from "
                    + object;
            Log.d(LOG_TAG, message);
            throw new FentalioParseException(message, e);
        }
    }
    
    /**
     * Passes the "grouponing" sub-object to the Groupon; a missing or non-object entry is raised
     * as FentalioParseException.
     */
    private static void parseGrouponing(JSONObject object, Groupon groupon)
            throws FentalioException {
        try {
            JSONObject jobj = object.getJSONObject("grouponing");
            groupon.parseGrouponing(jobj);
        } catch (JSONException e) {
            String message = "Got JSONException on getting image id from "
                    + object;
            Log.d(LOG_TAG, message);
            throw new FentalioParseException(message, e);
        }
    }

    /**
     * Reads "id" as an int and widens it to long; a missing or non-integer value is raised as
     * FentalioParseException.
     */
    public static long parseImageId(JSONObject object) throws FentalioException {
        try {
            return object.getInt("id");
        } catch (JSONException e) {
            String message = "Got JSONException on getting image id from "
                    + object;
            Log.d(LOG_TAG, message);
            throw new FentalioParseException(message, e);
        }
    }
    
    /**
     * Reads the hashed password string returned by the backend; it is what gets stored in
     * preferences and in the User, never the plain password.
     */
    public static String parsePasswordHash(JSONObject object) throws FentalioException {    
        try {
            return object.getString("password");
        } catch (JSONException e) {
            String message = "Got JSONException on getting hashed password from " + object;
            Log.d(LOG_TAG, message);
            throw new FentalioParseException(message, e);
        }
    }

    /**
     * Reads "userId" as a long; a missing or non-numeric value is raised as
     * FentalioParseException.
     */
    public static long parseUserId(JSONObject object) throws FentalioException {
        try {
            return object.getLong("userId");
        } catch (JSONException e) {
            String message = "Got JSONException on getting hashed password from " + object;
            Log.d(LOG_TAG, message);
            throw new FentalioParseException(message, e);
        }
    }
    /**
     * Only half of the logged-in test: isLoggedIn() also needs user to be non-null.
     */
    private boolean isLoggedIn = false;
    private User user = null;
    /**
     * Null until login fills it, and set back to null by logout, delete and reset; remember
     * creates it on demand.
     */
    private ArrayList<FentalioObject> rememberedObjects = null;
    /**
     * Redeemed objects of a logged-in session, read and changed under the controller lock because
     * the timer removes expired entries.
     */
    private ArrayList<FentalioObject> redeemedObjects = null;
    /**
     * Redeemed objects stored while no user was logged in. They are loaded from FentalioStorage at
     * construction and kept through logout, delete and reset.
     */
    private ArrayList<FentalioObject> offlineRedeemedObjects = null;
    /**
     * Filled by edit() and handed out once by getUserData.
     */
    private UserData userData = null;

    /**
     * Each task field is non-null from its start method until onPostExecute or the matching abort
     * clears it; the is methods use this to refuse a second call of the same kind.
     */
    private AsyncTask<Void, Void, FentalioApiMessage> loginTask = null;
    private AsyncTask<Void, Void, FentalioApiMessage> rememberTask = null;
    private AsyncTask<Void, Void, FentalioApiMessage> unrememberTask = null;
    private AsyncTask<Void, Void, FentalioApiMessage> redeemTask = null;
    private AsyncTask<Void, Void, FentalioApiMessage> deleteTask = null;
    private AsyncTask<Void, Void, FentalioApiMessage> registerTask = null;
    private AsyncTask<Void, Void, FentalioApiMessage> editTask = null;
    private AsyncTask<Void, Void, FentalioApiMessage> recommendTask = null;
    private AsyncTask<Void, Void, FentalioApiMessage> requestPasswordTask = null;
    private AsyncTask<Void, Void, FentalioApiMessage> changePasswordTask = null;

    /**
     * Read by appendCallUrl(builder), so each blocking method sets it before building its URL and
     * returns it to NotDefined afterwards.
     */
    private CallType currentCall = CallType.NotDefined;

    /**
     * Order matters here: the offline list is loaded before the timer starts, so the first tick
     * already sees stored offline vouchers. The first tick comes one minute after construction.
     */
    private UserController(Context context) {
        super(context);
        offlineRedeemedObjects = FentalioStorage.getInstance().getOfflineRedeemedObjects();
        // timer
        ActivatedVoucherTimerTask.createInstance(this);
        // start
        ActivatedVoucherTimerTask.getInstance().start();
    }

    /**
     * Maps a call type to its path, for example Redeem to "vouchers/mobile_redeem"; a null or
     * NotDefined type returns the builder unchanged.
     */
    private StringBuilder appendCallUrl(StringBuilder builder, CallType callType) {
        if (callType != null) {
            switch (callType) {
                case Login:
                    return builder.append("users/mobile_login");
                case Remember:
                    return builder.append("vouchers/mobile_remember");
                case Unremember:
                    return builder.append("vouchers/mobile_delete");
                case Redeem:
                    return builder.append("vouchers/mobile_redeem");
                case Delete:
                    return builder.append("users/mobile_delete");
                case Register:
                    return builder.append("users/mobile_add");
                case Edit:
                    return builder.append("users/mobile_edit");
                case Recommend:
                    return builder.append("vouchers/mobile_recommendVoucher");
                case RequestPassword:
                    return builder.append("users/mobile_lostpass");
                case ChangePassword:
                    return builder.append("users/mobile_changepass");
            }
        }

        return builder;
    }

    /**
     * Every abort method follows this pattern: cancel(true) may interrupt the running request, and
     * clearing the field lets a new call of the same kind start at once. AsyncTask skips
     * onPostExecute for a cancelled task, so the listener gets neither a result nor an exception.
     */
    public boolean abortChangePassword() {
        if (isChangingPassword()) {
            changePasswordTask.cancel(true);
            changePasswordTask = null;
            return true;
        } else {
            return false;
        }
    }

    public boolean abortDelete() {
        if (isDeleting()) {
            deleteTask.cancel(true);
            deleteTask = null;
            return true;
        } else {
            return false;
        }
    }

    public boolean abortEdit() {
        if (isEditing()) {
            editTask.cancel(true);
            editTask = null;
            return true;
        } else {
            return false;
        }
    }

    public boolean abortLogin() {
        if (isLoggingIn()) {
            loginTask.cancel(true);
            loginTask = null;
            return true;
        } else {
            return false;
        }
    }

    public boolean abortRecommend() {
        if (isRecommending()) {
            recommendTask.cancel(true);
            recommendTask = null;
            return true;
        } else {
            return false;
        }
    }

    public boolean abortRedeeming() {
        if (isRedeeming()) {
            redeemTask.cancel(true);
            redeemTask = null;
            return true;
        } else {
            return false;
        }
    }

    public boolean abortRegister() {
        if (isRegistering()) {
            registerTask.cancel(true);
            registerTask = null;
            return true;
        } else {
            return false;
        }
    }

    public boolean abortRemember() {
        if (isRemembering()) {
            rememberTask.cancel(true);
            rememberTask = null;
            return true;
        } else {
            return false;
        }
    }

    public boolean abortRequestPassword() {
        if (isRequestingPassword()) {
            requestPasswordTask.cancel(true);
            requestPasswordTask = null;
            return true;
        } else {
            return false;
        }
    }

    public boolean abortUnremember() {
        if (isUnremembering()) {
            unrememberTask.cancel(true);
            unrememberTask = null;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Hook for the base class URL building; the path depends on the currentCall of the request in
     * progress.
     */
    @Override
    protected StringBuilder appendCallUrl(StringBuilder builder) {
        return appendCallUrl(builder, currentCall);
    }

    /**
     * Blocking call that returns null when nobody is logged in. The old and new passwords are sent
     * URL-encoded along with the user's credentials.
     */
    public FentalioApiMessage changePassword(String passwordOld,
            String passwordNew) throws FentalioException {
        if (!isLoggedIn()) {
            return null;
        }

        currentCall = CallType.ChangePassword;

        StringBuilder builder = constructBaseUrl();
        builder = appendUser(builder); // with loggin
        builder.append("&old_password=");
        builder = appendEncoded(builder, passwordOld);
        builder.append("&passwort=");
        builder = appendEncoded(builder, passwordNew);

        JSONObject jsonObj = getJSONOutput(builder.toString());
        FentalioApiMessage message = parseApiMessage(jsonObj);
        // A missing or unparsable message is replaced by a default FentalioApiMessage so callers
        // can always read its code.
        if (message == null) {
            message = new FentalioApiMessage();
        }

        // On success the backend returns the new hash, which replaces the saved one and the
        // in-memory User (same id, new hash), so later calls authenticate with it.
        if (message.getCode() == 1) {
            String passwordHashed = parsePasswordHash(jsonObj);
            FentalioPreferences vp = FentalioPreferences.getInstance();
            vp.setPasswordEncrypted(passwordHashed);
            vp.save();

            user = new User(user.getUserId(), passwordHashed);
        } 

        currentCall = CallType.NotDefined;
        return message;
    }

    /**
     * Blocking call. On code 1 the saved credentials are cleared (id -1, empty hash) and the
     * session ends, with the remembered and redeemed lists.
     */
    public FentalioApiMessage delete() throws FentalioException {
        if (!isLoggedIn() || user == null) {
            return null;
        }

        // The user test above is already part of isLoggedIn(); the path chosen here is
        // "users/mobile_delete".
        currentCall = CallType.Delete;

        StringBuilder builder = constructBaseUrl();
        builder = appendUser(builder);

        JSONObject jsonObj = getJSONOutput(builder.toString());

        FentalioApiMessage message = parseApiMessage(jsonObj);
        if (message == null) {
            message = new FentalioApiMessage();
        }

        if (message.getCode() == 1) { // user deleted?
            FentalioPreferences vp = FentalioPreferences.getInstance();
            vp.setUserId(-1L);
            vp.setPasswordEncrypted("");
            vp.save();

            // The offline redeemed list is kept; only the session's online lists go.
            rememberedObjects = null;
            redeemedObjects = null;
            isLoggedIn = false;
            user = null;
        }
        currentCall = CallType.NotDefined;
        return message;
    }

    /**
     * Fetches userdata from backend and sets into the class variable @see UserData
     * @throws FentalioException
     */
    public FentalioApiMessage edit() throws FentalioException {
        if (!isLoggedIn())
            return null;

        currentCall = CallType.Edit;

        StringBuilder builder = constructBaseUrl();
        builder = appendUser(builder);

        // Only the credentials are sent; without "&save=true" the backend returns the stored data
        // instead of changing it.
        JSONObject jsonObj = getJSONOutput(builder.toString());

        FentalioApiMessage message = parseApiMessage(jsonObj);
        if (message == null) {
            message = new FentalioApiMessage();
        }

        // The user data and the mobile prefix list are read only on code 1; a malformed body then
        // raises FentalioParseException and leaves currentCall unreset.
        if (message.getCode() == 1) {
            try {
                if (jsonObj.has("userdata")) {// user data arrived
                    // The parsed data stays here until getUserData hands it out.
                    userData = UserData.parseUserData(jsonObj.getJSONObject("userdata"));
                }
                UserData.MobilePrefix.parsePrefixList(jsonObj, "mobileprefixes",
                        "prefix" );
            } catch (JSONException e) {
                String messageString = "Got JSONException on parsing UserData from "
                        + jsonObj;
                Log.d(LOG_TAG, messageString);
                throw new FentalioParseException(messageString, e);
            }
        }
        currentCall = CallType.NotDefined;
        return message;
    }

    /**
     * Saves user data changes into backend
     * @throws FentalioException
     */
    public FentalioApiMessage edit(UserData data)
            throws FentalioException {
        // A null data object returns null without any request.
        if (!isLoggedIn() || data == null)
            return null;

        currentCall = CallType.Edit;

        StringBuilder builder = constructBaseUrl();
        builder = appendUser(builder);

        // newUsername is sent when the stored user has no name yet or when both names exist and
        // differ; an unchanged name is left out of the request.
        String newUserName = data.getUsername();
        String oldUserName = user.getUsername();
        // TODO: ok that we call the add newUsername here, if the username
        // has changed???
        if (oldUserName == null
                || (newUserName != null && !oldUserName.equals(newUserName))) {
            builder.append("&newUsername=");
            builder = appendEncoded(builder, newUserName);
        }
        // Each optional field is appended only when set, so a null field is not sent.
        if (data.getFirstName() != null) {
            builder.append("&firstName=");
            builder = appendEncoded(builder, data.getFirstName());
        }
        if (data.getLastName() != null) {
            builder.append("&lastName=");
            builder = appendEncoded(builder, data.getLastName());
        }
        if (data.getAddress() != null) {
            builder.append("&address=");
            builder = appendEncoded(builder, data.getAddress());
        }
        if (data.getZip() != null) {
            // The zip is appended as it is, without URL encoding.
            builder.append("&zip=")
                    .append(data.getZip());
        }
    
        if (data.getCity() != null) {
            builder.append("&city=");
            builder = appendEncoded(builder, data.getCity());
        }

        if (data.getCountry() != null) {
            builder.append("&country=");
            builder = appendEncoded(builder, data.getCountry());
        }

        if (data.getSex() != null) {
            builder.append("&sex=");
            builder = appendEncoded(builder, data.getSex());
        }

        if (data.getBirthday() != null) {
            builder.append("&birthday=");
            // Birthday goes out as year-month-day, for example 17 May 1990 becomes "1990-05-17".
            builder = appendEncoded(builder, new SimpleDateFormat("yyyy-MM-dd").format(data.getBirthday()));
        }

        if (data.getEmail() != null) {
            builder.append("&email=");
            builder = appendEncoded(builder, data.getEmail());
        }

        // -1 marks an unset prefix id, which is then left out.
        if (data.getMobilePrefixId() != -1) {
            builder.append("&mobileprefix_id=")
                    .append(data.getMobilePrefixId());
        }

        if (data.getMobilePhone() != null) {
            builder.append("&mobilePhone=");
            builder = appendEncoded(builder, data.getMobilePhone());
        }

        // Both flags are always sent, as 1 or 0.
        builder.append("&newsletter=").append(data.getNewsletter()?1:0);
        builder.append("&smsAlerts=").append(data.getSmsAlert()?1:0);

        // -1 marks an unset age range, which is then left out.
        if (data.getAgeRange() != -1) {
            builder.append("&agerange=")
                    .append(data.getAgeRange());
        }

        // Marks the request as a save, which is what separates it from the read done by edit().
        builder.append("&save=true");

        JSONObject jsonObject = getJSONOutput(builder.toString());

        FentalioApiMessage fentalioApiMessage = parseApiMessage(jsonObject);
        if (fentalioApiMessage == null) {
            fentalioApiMessage = new FentalioApiMessage();
        }

        // Code 999 logs the user out locally and is then reported to the caller as code 1 with the
        // backend's text.
        if (fentalioApiMessage.getCode() == 999) {
            logout();
            fentalioApiMessage = new FentalioApiMessage(1, fentalioApiMessage.getMessage());
        }

        if (fentalioApiMessage.getCode() == 1) {
        }

        currentCall = CallType.NotDefined;
        return fentalioApiMessage;
    }

    /**
     * Builds a new merged list, online entries first, so callers can iterate it while the timer or
     * redeem edits the originals. Returns null only when both lists are null; an empty list is
     * possible.
     */
    public synchronized ArrayList<FentalioObject> getRedeemedObjects() {
        if (redeemedObjects == null && offlineRedeemedObjects == null) {
            return null;
        }

        ArrayList<FentalioObject> allObjects = new ArrayList<FentalioObject>();
        if (redeemedObjects != null){
            allObjects.addAll(redeemedObjects);
        }
        if (offlineRedeemedObjects != null){
            allObjects.addAll(offlineRedeemedObjects);
        }
        return allObjects;
    }

    /**
     * Returns the live list, not a copy, and null before login or after logout.
     */
    public ArrayList<FentalioObject> getRememberedObjects() {
        return rememberedObjects;
    }

    /**
     * Never returns null: a blank User is created on demand, which also makes the user non-null
     * for later checks such as login.
     */
    public User getUser() {
        if (user == null) {
            user = new User();
        }
        return user;
    }

    /**
     * Getter for userdata for fetched data via calls of {@link #edit()}
     */
    public UserData getUserData() {
        // Hands the data over once: a second call returns null until edit() fetches again.
        UserData userDataTmp = userData; 
        userData = null;
        return userDataTmp;
    }

    /**
     * Matching uses equals through contains and indexOf, so a different instance of the same
     * voucher finds the stored one. When an object is in both lists, the offline entry wins
     * because it is looked up second.
     */
    public boolean isActive(FentalioObject fentalioObject) {
        FentalioObject search = null;
        
        if (redeemedObjects != null && redeemedObjects.contains(fentalioObject)) {
            search = redeemedObjects.get(redeemedObjects.indexOf(fentalioObject));
        } 
        if (offlineRedeemedObjects != null && offlineRedeemedObjects.contains(fentalioObject)) {
            search = offlineRedeemedObjects.get(offlineRedeemedObjects.indexOf(fentalioObject));
        } 

        boolean active = false;
        if (search != null) { // something found -> active
            active = true;
            
            // When the caller holds another instance, the stored one takes over its update
            // listener so changes made by the timer reach the caller's listener.
            if (fentalioObject != search) {
                search.setUpdateListener(fentalioObject.getUpdateListener());
            }
            
            if (search instanceof RedeemableVoucher){
                RedeemableVoucher storedVoucher = (RedeemableVoucher)search;
                // A RedeemableVoucher counts as active only if the stored copy still reports
                // active; for other types being found is enough.
                active &= storedVoucher.isActive();
                // do update each of the old voucher
                if (fentalioObject != search && fentalioObject instanceof RedeemableVoucher){
                    RedeemableVoucher rv = (RedeemableVoucher)fentalioObject;
                    // Updates are switched off around the two setters and back on after, so the
                    // caller's instance takes the stored active time and image id without the
                    // setters' update handling between them.
                    rv.enableUpdates(false); 
                    rv.setActivetimeLeft(storedVoucher.getActivetimeLeft());
                    rv.setImageId(storedVoucher.getImageId());
                    rv.enableUpdates(true);
                }
            } else {
                // Non-redeemable vouchers only take over the stored image id.
                if (fentalioObject != search && fentalioObject instanceof Voucher && search instanceof Voucher){
                    ((Voucher)fentalioObject).setImageId(((Voucher)search).getImageId());
                }
            }
        } 
        
        return active;
    }

    /**
     * Every is method of this kind is true from its start method until onPostExecute or abort
     * clears the task, and false once the task is cancelled.
     */
    public boolean isChangingPassword() {
        return changePasswordTask != null && !changePasswordTask.isCancelled();
    }

    public boolean isDeleting() {
        return deleteTask != null && !deleteTask.isCancelled();
    }

    public boolean isEditing() {
        return editTask != null && !editTask.isCancelled();
    }

    /**
     * Both a user object and the flag set by login are needed, so a User placed by setUser or
     * getUser alone does not count as logged in.
     */
    public boolean isLoggedIn() {
        return user != null && isLoggedIn;
    }

    public boolean isLoggingIn() {
        return loginTask != null && !loginTask.isCancelled();
    }

    public boolean isRecommending() {
        return recommendTask != null && !recommendTask.isCancelled();
    }

    public boolean isRedeeming() {
        return redeemTask != null && !redeemTask.isCancelled();
    }

    public boolean isRegistering() {
        return registerTask != null && !registerTask.isCancelled();
    }

    /**
     * Uses equals, so an equal instance counts as remembered; false when the list is null.
     */
    public boolean isRemembered(FentalioObject fentalioObject) {
        return rememberedObjects != null
                && rememberedObjects.contains(fentalioObject);
    }

    public boolean isRemembering() {
        return rememberTask != null && !rememberTask.isCancelled();
    }

    public boolean isRequestingPassword() {
        return requestPasswordTask != null
                && !requestPasswordTask.isCancelled();
    }

    public boolean isUnremembering() {
        return unrememberTask != null && !unrememberTask.isCancelled();
    }

    /**
     * Blocking call that needs a user set by setUser or getUser and no active session, else it
     * returns null. Location, credentials, device model and device id go into the URL.
     */
    public FentalioApiMessage login(Location location) throws FentalioException {
        if (isLoggedIn() || user == null) {
            return null;
        }

        currentCall = CallType.Login;
        
        StringBuilder builder = constructBaseUrl();
        builder = appendLocation(builder, location);
        // user + password
        builder = appendUser(builder, user);
        
        builder.append("&deviceType=");
        builder = appendEncoded(builder, Build.MODEL);
        builder.append("&deviceId=")
                .append(Utils.getDeviceId(context));

        JSONObject mainObj = getJSONOutput(builder.toString());

        FentalioApiMessage message = parseApiMessage(mainObj);
        if (message == null) {
            message = new FentalioApiMessage();
        }
        // The mobile prefix list is read from every reply, whatever its code.
        UserData.MobilePrefix.parsePrefixList(mainObj, "mobileprefixes", "prefix");

        if (message.getCode() == 1) {
            // Id and hash come from the reply; a missing field raises FentalioParseException
            // before any state changes.
            long userId = parseUserId(mainObj);
            String passwordHashed = parsePasswordHash(mainObj);

            // The User is rebuilt from the reply, so later requests carry the backend's id and
            // hash rather than the typed values.
            user = new User(userId, passwordHashed);

            FentalioPreferences vp = FentalioPreferences.getInstance();
            vp.setUserId(userId);
            vp.setPasswordEncrypted(passwordHashed);
            vp.save();

            // Both lists are replaced by the server's copies; the offline redeemed list stays as
            // it was.
            rememberedObjects = parseList(mainObj, "remembered_vouchers", "listElement");
            redeemedObjects = parseList(mainObj, "active_vouchers", "listElement");

            // The voucher and category controllers are reset so their data is fetched again for
            // this user; either may not exist yet.
            VoucherController voucherController = VoucherController.getInstance(this.context);
            if (voucherController != null) {
                voucherController.reset();
            }
            CategoryController categoryController = CategoryController.getInstance(this.context);
            if (categoryController != null) {
                categoryController.reset();
            }
            // The flag is set last, so isLoggedIn() stays false until every step above has
            // succeeded.
            isLoggedIn = true;
        }
        currentCall = CallType.NotDefined;
        return message;
    }

    /**
     * setUser logs out first when a different user is already set.
     */
    public FentalioApiMessage login(User user, Location location)
            throws FentalioException {
        setUser(user);
        return login(location);
    }

    /**
     * Does nothing and returns false when nobody is logged in; otherwise the session lists and
     * user are cleared and the saved id and hash are replaced by -1 and an empty string.
     */
    public boolean logout() {
        if (isLoggedIn()) {
            rememberedObjects = null;
            redeemedObjects = null;
            isLoggedIn = false;
            user = null;

            FentalioPreferences vp = FentalioPreferences.getInstance();
            vp.setUserId(-1L);
            vp.setPasswordEncrypted("");
            vp.save();

            return true;
        }
        return false;
    }

    /**
     * Sends the voucher id and URL-encoded phone number with the user's credentials; no local
     * state changes on success.
     */
    public FentalioApiMessage recommendBySms(String phone, FentalioObject fentalioObject)
            throws FentalioException {
        if (!isLoggedIn()) {
            return null;
        }

        currentCall = CallType.Recommend;

        StringBuilder builder = constructBaseUrl();
        builder = appendUser(builder); // with logging
        builder.append("&voucherid=")
                .append(fentalioObject.getId());
        builder.append("&phone=");
        builder = appendEncoded(builder, phone);

        JSONObject jsonObject = getJSONOutput(builder.toString());
        FentalioApiMessage message = parseApiMessage(jsonObject);
        if (message == null) {
            message = new FentalioApiMessage();
        }
        if (message.getCode() == 1) {
            // TODO: what to do??
        }
        currentCall = CallType.NotDefined;

        return message;
    }

    /**
     * Redeems without a pin.
     */
    public FentalioApiMessage redeem(FentalioObject fentalioObject, Location location)
            throws FentalioException {
        return redeem(fentalioObject, null, location);
    }

    public FentalioApiMessage redeem(FentalioObject fentalioObject, String redeemPin,
            Location location) throws FentalioException {
        // Skips the request when isActive already finds a stored redeemed copy, which also brings
        // the caller's object up to date.
        if (isActive(fentalioObject)) { // already active, don't do anything
            return null;
        }

        currentCall = CallType.Redeem;

        StringBuilder builder = constructBaseUrl();
        builder = appendLocation(builder, location);
        builder = appendUser(builder); // with loggin
        builder.append("&voucherid=").append(fentalioObject.getId());
        if (redeemPin != null) {
            builder.append("&pin=");
            builder = appendEncoded(builder, redeemPin);
        }
        
        currentCall = CallType.NotDefined;
        
        JSONObject jsonObj = getJSONOutput(builder.toString());
        FentalioApiMessage message = parseApiMessage(jsonObj);
        if (message == null) {
            message = new FentalioApiMessage();
        }
        if (message.getCode() == 1) { // redeemed
            // Updates are switched off while the active time and image id are filled from the
            // reply; a missing valid_time or id raises FentalioParseException before the object
            // reaches any list.
            fentalioObject.enableUpdates(false); 
            
            if (fentalioObject instanceof RedeemableVoucher){
                // always set an activeTime
                ((RedeemableVoucher)fentalioObject).setActivetimeLeft(parseActivetimeLeft(jsonObj));
            }
            // additionally save image id
            if (fentalioObject instanceof Voucher){
                ((Voucher)fentalioObject).setImageId(parseImageId(jsonObj));
            }
            fentalioObject.enableUpdates(true);

            // Locked, as the main thread's timer copies and removes from the same lists.
            synchronized (this) {
                // Logged-in redeems go to the session list; without a session the object is
                // written to FentalioStorage and to the offline list, where it survives logout and
                // reset.
                if (isLoggedIn()) { // no need for caching
                    if (redeemedObjects == null) {
                        redeemedObjects = new ArrayList<FentalioObject>();
                    }
                    redeemedObjects.add(fentalioObject);
                } else { // save activation status offline
                    FentalioStorage.getInstance().addOfflineRedeemedObject(fentalioObject);
                    if (offlineRedeemedObjects == null){
                        offlineRedeemedObjects = new ArrayList<FentalioObject>();
                    }
                    offlineRedeemedObjects.add(fentalioObject); // TODO: init
                    // TODO: refresh conditions? or not?
                    // refresh conditions when going online
                    // deal with duplicate adding
                }
            }
        } else if (fentalioObject instanceof Groupon && message.getCode() == 2) {
            // Code 2 on a Groupon carries grouponing details instead of a redeem; any other code
            // leaves the object unchanged.
            parseGrouponing(jsonObj, (Groupon)fentalioObject);
        }
        return message;
        
        // TODO: differ message from web request and message with code != 1
    }

    /**
     * Needs no session. Optional arguments that are null, or a prefix id below 0, are left out;
     * the flags are sent as 1 or 0.
     */
    public FentalioApiMessage register(String username, String password, String email,
            boolean newsletter, int mobilePrefixId, String mobileNumber,
            boolean smsAlert) throws FentalioException {
        currentCall = CallType.Register;

        StringBuilder builder = constructBaseUrl();
        if (username != null) {
            builder.append("&username=");
            builder = appendEncoded(builder, username);
        }
        if (password != null) {
            builder.append("&passwort=");
            builder = appendEncoded(builder, password);
        }
        if (email != null) {
            builder.append("&email=");
            builder = appendEncoded(builder, email);
        }
        if (mobilePrefixId > -1){
            builder.append("&prefixId=").append(mobilePrefixId);
        }
        if (mobileNumber != null) {
            builder.append("&phoneNr=");
            builder = appendEncoded(builder, mobileNumber);
        }
        builder.append("&newsletter=").append(newsletter?1:0);
        builder.append("&smsAlerts=").append(smsAlert?1:0);
        // Acceptance of the terms is always sent.
        builder.append("&terms=1"); // accepted

        JSONObject jsonObject = getJSONOutput(builder.toString());

        // never a message presented???
        FentalioApiMessage message = parseApiMessage(jsonObject);
        if (message == null) {
            message = new FentalioApiMessage();
        }
        currentCall = CallType.NotDefined;

        return message;
    }

    /**
     * A plain remember of an object already in the list returns null, while a purchase is sent
     * even then. Nothing is sent without a session.
     */
    public FentalioApiMessage remember(FentalioObject fentalioObject, boolean isPurchase)
            throws FentalioException {
        if (!isLoggedIn() || (!isPurchase && isRemembered(fentalioObject))) {
            return null;
        }
        
        Log.d(LOG_TAG, "======>>>>> Remembering voucher type=" + fentalioObject.getTypeId() + " isPurchase="+isPurchase);

        currentCall = CallType.Remember;

        StringBuilder builder = constructBaseUrl();
        builder = appendUser(builder); // with logging
        builder.append("&voucherid=").append(fentalioObject.getId());
        
        if (isPurchase) {
            builder.append("&purchase=1");
        }
        JSONObject jsonObject = getJSONOutput(builder.toString());
        
        FentalioApiMessage message = parseApiMessage(jsonObject);
        if (message == null) {
            message = new FentalioApiMessage();
        }
        
        if (message.getCode() == 1) { // remembered
            if (rememberedObjects == null) {
                rememberedObjects = new ArrayList<FentalioObject>();
            }
            // The object is added only once, so a purchase of a remembered voucher only stamps its
            // time.
            if (!rememberedObjects.contains(fentalioObject)){
                Log.d(LOG_TAG, "Adding voucher to remembered objects. type=" + fentalioObject.getTypeId() + " isPurchase="+isPurchase);
                rememberedObjects.add(fentalioObject);
            }
            if (fentalioObject instanceof Voucher) {
                // A purchase sets the purchased time, a plain remember the remembered time, both
                // to the local clock at the moment of the reply.
                if (isPurchase) {
                    ((Voucher)fentalioObject).setPurchasedTime(new Date());
                } else {
                    ((Voucher)fentalioObject).setRememberedTime(new Date());
                }
            }
        }
        
        currentCall = CallType.NotDefined;

        return message;
    }

    /**
     * Needs no session. The prefix id is always sent, even -1; the number only when it is not
     * null.
     */
    public FentalioApiMessage requestPassword(int mobilePrefixId, String mobileNumber)
            throws FentalioException {
        currentCall = CallType.RequestPassword;

        StringBuilder builder = constructBaseUrl();
        builder.append("&prefixId=").append(mobilePrefixId);
        if (mobileNumber != null) {
            builder.append("&phoneNr=");
            builder = appendEncoded(builder, mobileNumber);
        }

        JSONObject jsonObject = getJSONOutput(builder.toString());

        FentalioApiMessage message = parseApiMessage(jsonObject);
        if (message == null) {
            message = new FentalioApiMessage();
        }
        if (message.getCode() == 1) {
            // TODO: what to do??
        }
        currentCall = CallType.NotDefined;

        return message;
    }

    /**
     * Needs no session; the email is URL-encoded.
     */
    public FentalioApiMessage requestPassword(String email) throws FentalioException {
        currentCall = CallType.RequestPassword;

        StringBuilder builder = constructBaseUrl();
        builder.append("&email=");
        builder = appendEncoded(builder, email);

        JSONObject jsonObject = getJSONOutput(builder.toString());

        FentalioApiMessage message = parseApiMessage(jsonObject);
        if (message == null) {
            message = new FentalioApiMessage();
        }
        if (message.getCode() == 1) {
            // TODO: what to do??
        }
        currentCall = CallType.NotDefined;

        return message;
    }

    /**
     * Clears only memory: saved preferences, the offline redeemed list, running tasks and the
     * timer are left as they are.
     */
    public void reset() {
        // reset everything, including the user
        user = null;
        isLoggedIn = false;
        rememberedObjects = null;
        redeemedObjects = null;
        userData = null;
    }

    public void setUser(User user) {
        // Switching to a user that is not equal to the current one ends the current session;
        // logout does nothing when there is no session, and the new user is stored in either case.
        if (this.user != null && !this.user.equals(user)) {
            logout();
        }
        this.user = user;
    }

    /**
     * Returns false without starting anything when nobody is logged in or a password change is
     * already running; true means the task was started and the listener will get the outcome.
     */
    public boolean startChangePassword(final String passwordOld,
            final String passwordNew, ApiCallFinishListener finishListener) {
        if (!isLoggedIn() || isChangingPassword()) {
            return false;
        }

        // The listener is set before the task starts, so onPostExecute reaches this one through
        // onCallFinish or onCallException.
        setApiCallFinishListener(finishListener);

        changePasswordTask = new AsyncTask<Void, Void, FentalioApiMessage>() {
            private FentalioException exception = null;

            @Override
            protected FentalioApiMessage doInBackground(Void... params) {
                // Runs the blocking call on a worker thread; an exception is kept so it can be
                // reported on the main thread instead of being thrown there.
                try {
                    return changePassword(passwordOld, passwordNew);
                } catch (FentalioException e) {
                    exception = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(FentalioApiMessage message) {
                // Runs on the main thread; exactly one of the two callbacks fires, and a null
                // message means the blocking call refused the request.
                if (exception != null) {
                    onCallException(exception);
                } else {
                    onCallFinish(message);
                }
                // Clearing the field makes isChangingPassword false, so a new change can start.
                changePasswordTask = null;
            }
        };
        changePasswordTask.execute();

        return true;
    }

    /**
     * Same pattern as startChangePassword, running delete(); the session is gone afterwards only
     * if the backend answered code 1.
     */
    public boolean startDelete(ApiCallFinishListener finishListener) {
        if (!isLoggedIn() || user == null || isDeleting()) {
            return false;
        }

        setApiCallFinishListener(finishListener);

        deleteTask = new AsyncTask<Void, Void, FentalioApiMessage>() {
            private FentalioException exception = null;

            @Override
            protected FentalioApiMessage doInBackground(Void... params) {
                try {
                    return delete();
                } catch (FentalioException e) {
                    exception = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(FentalioApiMessage message) {
                if (exception != null) {
                    onCallException(exception);
                } else {
                    onCallFinish(message);
                }
                deleteTask = null;
            }
        };
        deleteTask.execute();

        return true;
    }

    /**
     * Saving and fetching both use editTask, so either one blocks the other while it runs. A null
     * data object is refused here before any task starts.
     */
    public boolean startEdit(final UserData userdata,
                             ApiCallFinishListener finishListener) {
        if (!isLoggedIn() || isEditing() || userdata == null) {
            return false;
        }

        setApiCallFinishListener(finishListener);

        editTask = new AsyncTask<Void, Void, FentalioApiMessage>() {
            private FentalioException exception = null;

            @Override
            protected FentalioApiMessage doInBackground(Void... params) {
                try {
                    return edit(userdata);
                } catch (FentalioException e) {
                    exception = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(FentalioApiMessage message) {
                if (exception != null) {
                    onCallException(exception);
                } else {
                    onCallFinish(message);
                }
                editTask = null;
            }
        };
        editTask.execute();

        return true;
    }

    /**
     * Fetches the user data; the result is read afterwards with getUserData.
     */
    public boolean startEdit(ApiCallFinishListener finishListener) {
        if (!isLoggedIn() || isEditing()) {
            return false;
        }

        setApiCallFinishListener(finishListener);

        editTask = new AsyncTask<Void, Void, FentalioApiMessage>() {
            private FentalioException exception = null;

            @Override
            protected FentalioApiMessage doInBackground(Void... params) {
                try {
                    return edit();
                } catch (FentalioException e) {
                    exception = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(FentalioApiMessage message) {
                if (exception != null) {
                    onCallException(exception);
                } else {
                    onCallFinish(message);
                }
                editTask = null;
            }
        };
        editTask.execute();

        return true;
    }

    /**
     * Refused when a session exists, no user is set or a login is running.
     */
    public boolean startLogin(final Location location,
            ApiCallFinishListener finishListener) {
        if (isLoggedIn() || user == null || isLoggingIn()) {
            return false;
        }

        setApiCallFinishListener(finishListener);

        loginTask = new AsyncTask<Void, Void, FentalioApiMessage>() {
            private FentalioException exception = null;

            @Override
            protected FentalioApiMessage doInBackground(Void... params) {
                try {
                    return login(location);
                } catch (FentalioException e) {
                    exception = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(FentalioApiMessage message) {
                if (exception != null) {
                    onCallException(exception);
                } else {
                    onCallFinish(message);
                }
                loginTask = null;
            }
        };
        loginTask.execute();

        return true;
    }

    /**
     * Sets the user first, which may log out another user, even when the start is then refused.
     */
    public boolean startLogin(User user, Location location,
            ApiCallFinishListener finishListener) {
        setUser(user);
        return startLogin(location, finishListener);
    }

    /**
     * Same pattern, running recommendBySms on the worker thread.
     */
    public boolean startRecommendBySms(final String phone, final FentalioObject fentalioObject,
            ApiCallFinishListener finishListener) {
        if (!isLoggedIn() || isRecommending()) {
            return false;
        }

        setApiCallFinishListener(finishListener);

        recommendTask = new AsyncTask<Void, Void, FentalioApiMessage>() {
            private FentalioException exception = null;

            @Override
            protected FentalioApiMessage doInBackground(Void... params) {
                try {
                    return recommendBySms(phone, fentalioObject);
                } catch (FentalioException e) {
                    exception = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(FentalioApiMessage message) {
                if (exception != null) {
                    onCallException(exception);
                } else {
                    onCallFinish(message);
                }
                recommendTask = null;
            }
        };
        recommendTask.execute();

        return true;
    }

    /**
     * Starts a redeem without a pin.
     */
    public boolean startRedeem(FentalioObject fentalioObject, Location location,
            ApiCallFinishListener finishListener) {
        return startRedeem(fentalioObject, null, location, finishListener);
    }

    /**
     * Refused when the object is already active or any redeem is running; no session is needed,
     * since redeem keeps offline redeems itself.
     */
    public boolean startRedeem(final FentalioObject fentalioObject,
            final String redeemPin, final Location location,
            ApiCallFinishListener finishListener) {
        if (isActive(fentalioObject) || isRedeeming()) {
            return false;
        }

        setApiCallFinishListener(finishListener);

        redeemTask = new AsyncTask<Void, Void, FentalioApiMessage>() {
            private FentalioException exception = null;

            @Override
            protected FentalioApiMessage doInBackground(Void... params) {
                try {
                    return redeem(fentalioObject, redeemPin, location);
                } catch (FentalioException e) {
                    exception = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(FentalioApiMessage message) {
                if (exception != null) {
                    onCallException(exception);
                } else {
                    onCallFinish(message);
                }
                redeemTask = null;
            }
        };
        redeemTask.execute();

        return true;
    }

    /**
     * The only check is that no registration is running.
     */
    public boolean startRegister(final String username,
            final String password, final String email, final boolean newsletter,
            final int mobilePrefixId, final String mobileNumber, final boolean smsAlert,
            ApiCallFinishListener finishListener) {
        if (isRegistering()) {
            return false;
        }

        setApiCallFinishListener(finishListener);

        registerTask = new AsyncTask<Void, Void, FentalioApiMessage>() {
            private FentalioException exception = null;

            @Override
            protected FentalioApiMessage doInBackground(Void... params) {
                try {
                    return register(username, password, email, newsletter, mobilePrefixId,
                            mobileNumber, smsAlert);
                } catch (FentalioException e) {
                    exception = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(FentalioApiMessage message) {
                if (exception != null) {
                    onCallException(exception);
                } else {
                    onCallFinish(message);
                }
                registerTask = null;
            }
        };
        registerTask.execute();

        return true;
    }

    /**
     * Same refusal rule as remember, plus a running remember; the reasons are logged when it
     * refuses.
     */
    public boolean startRemember(final FentalioObject fentalioObject, final boolean isPurchase,
            ApiCallFinishListener finishListener) {
        if (!isLoggedIn() || (!isPurchase && isRemembered(fentalioObject)) || isRemembering()) {
            Log.d(LOG_TAG, "QUITTING startRemember isPurchase="+isPurchase + " isRemembered(object)="+isRemembered(fentalioObject) + " isRemembering()="+isRemembering());
            return false;
        }

        setApiCallFinishListener(finishListener);

        rememberTask = new AsyncTask<Void, Void, FentalioApiMessage>() {
            private FentalioException exception = null;

            @Override
            protected FentalioApiMessage doInBackground(Void... params) {
                try {
                    return remember(fentalioObject, isPurchase);
                } catch (FentalioException e) {
                    exception = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(FentalioApiMessage message) {
                if (exception != null) {
                    onCallException(exception);
                } else {
                    onCallFinish(message);
                }
                rememberTask = null;
            }
        };
        rememberTask.execute();

        return true;
    }

    /**
     * Both password request starters share requestPasswordTask, so only one request by phone or
     * email runs at a time.
     */
    public boolean startRequestPassword(final int mobilePrefixId, final String mobileNumber,
            ApiCallFinishListener finishListener) {
        if (isRequestingPassword()) {
            return false;
        }

        setApiCallFinishListener(finishListener);

        requestPasswordTask = new AsyncTask<Void, Void, FentalioApiMessage>() {
            private FentalioException exception = null;

            @Override
            protected FentalioApiMessage doInBackground(Void... params) {
                try {
                    return requestPassword(mobilePrefixId, mobileNumber);
                } catch (FentalioException e) {
                    exception = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(FentalioApiMessage message) {
                if (exception != null) {
                    onCallException(exception);
                } else {
                    onCallFinish(message);
                }
                requestPasswordTask = null;
            }
        };
        requestPasswordTask.execute();

        return true;
    }

    /**
     * Asks for a password by email.
     */
    public boolean startRequestPassword(final String email,
            ApiCallFinishListener finishListener) {
        if (isRequestingPassword()) {
            return false;
        }

        setApiCallFinishListener(finishListener);

        requestPasswordTask = new AsyncTask<Void, Void, FentalioApiMessage>() {
            private FentalioException exception = null;

            @Override
            protected FentalioApiMessage doInBackground(Void... params) {
                try {
                    return requestPassword(email);
                } catch (FentalioException e) {
                    exception = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(FentalioApiMessage message) {
                if (exception != null) {
                    onCallException(exception);
                } else {
                    onCallFinish(message);
                }
                requestPasswordTask = null;
            }
        };
        requestPasswordTask.execute();

        return true;
    }

    /**
     * Refused without a session, for an object that isn't remembered or while another unremember
     * runs.
     */
    public boolean startUnremember(final FentalioObject fentalioObject, final ApiCallFinishListener finishListener) {
        if (!isLoggedIn() || !isRemembered(fentalioObject) || isUnremembering()) {
            return false;
        }

        setApiCallFinishListener(finishListener);

        unrememberTask = new AsyncTask<Void, Void, FentalioApiMessage>() {
            private FentalioException exception = null;

            @Override
            protected FentalioApiMessage doInBackground(Void... params) {
                try {
                    return unremember(fentalioObject);
                } catch (FentalioException e) {
                    exception = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(FentalioApiMessage message) {
                if (exception != null) {
                    onCallException(exception);
                } else {
                    onCallFinish(message);
                }
                unrememberTask = null;
            }
        };
        unrememberTask.execute();

        return true;
    }

    /**
     * Blocking call. It returns null unless the user is logged in and the object is in the
     * remembered list. On success the object leaves that list on the main thread.
     */
    public FentalioApiMessage unremember(final FentalioObject fentalioObject)
            throws FentalioException {
        if (!isLoggedIn() || !isRemembered(fentalioObject)) { // logged in and not
                                                       // remembered?
            return null;
        }

        // Chooses the "vouchers/mobile_delete" path.
        currentCall = CallType.Unremember;

        StringBuilder builder = constructBaseUrl();
        builder = appendUser(builder); // with logging
        builder.append("&voucherid=").append(fentalioObject.getId());

        JSONObject jsonObject = getJSONOutput(builder.toString());
        FentalioApiMessage message = parseApiMessage(jsonObject);
        if (message == null) {
            message = new FentalioApiMessage();
        }
        if (message.getCode() == 1) { // unremembered
            // Creating the list here gives the queued removal a list to act on.
            if (rememberedObjects == null) {
                rememberedObjects = new ArrayList<FentalioObject>();
            }
            // A shown list reads this list on the main thread, so the removal is queued there,
            // ahead of the task's result that refreshes the list.
            final ArrayList<FentalioObject> remembered = rememberedObjects;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    remembered.remove(fentalioObject);
                }
            });
        }
        currentCall = CallType.NotDefined;

        return message;
    }

    /**
     * Synchronized with getRedeemedObjects and the list updates in redeem, since the timer calls
     * this while other threads may add. The online list is checked first, and only an object not
     * found there is removed from the offline list and its storage. Both lists are created when
     * null, and the result is true whether or not anything was found.
     */
    private synchronized boolean unredeem(FentalioObject voucher) {
        boolean ok = true;
        
        // init if needed
        if (redeemedObjects == null) {
            redeemedObjects = new ArrayList<FentalioObject>();
        }
        if (offlineRedeemedObjects == null){
            offlineRedeemedObjects = new ArrayList<FentalioObject>();
        }

        if (redeemedObjects.contains(voucher)){
            redeemedObjects.remove(voucher);
            ok = true;
        } else if (offlineRedeemedObjects.contains(voucher)){
            // always removed from the list!
            offlineRedeemedObjects.remove(voucher);
            FentalioStorage.getInstance().deleteOfflineRedeemedObject(voucher);
            ok = true;
        }
        
        return ok;
    }
}
