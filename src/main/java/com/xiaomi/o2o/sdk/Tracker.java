/*
 * Every track call starts from base(), which lets O2oStats check and touch the session and then
 * fills an ordered map with app, session, device, user, random number, timestamp, campaign,
 * referrer, location and custom variables. The track method then adds its own keys, and send()
 * URL-encodes the map into a query string. dispatch() passes that string to O2oStats.tryDispatch
 * unless tracking is opted out. Products, reaches and cards pile up in JSON arrays through the add
 * calls, and the matching track call sends them and starts a new array. The screen title and
 * screen-scope variables last only until the next screen view.
 */
package com.xiaomi.o2o.sdk;

import android.util.Log;

import com.xiaomi.o2o.sdk.model.ReachType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Builds the tracking requests of one thread (query strings in the Piwik style, see QueryParams)
 * and hands each to O2oStats.tryDispatch, which sends it at once or queues it.
 */
public class Tracker {
    private static final String DEFAULT_API_VERSION = "1";
    /**
     * Shared by all trackers. It supplies the rand parameter, a value from 0 to 99999 drawn per
     * request.
     */
    private static final Random sRandom = new Random();

    private final String mAppId;
    private final String mAppKey;
    private final O2oStats mO2oStats;

    /**
     * When true, each query is written to logcat before it is dispatched.
     */
    private boolean mLog;
    private boolean mReportUncaughtExceptions;
    private String mApiv = DEFAULT_API_VERSION;
    private String mScreenTitle;
    /**
     * Both maps hold wire-name keys already, so base() copies them in with putAll. Each setter
     * replaces the whole set.
     */
    private final Map<String, String> mCampaign = new HashMap<String, String>();
    private final Map<String, String> mRefer = new HashMap<String, String>();
    /**
     * Boxed so that null means not set; put() then leaves the parameter out.
     */
    private Double mLongitude;
    private Double mLatitude;
    private String mCity;
    /**
     * Maps a scope constant to an index (1 to 5), and the index to a {name, value} pair. base()
     * turns each scope into one JSON object.
     */
    private final Map<QueryParams, Map<Integer, String[]>> mCustomVariables =
            new HashMap<QueryParams, Map<Integer, String[]>>();
    /**
     * Filled by addProduct and sent with the next ecommerce track call, which then starts a fresh
     * array.
     */
    private JSONArray mProducts = new JSONArray();
    private JSONArray mReaches = new JSONArray();
    private JSONArray mCards = new JSONArray();

    public Tracker(String appId, String appKey, O2oStats o2oStats) {
        mAppId = appId;
        mAppKey = appKey;
        mO2oStats = o2oStats;
    }

    public void reportUncaughtExceptions(boolean enabled) {
        mReportUncaughtExceptions = enabled;
        if (enabled) {
            // Replaces the process-wide default handler. The crash is first tracked as a fatal
            // exception, then passed on to O2oStats.defaultUEH so that handler still runs.
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    trackException(ex, ex.getMessage(), true);
                    if (O2oStats.defaultUEH != null) {
                        O2oStats.defaultUEH.uncaughtException(thread, ex);
                    }
                }
            });
        } else {
            // Restores O2oStats.defaultUEH. If that is null, no default handler remains.
            Thread.setDefaultUncaughtExceptionHandler(O2oStats.defaultUEH);
        }
    }

    public void enableLog(boolean enabled) {
        mLog = enabled;
    }

    public void setApiv(String apiv) {
        mApiv = apiv;
    }

    public void setCampaign(String id, String name, String source) {
        // Clearing first means a null argument drops that parameter instead of keeping an older
        // value, because put() skips nulls.
        mCampaign.clear();
        put(mCampaign, QueryParams.CAMPAIGN_ID, id);
        put(mCampaign, QueryParams.CAMPAIGN_NAME, name);
        put(mCampaign, QueryParams.CAMPAIGN_SOURCE, source);
    }

    public void setRefer(String type, String url, String terms) {
        mRefer.clear();
        put(mRefer, QueryParams.REFERRER_TYPE, type);
        put(mRefer, QueryParams.REFERRER, url);
        put(mRefer, QueryParams.REFERRER_TERMS, terms);
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public void setCity(String city) {
        mCity = city;
    }

    /** Sets custom variable number index (1 to 5) of the visit or of the screen scope. */
    public void setCustomVariable(QueryParams scope, int index, String name, String value) {
        if (index < 1 || index > 5 || name == null) {
            return;
        }
        Map<Integer, String[]> vars = mCustomVariables.get(scope);
        if (vars == null) {
            vars = new HashMap<Integer, String[]>();
            mCustomVariables.put(scope, vars);
        }
        // A second call with the same index replaces the earlier pair.
        vars.put(index, new String[] { name, value });
    }

    public void setScreenTitle(String title) {
        mScreenTitle = title;
    }

    public void trackScreenView(String screenName) {
        Map<String, String> p = base();
        put(p, QueryParams.URL_PATH, screenName);
        put(p, QueryParams.ACTION_NAME, mScreenTitle != null ? mScreenTitle : screenName);
        send(p);
        // Reset after sending, so the title and screen-scope variables apply to this one view
        // only. Visit-scope variables stay.
        mScreenTitle = null;
        mCustomVariables.remove(QueryParams.SCREEN_SCOPE_CUSTOM_VARIABLES);
    }

    public void trackScreenExit(String screenName) {
        Map<String, String> p = base();
        put(p, QueryParams.URL_PATH, screenName);
        put(p, QueryParams.SCREEN_EXIT, "1");
        send(p);
    }

    public void trackEvent(String category, String action, String name, Integer value) {
        // Category and action are required. A null name or value is simply left out of the query.
        if (category == null || action == null) {
            return;
        }
        Map<String, String> p = base();
        put(p, QueryParams.EVENT_CATEGORY, category);
        put(p, QueryParams.EVENT_ACTION, action);
        put(p, QueryParams.EVENT_NAME, name);
        put(p, QueryParams.EVENT_VALUE, value);
        send(p);
    }

    public void trackGoal(Integer goalId) {
        Map<String, String> p = base();
        put(p, QueryParams.GOAL_ID, goalId);
        send(p);
    }

    public void trackGoal(Integer goalId, int revenue) {
        Map<String, String> p = base();
        put(p, QueryParams.GOAL_ID, goalId);
        put(p, QueryParams.REVENUE, revenue);
        send(p);
    }

    public void trackAppDownload() {
        Map<String, String> p = base();
        put(p, QueryParams.DOWNLOAD, O2oStats.getApplicationDomain());
        send(p);
    }

    public void trackContentImpression(String type, String id, String target) {
        Map<String, String> p = base();
        put(p, QueryParams.CONTENT_TYPE, type);
        put(p, QueryParams.CONTENT_ID, id);
        put(p, QueryParams.CONTENT_TARGET, target);
        send(p);
    }

    public void trackException(String className, String description, boolean fatal) {
        Map<String, String> p = base();
        put(p, QueryParams.EXCEPTION_CLASS, className);
        put(p, QueryParams.EXCEPTION_DESCRIPTION, description);
        put(p, QueryParams.EXCEPTION_FATAL, fatal ? "1" : "0");
        send(p);
    }

    public void trackException(Throwable throwable, String description, boolean fatal) {
        String className = throwable.getClass().getName();
        StackTraceElement[] trace = throwable.getStackTrace();
        if (trace != null && trace.length > 0) {
            className = trace[0].getClassName() + ":" + trace[0].getLineNumber();
        }
        trackException(className, description, fatal);
    }

    public void addProduct(String identifier, String type, String category, String option, int amount,
            double price) {
        JSONArray item = new JSONArray();
        item.put(identifier).put(type).put(category).put(option).put(amount);
        try {
            // The price is put separately because put(double) can throw JSONException (for NaN or
            // an infinite value). In that case the whole item is dropped and nothing is queued.
            item.put(price);
        } catch (JSONException e) {
            return;
        }
        mProducts.put(item);
    }

    public void trackEcommerceView() {
        trackEcommerce("view", null, null);
    }

    public void trackEcommerceCart() {
        trackEcommerce("cart", null, null);
    }

    public void trackEcommerceTransaction(String identifier, double revenue, double discount,
            double shippingCost) {
        // LinkedHashMap keeps revenue, discount and shipping in that order after the base
        // parameters.
        Map<String, String> extra = new LinkedHashMap<String, String>();
        put(extra, QueryParams.REVENUE, revenue);
        put(extra, QueryParams.DISCOUNT, discount);
        put(extra, QueryParams.SHIPPING, shippingCost);
        trackEcommerce("transaction", identifier, extra);
    }

    public void trackEcommerceRefund(String identifier) {
        trackEcommerce("refund", identifier, null);
    }

    public void trackEcommerceExpire(String identifier) {
        trackEcommerce("expire", identifier, null);
    }

    public void trackEcommerceUse(String identifier) {
        trackEcommerce("use", identifier, null);
    }

    private void trackEcommerce(String type, String orderId, Map<String, String> extra) {
        Map<String, String> p = base();
        put(p, QueryParams.ECOMMERCE_TYPE, type);
        put(p, QueryParams.ORDER_ID, orderId);
        // ec_items appears only when products were added. The order id is left out when it is
        // null.
        if (mProducts.length() > 0) {
            put(p, QueryParams.ECOMMERCE_ITEMS, mProducts.toString());
        }
        if (extra != null) {
            p.putAll(extra);
        }
        send(p);
        // The product list is cleared after every ecommerce request, whatever the type.
        mProducts = new JSONArray();
    }

    /** Sends a prepared query string as it is (the session parameters are added). */
    public void trackCustomUrl(String url) {
        if (url == null) {
            return;
        }
        Map<String, String> p = base();
        String query = toQuery(p);
        // A leading "?" is stripped so the join gives "a=1&b=2" and not "a=1&?b=2". An empty
        // string sends only the base parameters. The custom part is not URL-encoded.
        String custom = url.startsWith("?") ? url.substring(1) : url;
        dispatch(custom.length() > 0 ? query + "&" + custom : query);
    }

    /** Queues one reach record (an item shown, clicked, viewed, bought ...) until trackReach. */
    public void addReach(ReachType type, String id, String itemType, String position, int index,
            long start, long duration, String algorithm) {
        JSONObject reach = new JSONObject();
        try {
            reach.put("t", type.getValue());
            reach.put("id", id);
            reach.put("it", itemType);
            reach.put("pos", position);
            reach.put("idx", index);
            reach.put("st", start);
            reach.put("du", duration);
            // alg is written only when an algorithm is given.
            if (algorithm != null) {
                reach.put("alg", algorithm);
            }
        } catch (JSONException e) {
            return;
        }
        mReaches.put(reach);
    }

    /** Queues one card (a group of items shown together) until trackReachCard. */
    public void addCard(String type, String id, String linkType, String itemIds, long start) {
        JSONObject card = new JSONObject();
        try {
            card.put("ct", type);
            card.put("id", id);
            card.put("lt", linkType);
            card.put("items", itemIds);
            card.put("st", start);
        } catch (JSONException e) {
            return;
        }
        mCards.put(card);
    }

    public void trackReach() {
        trackReach(null);
    }

    /** Sends the queued reach records in one request; nothing when none is queued. */
    public void trackReach(String algorithm) {
        if (mReaches.length() == 0) {
            return;
        }
        Map<String, String> p = base();
        put(p, QueryParams.REACH, mReaches.toString());
        put(p, QueryParams.ALGORITHM, algorithm);
        // The queue is replaced before sending, so each record goes into exactly one request.
        mReaches = new JSONArray();
        send(p);
    }

    public void trackReachCard() {
        if (mCards.length() == 0) {
            return;
        }
        Map<String, String> p = base();
        put(p, QueryParams.CARD, mCards.toString());
        mCards = new JSONArray();
        send(p);
    }

    private Map<String, String> base() {
        // Every request lets O2oStats check the session timeout and then touch the session, and
        // only after that reads the session id below.
        mO2oStats.checkSessionTimeout();
        mO2oStats.touchSession();
        // Insertion order fixes the query order: base keys first, then the track-specific ones. A
        // later put with the same key overwrites the value in place.
        Map<String, String> p = new LinkedHashMap<String, String>();
        put(p, QueryParams.APP_ID, mAppId);
        put(p, QueryParams.API_VERSION, mApiv);
        put(p, QueryParams.SESSION_ID, mO2oStats.getSessionId());
        put(p, QueryParams.DEVICE_ID, mO2oStats.getDeviceId());
        put(p, QueryParams.USER_ID, mO2oStats.userId);
        put(p, QueryParams.EXP_ID, mO2oStats.expId);
        put(p, QueryParams.CLIENT_VERSION, mO2oStats.clientVersion);
        put(p, QueryParams.RANDOM_NUMBER, sRandom.nextInt(100000));
        // A new formatter is built on every call. It uses the device's default time zone and
        // Locale.US digits.
        put(p, QueryParams.DATETIME_OF_REQUEST,
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        p.putAll(mCampaign);
        p.putAll(mRefer);
        put(p, QueryParams.LONGITUDE, mLongitude);
        put(p, QueryParams.LATITUDE, mLatitude);
        put(p, QueryParams.CITY, mCity);
        // Each scope becomes one parameter holding a JSON object keyed by index. For example,
        // index 2 with name "lang" and value "en" gives {"2":["lang","en"]} under cvar. A
        // JSONException skips only that scope.
        for (Map.Entry<QueryParams, Map<Integer, String[]>> scope : mCustomVariables.entrySet()) {
            JSONObject vars = new JSONObject();
            try {
                for (Map.Entry<Integer, String[]> v : scope.getValue().entrySet()) {
                    vars.put(String.valueOf(v.getKey()), new JSONArray().put(v.getValue()[0]).put(v.getValue()[1]));
                }
            } catch (JSONException e) {
                continue;
            }
            put(p, scope.getKey(), vars.toString());
        }
        return p;
    }

    private void send(Map<String, String> params) {
        dispatch(toQuery(params));
    }

    private void dispatch(String query) {
        // Opt-out is checked here, after base() has already touched the session.
        if (O2oStats.isOptOut()) {
            return;
        }
        if (mLog) {
            Log.d(O2oStats.LOGGER_PREFIX, "track " + query);
        }
        mO2oStats.tryDispatch(query);
    }

    /**
     * Null values are omitted. Others are stringified, so a Double 1.5 becomes "1.5".
     */
    private static void put(Map<String, String> map, QueryParams key, Object value) {
        if (value != null) {
            map.put(key.toString(), String.valueOf(value));
        }
    }

    /**
     * Only values are encoded, because keys are fixed wire names. URLEncoder uses form encoding,
     * so a space becomes "+". UTF-8 is always available, so the catch only wraps the checked
     * exception.
     */
    private static String toQuery(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
