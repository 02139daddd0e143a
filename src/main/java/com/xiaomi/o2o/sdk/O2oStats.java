/*
 * Static facade of an analytics SDK. init builds the single shared instance, stores the app id and
 * key, starts a session and points uploads at the tracker URL. It also starts the
 * DispatchingHandler and schedules a daemon timer that sends that handler message 200 every hour
 * after a 30 second delay. Almost every public static method first runs checkInit, then either
 * changes shared settings on the instance or forwards to the per-thread Tracker from getTracker,
 * and returns the instance for chaining. tryDispatch either sends an encoded tracking URL at once
 * or caches it for the handler's periodic pass. reSetConfig pulls the server switch, upload period
 * and allowed network type that isOptOut and canCommit consult.
 */
package com.xiaomi.o2o.sdk;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.xiaomi.o2o.sdk.model.ReachType;
import com.xiaomi.o2o.sdk.tools.CacheHelper;
import com.xiaomi.o2o.sdk.tools.ConnectHelper;
import com.xiaomi.o2o.sdk.tools.DeviceHelper;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that is also the Dispatchable for its own DispatchingHandler: it reports the upload
 * interval and runs each upload pass.
 */
public class O2oStats implements Dispatchable<Integer> {

    /**
     * Default session timeout to be used when it wasn't specified by user,
     * which is 30 mins.
     */
    private static final int DefaultSessionTimeout = 30 * 60;
    /**
     * Default cache expire time.
     */
    private static final long DefaultCacheExpire = 60 * 60 * 24 * 7 * 1000;
    /**
     * Default dispatch interval between two requests to server.
     */
    private static final int DefaultDispatchTimer = 120 * 1000; //ms
    /**
     * Default delay to get config from server.
     */
    private static final long DEFAULT_DELAY = 30 * 1000;
    /**
     * Interval to get config from server.
     */
    private static final long DEFAULT_PERIOD = 60 * 60 * 1000;

    /**
     * Passed to each TrackerBulkURLProcessor; the unit is seconds, unlike the millisecond values
     * above.
     */
    private static final int HTTPRequestTimeout = 5; //secs
    /**
     * Read once at class load from the o2o.stats.url system property, so setting the property
     * later has no effect. Both endpoint URLs below are built from it.
     */
    private static final String TRACK_BASE_URL = System.getProperty("o2o.stats.url", "https://stats.example");
    private static final String DEFAUL_TRACK_URL = TRACK_BASE_URL + "/tracker";
    private static final String DEFAULT_TRACK_CONF_URL = TRACK_BASE_URL + "/tracker/conf";
    /**
     * The single shared instance; it stays null until init, and each init call replaces it.
     */
    private static O2oStats o2oStats;
    /**
     * Collection of managed trackers
     */
    public final static Map<Long, Tracker> trackers = new HashMap<Long, Tracker>();
    public static final String INIT_FIRST_HINT = "Please init O2OStats first";
    public static final String LOGGER_PREFIX = "O2OStats:";
    /**
     * Random object required by session ids.
     */
    private static Random random = new Random();
    /**
     * Reference to the previously registered default Uncaught Exception
     * Handler.
     */
    protected static final Thread.UncaughtExceptionHandler defaultUEH = Thread.getDefaultUncaughtExceptionHandler();

    /**
     * Has a single worker thread, so tasks submitted to it run one at a time in submission order.
     */
    public static Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Static, with default "both", so canCommit allows any connection until server config says
     * otherwise. init does not reset it.
     */
    private static String netStatus = "both";

    private Application application;
    private URL apiUrl;
    private String appId;
    private String appKey;
    protected String userId;
    protected String deviceId;
    protected String clientVersion;
    protected String expId;
    /**
     * optOut is set by the app and serverOptOut by setCommitStatus; isOptOut treats either one as
     * opted out.
     */
    private boolean optOut = false;
    private boolean serverOptOut = false;
    private boolean dryRun = false;
    private long cacheExpire = DefaultCacheExpire;
    /**
     * Session timeout in milliseconds.
     */
    private long sessionTimeoutMillis;
    /**
     * Created lazily by getSessionId and replaced by setNewSession.
     */
    protected String sessionId;
    /**
     * Set by touchSession; isExpired measures elapsed time from this value.
     */
    private long sessionStartedMillis;
    /**
     * Milliseconds. In tryDispatch, 0 sends immediately, a positive value caches and relies on the
     * handler, and a negative value does neither.
     */
    private int dispatchInterval = DefaultDispatchTimer; // ms
    private DispatchingHandler dispatchingHandler;
    /**
     * Toggled by dispatchingStarted and dispatchingCompleted and read back through isDispatching.
     */
    private boolean isDispatching = false;

    /**
     * Replaces apiUrl only when the string parses. Null is rejected up front with its own message,
     * and a malformed string throws from the URL constructor, so the previous value stays in place
     * either way.
     */
    protected final void setAPIUrl(String APIUrl) throws MalformedURLException {
        if (APIUrl == null) {
            throw new MalformedURLException("You must provide the Piwik Tracker URL! e.g. http://o2oStats.website.org/o2oStats.php");
        }

        URL url = new URL(APIUrl);
        apiUrl = url;
    }

    /**
     * Get the tracker of the current thread, creating it on first use.
     *
     * @return Tracker object
     */
    protected synchronized static Tracker getTracker() {
        // Gives each thread its own Tracker, so campaign, referrer, GPS, city and custom variables
        // set on one thread do not affect events tracked from another. Requires init to have run,
        // since it reads appId and appKey from the shared instance; the public wrappers ensure
        // this with checkInit. Thread ids can be reused after a thread ends, and the new thread
        // then receives the existing Tracker.
        Tracker tracker;
        Long id = Thread.currentThread().getId();
        if (trackers.containsKey(id)) {
            tracker = trackers.get(Thread.currentThread().getId());
        } else {
            tracker = new Tracker(o2oStats.appId, o2oStats.appKey, o2oStats);
            trackers.put(id, tracker);
        }
        return tracker;
    }

    /**
     * Private, so init is the only way to obtain an instance.
     */
    private O2oStats() {
    }

    /**
     * Order matters here. application must be set before setNewSession, because session id
     * generation looks up the device id through getApplicationContext, which returns null until
     * checkInit sees an application. setSessionTimeout likewise works only once o2oStats is
     * assigned. Calling init again builds a fresh instance and schedules another config timer.
     */
    public static synchronized O2oStats init(Application app, String appId, String appKey) {
        o2oStats = new O2oStats();
        o2oStats.application = app;
        o2oStats.setNewSession();
        o2oStats.appId = appId;
        o2oStats.appKey = appKey;
        try {
            // A malformed default URL is only logged, which leaves apiUrl null.
            o2oStats.setAPIUrl(DEFAUL_TRACK_URL);
        } catch (MalformedURLException e) {
            Log.e(LOGGER_PREFIX, e.getMessage());
        }
        setSessionTimeout(DefaultSessionTimeout);
        o2oStats.ensureAutoDispatching();
        initConfigTask();
        return o2oStats;
    }

    /**
     * Same as the three-argument form with a null app key.
     */
    public static synchronized O2oStats init(Application app, String appId) {
        return init(app, appId, null);
    }

    /**
     * Creates the handler once and reuses it afterwards. start is called on every call, including
     * from each cached tryDispatch.
     */
    private void ensureAutoDispatching() {
        if (dispatchingHandler == null) {
            dispatchingHandler = new DispatchingHandler(this);
        }
        dispatchingHandler.start();
    }

    /**
     * Guard behind every public entry point. Before init, or if init got a null Application, it
     * logs a hint, and the callers return o2oStats unchanged, which is null before the first init.
     */
    private static boolean checkInit() {
        if (o2oStats == null || o2oStats.application == null) {
            Log.d(LOGGER_PREFIX, INIT_FIRST_HINT);
            return false;
        }
        return true;
    }

    /**
     * Pass 'true' if the app want to opt-out of the tracking
     *
     * @param value true to opt out
     * @return the tracker object
     */
    public static O2oStats setAppOptOut(boolean value) {
        if (!checkInit()) {
            return o2oStats;
        }

        o2oStats.optOut = value;
        return o2oStats;
    }

    /**
     * Set dry-run mode.
     *
     * @param dryrun true to enable dry-run mode
     * @return the tracker object
     */
    public static O2oStats setDryRun(boolean dryrun) {
        if (!checkInit()) {
            return o2oStats;
        }

        o2oStats.dryRun = dryrun;
        return o2oStats;
    }

    /**
     * Set period of cache expiring in milliseconds.
     *
     * @param millisecond expire period in milliseconds
     * @return the tracker object
     */
    public static O2oStats setCacheExpire(long millisecond) {
        if (!checkInit()) {
            return o2oStats;
        }

        o2oStats.cacheExpire = millisecond;
        return o2oStats;
    }

    /**
     * Set whether the tracker reports uncaught exceptions.
     *
     * @param enabled true to report uncaught exceptions
     */
    public static O2oStats enableUncaughtException(boolean enabled) {
        if (!checkInit()) {
            return o2oStats;
        }

        getTracker().reportUncaughtExceptions(enabled);
        return o2oStats;
    }

    /**
     * Set to enable logging
     *
     * @param enabled true to enable logging
     * @return the tracker object
     */
    public static O2oStats enableLog(boolean enabled) {
        if (!checkInit()) {
            return o2oStats;
        }

        getTracker().enableLog(enabled);
        return o2oStats;
    }

    /**
     * Set dispatch interval between two HTTP requests.
     *
     * @param second interval in seconds
     * @return the tracker object
     */
    public static O2oStats setDispatchInterval(int second) {
        if (!checkInit()) {
            return o2oStats;
        }

        // Converts seconds to milliseconds, so 60 becomes 60,000, and 0 switches tryDispatch to
        // immediate sends. The server's commitPeriod also arrives here through reSetConfig.
        o2oStats.dispatchInterval = second * 1000;
        return o2oStats;
    }

    /**
     * Set session timeout in seconds
     *
     * @param sessionTimeout session timeout in seconds
     * @return the tracker object
     */
    public static O2oStats setSessionTimeout(int sessionTimeout) {
        if (!checkInit()) {
            return o2oStats;
        }

        // Seconds to milliseconds: 1800 becomes 1,800,000, the value isExpired compares against.
        o2oStats.sessionTimeoutMillis = sessionTimeout * 1000;
        return o2oStats;
    }

    /**
     * Set the user id.
     *
     * @param userId the user id, ignored when null or empty
     * @return the tracker object
     */
    public static O2oStats setUserId(String userId) {
        if (!checkInit()) {
            return o2oStats;
        }

        // Null or empty values are ignored rather than clearing the id; clearUserId is the way to
        // reset it.
        if (userId != null && userId.length() > 0) {
            o2oStats.userId = userId;
        }
        return o2oStats;
    }

    public static O2oStats setExpId(String expId) {
        if (!checkInit()) {
            return o2oStats;
        }

        // Same rule as setUserId: null or empty keeps the previous value.
        if (expId != null && expId.length() > 0) {
            o2oStats.expId = expId;
        }
        return o2oStats;
    }

    /**
     * Associate the campaign with subsequent events.
     *
     * @param id     ID of the campaign
     * @param name   Campaign name
     * @param source Campaign source
     * @return the tracker object
     */
    public static O2oStats setCampaign(String id, String name, String source) {
        if (!checkInit()) {
            return o2oStats;
        }

        // Stored on the calling thread's Tracker, so it applies only to events tracked from this
        // thread.
        getTracker().setCampaign(id, name, source);
        return o2oStats;
    }

    public static O2oStats setRefer(String type, String url, String terms) {
        if (!checkInit()) {
            return o2oStats;
        }

        getTracker().setRefer(type, url, terms);
        return o2oStats;
    }

    public static O2oStats setRefer(String type) {
        return setRefer(type, null, null);
    }

    public static O2oStats setGPS(double logitude, double latitude) {
        if (!checkInit()) {
            return o2oStats;
        }

        // Both calls resolve to the same Tracker, because getTracker is keyed by the current
        // thread.
        getTracker().setLongitude(logitude);
        getTracker().setLatitude(latitude);
        return o2oStats;
    }

    public static O2oStats setCity(String city) {
        if (!checkInit()) {
            return o2oStats;
        }

        getTracker().setCity(city);
        return o2oStats;
    }

    /**
     * Set a custom variable that is valid for all screen views / activities of
     * the current user.
     *
     * @param index Unique index for each custom variable.
     * @param name  Name for the custom variable to set.
     * @param value Value for the custom variable to set.
     * @return the tracker object
     */
    public static O2oStats setUserCustomVariable(int index, String name, String value) {
        if (!checkInit()) {
            return o2oStats;
        }

        // Uses the visit scope, where setScreenCustomVariable uses the screen scope; otherwise the
        // two methods are identical.
        getTracker().setCustomVariable(QueryParams.VISIT_SCOPE_CUSTOM_VARIABLES, index, name, value);
        return o2oStats;
    }

    /**
     * Set a custom variable that is valid only for the current screen view /
     * activity.
     *
     * @param index Unique index for each custom variable.
     * @param name  Name for the custom variable to set.
     * @param value Value for the custom variable to set.
     * @return the tracker object
     */
    public static O2oStats setScreenCustomVariable(int index, String name, String value) {
        if (!checkInit()) {
            return o2oStats;
        }

        getTracker().setCustomVariable(QueryParams.SCREEN_SCOPE_CUSTOM_VARIABLES, index, name, value);
        return o2oStats;
    }

    /**
     * Returns true before init, so nothing is uploaded until the SDK is set up. After init, either
     * the app switch or the server switch is enough.
     */
    public static boolean isOptOut() {
        if (!checkInit()) {
            return true;
        }

        return o2oStats.optOut || o2oStats.serverOptOut;
    }

    /**
     * Defaults to false before init.
     */
    public static boolean isDryRun() {
        if (!checkInit()) {
            return false;
        }

        return o2oStats.dryRun;
    }

    public static String getApplicationDomain() {
        return checkInit() && o2oStats != null && o2oStats.application != null ? o2oStats.application.getPackageName() : null;
    }

    public static Context getApplicationContext() {
        return checkInit() && o2oStats != null && o2oStats.application != null ? o2oStats.application.getApplicationContext() : null;
    }

    /**
     * An instance method that still checks the static singleton, then reads from this instance's
     * application.
     */
    public SharedPreferences getSharedPreferences(String name, int mode) {
        if (!checkInit()) {
            return null;
        }

        return application.getSharedPreferences(name, mode);
    }

    public static O2oStats startNewSession() {
        if (!checkInit()) {
            return o2oStats;
        }

        // Forces a new id and restarts the timeout clock, whether or not the current session has
        // expired.
        o2oStats.setNewSession();
        return o2oStats;
    }

    public static O2oStats trackScreenView(String screenName, String title) {
        if (!checkInit()) {
            return o2oStats;
        }

        // The title is set first so the screen view that follows carries it; the one-argument
        // overload passes a null title.
        getTracker().setScreenTitle(title);
        getTracker().trackScreenView(screenName);
        return o2oStats;
    }

    public static O2oStats trackScreenView(String screenName) {
        return trackScreenView(screenName, null);
    }

    public static O2oStats trackScreenExit(String screenName) {
        if (!checkInit()) {
            return o2oStats;
        }

        getTracker().trackScreenExit(screenName);
        return o2oStats;
    }

    public static O2oStats trackEvent(String category, String action, String name, Integer value) {
        if (!checkInit()) {
            return o2oStats;
        }

        getTracker().trackEvent(category, action, name, value);
        return o2oStats;
    }

    public static O2oStats trackEvent(String category, String action, String name) {
        return trackEvent(category, action, name, null);
    }

    public O2oStats trackEvent(String category, String action) {
        return trackEvent(category, action, null, null);
    }

    public static O2oStats trackGoal(Integer goalId, int revenue) {
        if (!checkInit()) {
            return o2oStats;
        }

        getTracker().trackGoal(goalId, revenue);
        return o2oStats;
    }

    public static O2oStats trackGoal(Integer goalId) {
        if (!checkInit()) {
            return o2oStats;
        }

        getTracker().trackGoal(goalId);
        return o2oStats;
    }

    public static O2oStats trackAppDownload() {
        if (!checkInit()) {
            return o2oStats;
        }

        getTracker().trackAppDownload();
        return o2oStats;
    }

    public static O2oStats trackContentImpression(String type, String id, String target) {
        if (!checkInit()) {
            return o2oStats;
        }

        getTracker().trackContentImpression(type, id, target);
        return o2oStats;
    }

    public static O2oStats trackContentImpression(String type, String id) {
        return checkInit() ? trackContentImpression(type, id, null) : o2oStats;
    }

    /**
     * Track a caught exception
     *
     * @param className   class name
     * @param description description, could be cause + stacktrace
     * @param fatal       true if isFatal
     * @return the tracker object
     */
    public static O2oStats trackException(String className, String description, boolean fatal) {
        if (!checkInit()) {
            return o2oStats;
        }

        getTracker().trackException(className, description, fatal);
        return o2oStats;
    }

    /**
     * Track a caught exception
     *
     * @param throwable   the caught exception
     * @param description description of the exception
     * @param fatal       true if isFatal
     * @return the tracker object
     */
    public static O2oStats trackException(Throwable throwable, String description, boolean fatal) {
        if (!checkInit()) {
            return o2oStats;
        }

        getTracker().trackException(throwable, description, fatal);
        return o2oStats;
    }

    public static O2oStats addProduct(String identifier, String type, String category, String option, int amount, double price) {
        if (!checkInit()) {
            return o2oStats;
        }

        getTracker().addProduct(identifier, type, category, option, amount, price);
        return o2oStats;
    }

    public static O2oStats addProduct(String identifier, String type, String category, int amount, double price) {
        return checkInit() ? addProduct(identifier, type, category, null, amount, price) : o2oStats;
    }

    public static O2oStats addProduct(String identifier, String type, int amount, double price) {
        return addProduct(identifier, type, null, null, amount, price);
    }

    public static O2oStats trackEcommerceView() {
        if (!checkInit()) {
            return o2oStats;
        }

        getTracker().trackEcommerceView();
        return o2oStats;
    }

    public static O2oStats trackEcommerceTransaction(String identifier, double revenue, double discount, double shippingCost) {
        if (!checkInit()) {
            return o2oStats;
        }

        getTracker().trackEcommerceTransaction(identifier, revenue, discount, shippingCost);
        return o2oStats;
    }

    public static O2oStats trackEcommerceCart() {
        if (!checkInit()) {
            return o2oStats;
        }

        getTracker().trackEcommerceCart();
        return o2oStats;
    }

    public static O2oStats trackEcommerceRefund(String identifier) {
        if (!checkInit()) {
            return o2oStats;
        }

        getTracker().trackEcommerceRefund(identifier);
        return o2oStats;
    }

    public static O2oStats trackEcommerceRefund() {
        return trackEcommerceRefund(null);
    }

    public static O2oStats trackEcommerceExpire(String identifier) {
        if (!checkInit()) {
            return o2oStats;
        }

        getTracker().trackEcommerceExpire(identifier);
        return o2oStats;
    }

    public static O2oStats trackEcommerceExpire() {
        return trackEcommerceExpire(null);
    }

    public static O2oStats trackEcommerceUse(String identifier) {
        if (!checkInit()) {
            return o2oStats;
        }

        getTracker().trackEcommerceUse(identifier);
        return o2oStats;
    }

    public static O2oStats trackEcommerceUse() {
        return trackEcommerceUse(null);
    }

    public static O2oStats trackCustomUrl(String url) {
        if (!checkInit()) {
            return o2oStats;
        }

        getTracker().trackCustomUrl(url);
        return o2oStats;
    }

    public static O2oStats addReachExpose(String id, String type, String position, int index, long startTime, String algorithm) {
        if (!checkInit()) {
            return o2oStats;
        }

        // Duration is fixed at 0 for every reach kind except view and buy, which pass the caller's
        // duration.
        getTracker().addReach(ReachType.EXPOSE, id, type, position, index, startTime, 0, algorithm);
        return o2oStats;
    }

    public static O2oStats addReachExpose(String id, String type, String position, int index, long startTime) {
        return addReachExpose(id, type, position, index, startTime, null);
    }

    public static O2oStats addReachClick(String id, String type, String position, int index, long startTime, String algorithm) {
        if (!checkInit()) {
            return o2oStats;
        }

        getTracker().addReach(ReachType.CLICK, id, type, position, index, startTime, 0, algorithm);
        return o2oStats;
    }

    public static O2oStats addReachClick(String id, String type, String position, int index, long startTime) {
        return addReachClick(id, type, position, index, startTime, null);
    }

    public static O2oStats addReachView(String id, String type, String position, int index, long startTime, long duration, String algorithm) {
        if (!checkInit()) {
            return o2oStats;
        }

        getTracker().addReach(ReachType.VIEW, id, type, position, index, startTime, duration, algorithm);
        return o2oStats;
    }

    public static O2oStats addReachView(String id, String type, String position, int index, long startTime, long duration) {
        return addReachView(id, type, position, index, startTime, duration, null);
    }

    public static O2oStats addReachLike(String id, String type, String position, int index, long startTime, String algorithm) {
        if (!checkInit()) {
            return o2oStats;
        }

        getTracker().addReach(ReachType.LIKE, id, type, position, index, startTime, 0, algorithm);
        return o2oStats;
    }

    public static O2oStats addReachLike(String id, String type, String position, int index, long startTime) {
        return addReachLike(id, type, position, index, startTime, null);
    }

    public static O2oStats addReachUnlike(String id, String type, String position, int index, long startTime, String algorithm) {
        if (!checkInit()) {
            return o2oStats;
        }

        getTracker().addReach(ReachType.UNLIKE, id, type, position, index, startTime, 0, algorithm);
        return o2oStats;
    }

    public static O2oStats addReachUnlike(String id, String type, String position, int index, long startTime) {
        return addReachUnlike(id, type, position, index, startTime, null);
    }

    public static O2oStats addReachCollection(String id, String type, String position, int index, long startTime, String algorithm) {
        if (!checkInit()) {
            return o2oStats;
        }

        getTracker().addReach(ReachType.COLLECTION, id, type, position, index, startTime, 0, algorithm);
        return o2oStats;
    }

    public static O2oStats addReachCollection(String id, String type, String position, int index, long startTime) {
        return addReachCollection(id, type, position, index, startTime, null);
    }

    public static O2oStats addReachShare(String id, String type, String position, int index, long startTime, String algorithm) {
        if (!checkInit()) {
            return o2oStats;
        }

        getTracker().addReach(ReachType.SHARE, id, type, position, index, startTime, 0, algorithm);
        return o2oStats;
    }

    public static O2oStats addReachShare(String id, String type, String position, int index, long startTime) {
        return addReachShare(id, type, position, index, startTime, null);
    }

    public static O2oStats addReachBuy(String id, String type, String position, int index, long startTime, long duration, String algorithm) {
        if (!checkInit()) {
            return o2oStats;
        }

        getTracker().addReach(ReachType.BUY, id, type, position, index, startTime, duration, algorithm);
        return o2oStats;
    }

    public static O2oStats addReachBuy(String id, String type, String position, int index, long startTime, long duration) {
        return addReachBuy(id, type, position, index, startTime, duration, null);
    }

    public static O2oStats addReachRefresh(String id, String type, String position, int index, long startTime, String algorithm) {
        if (!checkInit()) {
            return o2oStats;
        }

        getTracker().addReach(ReachType.REFRESH, id, type, position, index, startTime, 0, algorithm);
        return o2oStats;
    }

    public static O2oStats addReachRefresh(String id, String type, String position, int index, long startTime) {
        return addReachRefresh(id, type, position, index, startTime, null);
    }

    public static O2oStats addReachUncollection(String id, String type, String position, int index, long startTime, String algorithm) {
        if (!checkInit()) {
            return o2oStats;
        }

        getTracker().addReach(ReachType.UNCOLLECTION, id, type, position, index, startTime, 0, algorithm);
        return o2oStats;
    }

    public static O2oStats addReachUncollection(String id, String type, String position, int index, long startTime) {
        return addReachUncollection(id, type, position, index, startTime, null);
    }

    public static O2oStats addReachItemCard(String id, String type, String linkType, String itemIdList, long startTime) {
        if (!checkInit()) {
            return o2oStats;
        }

        // addCard takes type before id, the reverse of this method's parameter order.
        getTracker().addCard(type, id, linkType, itemIdList, startTime);
        return o2oStats;
    }

    public static O2oStats addReachCart(String id, String type, String position, int index, long startTime, String algorithm) {
        if (!checkInit()) {
            return o2oStats;
        }

        getTracker().addReach(ReachType.CART, id, type, position, index, startTime, 0, algorithm);
        return o2oStats;
    }

    public static O2oStats addReachCart(String id, String type, String position, int index, long startTime) {
        return addReachCart(id, type, position, index, startTime, null);
    }

    public static O2oStats trackReach() {
        if (!checkInit()) {
            return o2oStats;
        }

        getTracker().trackReach();
        return o2oStats;
    }

    public static O2oStats trackReachItemCard() {
        if (!checkInit()) {
            return o2oStats;
        }

        getTracker().trackReachCard();
        return o2oStats;
    }

    public static O2oStats trackReach(String algorithm) {
        if (!checkInit()) {
            return o2oStats;
        }

        getTracker().trackReach(algorithm);
        return o2oStats;
    }

    public static O2oStats setTrackerApri(String trackApri) {
        if (!checkInit()) {
            return o2oStats;
        }

        getTracker().setApiv(trackApri);
        return o2oStats;
    }

    /**
     * Builds a JSON object holding the session id and device id under the QueryParams enum names,
     * then Base64-encodes its UTF-8 bytes. Calling it creates a session id if none exists yet.
     * Android's DEFAULT flags insert line breaks and end the output with a newline. Returns null
     * before init.
     */
    public static String getStatParams() {
        if (!checkInit()) {
            return null;
        }

        JSONObject statJson = new JSONObject();
        try {
            statJson.put(QueryParams.SESSION_ID.name(), o2oStats.getSessionId());
            statJson.put(QueryParams.DEVICE_ID.name(), o2oStats.getDeviceId());
        } catch (JSONException e) {
            Log.e(LOGGER_PREFIX, e.getMessage());
        }

        String statStr = null;
        try {
            statStr = Base64.encodeToString(statJson.toString().getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            Log.e(LOGGER_PREFIX, e.getMessage());
        }
        return statStr;
    }

    public void clearUserId() {
        userId = null;
    }

    /**
     * Returns the session id, generating one from deviceId, current timestamp
     * and a random number when none exists yet.
     */
    public String getSessionId() {
        // Generated lazily; it is normally already set, because init calls setNewSession.
        if (sessionId == null) {
            sessionId = generateSessionId();
        }
        return sessionId;
    }

    /**
     * Restarts the expiry clock before making the new id, and writes the field on the shared
     * singleton.
     */
    public void setNewSession() {
        touchSession();
        o2oStats.sessionId = generateSessionId();
    }

    protected void touchSession() {
        sessionStartedMillis = System.currentTimeMillis();
    }

    /**
     * Checks if Session is expired due to inactivity before the new track call.
     */
    protected void checkSessionTimeout() {
        // Only the time elapsed since the last touchSession matters. An expired session is
        // replaced in one step with a new id and a new start time.
        if (isExpired()) {
            setNewSession();
        }
    }

    /**
     * With the default 1,800,000 ms timeout and a session started at time T, a check at
     * T+1,800,000 is not expired but one at T+1,800,001 is. While sessionTimeoutMillis is still 0,
     * any elapsed millisecond counts as expired.
     */
    protected boolean isExpired() {
        return (System.currentTimeMillis() - sessionStartedMillis) > sessionTimeoutMillis;
    }

    /**
     * Concatenates the device id, the current time and a random long, then hashes the result with
     * DeviceHelper.md5. Without a device id, the leading empty string forces string concatenation
     * instead of adding the two numbers as longs.
     */
    private String generateSessionId() {
        String id = getDeviceId();
        String rtnId;
        if (id == null) {
            rtnId = "" + System.currentTimeMillis() + random.nextLong();
        } else {
            rtnId = id + System.currentTimeMillis() + random.nextLong();
        }

        return DeviceHelper.md5(rtnId);
    }

    /**
     * Resolved lazily: IMEI first, with any exception from that lookup logged and treated as
     * missing, then the Wi-Fi MAC address. A value from setDeviceId wins, because lookup runs only
     * while deviceId is null. If both lookups give null, the lookup repeats on the next call.
     */
    public String getDeviceId() {
        if (deviceId == null) {
            String id = null;
            try {
                id = DeviceHelper.getImei(getApplicationContext());
            } catch (Exception e) {
                Log.e(LOGGER_PREFIX, "get imei failed ", e);
            }
            if (id == null) {
                id = DeviceHelper.getMacAddress(getApplicationContext());
                Log.i(LOGGER_PREFIX, "attention:use wifi mac address and id is " + deviceId);
            }
            deviceId = id;
        }
        return deviceId;
    }

    public int getSessionTimeout() {
        // The cast binds before the division, so 1,800,000 ms becomes 1800 seconds.
        return (int) sessionTimeoutMillis / 1000;
    }

    private void stopAutoDispatching() {
        if (dispatchingHandler != null) {
            dispatchingHandler.stop();
        }
    }

    /**
     * Part of the Dispatchable interface that the DispatchingHandler receives in
     * ensureAutoDispatching.
     */
    @Override
    public long getDispatchIntervalMillis() {
        return dispatchInterval;
    }

    /**
     * Returns true whenever an upload pass was started, not whether it succeeded. When opted out,
     * or before init, it returns false without any network work. The processor gets an empty list
     * plus the current apiUrl and appKey.
     */
    @Override
    public boolean dispatch() {
        boolean isSent = false;
        if (!isOptOut()) {
            TrackerBulkURLProcessor worker = new TrackerBulkURLProcessor(o2oStats, HTTPRequestTimeout, isDryRun(), true);
            worker.processBulkURLs(apiUrl, new ArrayList<String>(), appKey);
            isSent = true;
        }
        return isSent;
    }

    @Override
    public void dispatchingStarted() {
        isDispatching = true;
    }

    @Override
    public void dispatchingCompleted(Integer numberOfRequests) {
        isDispatching = false;
    }

    @Override
    public boolean isDispatching() {
        return isDispatching;
    }

    /**
     * Branches on dispatchInterval. At 0 it builds a one-item list and hands it straight to a
     * processor on the calling thread. A positive value writes the URL to the cache on a
     * background task and makes sure the handler is running. A negative value drops the URL.
     * isOptOut is not consulted on this path.
     */
    public void tryDispatch(String urlCache) {
        if (dispatchInterval == 0) {
            List<String> cacheList = new ArrayList<String>();
            cacheList.add(urlCache);
            TrackerBulkURLProcessor worker = new TrackerBulkURLProcessor(o2oStats, HTTPRequestTimeout, isDryRun(), false);
            worker.processBulkURLs(apiUrl, cacheList, appKey);
        } else if (dispatchInterval > 0) {
            new WriteCacheTasker().execute(urlCache);
            ensureAutoDispatching();
        }
    }

    /**
     * Writes only the first parameter; an execute call with no arguments does nothing.
     */
    class WriteCacheTasker extends AsyncTask<String, String, Void> {
        @Override
        protected Void doInBackground(String... params) {
            if (params.length > 0) {
                String cache = params[0];
                CacheHelper.writeCache(cache);
            }
            return null;
        }
    }

    /**
     * Falls back to the seven-day default before init.
     */
    public static long getCacheExpire() {
        return checkInit() ? o2oStats.cacheExpire : DefaultCacheExpire;
    }

    public static O2oStats setDeviceId(String did) {
        if (!checkInit()) {
            return o2oStats;
        }

        o2oStats.deviceId = did;
        return o2oStats;
    }

    public static O2oStats setClientVersion(String clientVersion) {
        if (!checkInit()) {
            return o2oStats;
        }

        o2oStats.clientVersion = clientVersion;
        return o2oStats;
    }

    /**
     * The daemon timer cannot keep the process alive on its own. It first runs after 30 s, then
     * every hour. Each run posts to the handler of whichever instance o2oStats holds when the task
     * fires, not when it was scheduled.
     */
    private static void initConfigTask() {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // A fresh Message on each run, since Android refuses to send a Message that is
                // still in use.
                Message message = new Message();
                // asks the dispatching handler to fetch the config
                message.what = 200;
                o2oStats.dispatchingHandler.sendMessage(message);
            }
        };
        Timer timer = new Timer(true);
        timer.schedule(task, DEFAULT_DELAY, DEFAULT_PERIOD);
    }

    /**
     * Performs the HTTP request synchronously, so on Android it must run off the main thread. It
     * returns early when no network is reported. The POST form carries appid and did, asks for
     * gzip and uses a 1000 ms connect timeout.
     */
    public static O2oStats reSetConfig() {
        if (!isConnected()) {
            Log.d(LOGGER_PREFIX, "no netwrok connected!");
            return o2oStats;
        }
        HttpClient client = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 1000);
        HttpResponse response = null;
        try {
            HttpPost post = new HttpPost(DEFAULT_TRACK_CONF_URL);
            ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
            pairs.add(new BasicNameValuePair("appid", o2oStats.appId));
            pairs.add(new BasicNameValuePair("did", o2oStats.getDeviceId()));
            post.setEntity(new UrlEncodedFormEntity(pairs));
            post.addHeader("Accept-Encoding", "gzip");
            // Any failure here is logged and leaves response null, which falls into the error
            // branch below.
            response = client.execute(post);
        } catch (Exception e) {
            Log.d(LOGGER_PREFIX, "get conf failed", e);
        }
        if (response != null && response.getStatusLine().getStatusCode() == 200) {
            try {
                HttpEntity entity = response.getEntity();
                Header encoding = entity.getContentEncoding();
                // Decompresses only when the server labels the body as gzip.
                if (encoding != null && "gzip".equalsIgnoreCase(encoding.getValue())) {
                    entity = new GzipDecompressingEntity(entity);
                }
                String result = EntityUtils.toString(entity);
                JSONObject jso = new JSONObject(result);
                JSONObject jsoConf = jso.getJSONObject("conf");
                Log.i(LOGGER_PREFIX, "reSetConfig: " + jsoConf.toString());
                // All three fields are read before any is applied, so a missing or mistyped key
                // throws before any setting changes. Example:
                // {"conf":{"isCommit":1,"commitPeriod":60,"netWorks":"WiFi"}} clears the server
                // opt-out, limits uploads to Wi-Fi and sets a 60,000 ms dispatch interval. A
                // commitPeriod of 0 would switch tryDispatch to immediate sends.
                int commit = jsoConf.getInt("isCommit");
                int commitPeriod = jsoConf.getInt("commitPeriod");
                String viaNet = jsoConf.getString("netWorks");
                setCommitStatus(commit);
                setNetWorkStatus(viaNet);
                setDispatchInterval(commitPeriod);
            } catch (Exception e) {
                Log.e(LOGGER_PREFIX, "set conf failed", e);
            }
        } else {
            Log.e(LOGGER_PREFIX, "response is wrong");
            if (response != null) {
                Log.d(LOGGER_PREFIX, "response is " + response.getStatusLine().getStatusCode());
            }
        }
        return o2oStats;
    }

    /**
     * Only 1 enables uploading; 0, 2 or any other value sets serverOptOut.
     */
    public static O2oStats setCommitStatus(int commit) {
        if (!checkInit()) {
            return o2oStats;
        }
        boolean isStop;
        if (commit == 1) {
            isStop = false;
        } else {
            isStop = true;
        }
        // The server setting is kept apart from the app's own opt-out, so it never clears it.
        o2oStats.serverOptOut = isStop;
        // Logs the combined state, so it can print true even when commit is 1 if the app has opted
        // out itself.
        Log.d(LOGGER_PREFIX, "change commit: " + isOptOut());
        return o2oStats;
    }

    /**
     * Null before init, which canCommit treats as no permission to upload.
     */
    public static String getNetWorkStatus() {
        return checkInit() ? netStatus : null;
    }

    public static O2oStats setNetWorkStatus(String netStatus) {
        if (!checkInit()) {
            return o2oStats;
        }

        // A static field, so the value survives a later init.
        O2oStats.netStatus = netStatus;
        Log.d(LOGGER_PREFIX, "change net status: " + O2oStats.netStatus);
        return o2oStats;
    }

    public static boolean isConnected() {
        return ConnectHelper.isConnected(getApplicationContext());
    }

    public static boolean isConnectedWifi() {
        return ConnectHelper.isConnectedWifi(getApplicationContext());
    }

    /**
     * Maps the network rule to a connection test, matched case-insensitively. "WiFi" needs a Wi-Fi
     * connection, "both" any connection, and "cellular" a connection that is not Wi-Fi. Any other
     * string, or null before init, gives false; for example, rule "cellular" while on Wi-Fi
     * returns false.
     */
    public static boolean canCommit() {
        boolean flag = false;
        String viaNet = getNetWorkStatus();
        if (viaNet != null) {
            if (viaNet.equalsIgnoreCase("WiFi")) {
                flag = isConnectedWifi();
            } else if (viaNet.equalsIgnoreCase("both")) {
                flag = isConnected();
            } else if (viaNet.equalsIgnoreCase("cellular")) {
                flag = isConnected() && !isConnectedWifi();
            }
        }
        return flag;
    }
}
