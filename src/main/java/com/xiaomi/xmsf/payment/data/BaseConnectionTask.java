/*
 * Runs one server request on an AsyncTask worker thread and reports the outcome through subclass
 * hooks on the main thread. doInBackground loads the session and calls connect. If the response's
 * errcode is 1984, it reloads the session and connects once more. connect checks connectivity,
 * uploads device data, sends the subclass's Connection, stores the response's errcode in
 * mErrorCode and then runs the parse hooks. onPostExecute maps a non-OK NetworkError to string
 * resources and an error constant via handleError. For OK it calls handleSuccess on errcode 200,
 * or otherwise tries the common, subclass and default server-code handlers in that order.
 */
package com.xiaomi.xmsf.payment.data;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.xmsf.payment.data.Connection.NetworkError;
import com.xiaomi.xmsf.payment.model.Session;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * A connection task that constructs its connection internally.
 */
public abstract class BaseConnectionTask extends
        AsyncTask<Void, Void, Connection.NetworkError> {
    /**
     * Passed as handleError's last argument; this class uses only NETWORK_ERROR, SERVER_ERROR,
     * AUTHENTICATION_ERROR, ACCOUNT_CHANGED, CALLER_INVALID, ACCOUNT_FROZEN and ORDER_ERROR.
     */
    public final static int ERROR_CODE_EXCEPTION = 1;
    public final static int ERROR_CODE_INVALID_PARAMS = 2;
    public final static int ERROR_CODE_NETWORK_ERROR = 3;
    public final static int ERROR_CODE_CANCELED = 4;
    public final static int ERROR_CODE_AUTHENTICATION_ERROR = 5;
    public final static int ERROR_CODE_SERVER_ERROR = 6;
    public final static int ERROR_CODE_DUPLICATE_PURCHASE = 7;
    public final static int ERROR_CODE_USER_ID_MISMATCH = 8;
    public final static int ERROR_CODE_ACCOUNT_FROZEN = 9;
    public final static int ERROR_CODE_ACCOUNT_CHANGED = 10;
    public final static int ERROR_CODE_THIRD_PARTY = 11;
    public final static int ERROR_CODE_CALLER_INVALID = 12;
    public final static int ERROR_CODE_ACCOUNT_ERROR = 15;
    public final static int ERROR_CODE_ORDER_TIMEOUT = 14;
    public final static int ERROR_CODE_ORDER_ERROR = 16;

    protected Context mContext;
    protected Session mSession;

    /**
     * Starts at 0 and is set only after a response's errcode parses. When connect returns OK, it
     * always holds that response's errcode, which onPostExecute reads on the main thread.
     */
    protected int mErrorCode;

    public BaseConnectionTask(Context context, Session session) {
        // Keeps the application context, so the task holds no reference to a passed-in Activity.
        mContext = context.getApplicationContext();
        mSession = session;
    }

    /**
     * Called afresh on each attempt, after uploadDevice, so the 1984 retry builds a second
     * connection.
     */
    protected abstract Connection getConnection();

    /**
     * title and summary are string resource ids; the two-argument overload passes -1 as title.
     */
    protected abstract void handleError(int title, int summary, int errorCode);

    protected abstract void handleSuccess();

    @Override
    protected NetworkError doInBackground(Void... params) {
        // If the session fails to load, connect never runs and that error goes straight to
        // onPostExecute.
        NetworkError networkError = mSession.load();
        if (networkError == NetworkError.OK) {
            networkError = connect();
            // Retries only once: if the second attempt also yields 1984, it reaches onPostExecute
            // as OK with mErrorCode 1984, which no common handler takes, so it ends in
            // handleDefaultServerErrorCode.
            if (networkError == NetworkError.OK && mErrorCode == 1984) {
                // authentication expired
                networkError = mSession.reload();
                if (networkError == NetworkError.OK) {
                    networkError = connect();
                }
            }
        }
        return networkError;
    }

    @Override
    protected void onPreExecute() {
        onPreConnection();
    }

    @Override
    protected void onPostExecute(NetworkError result) {
        // Returning false suppresses every outcome handler, success included.
        if (!onPostConnection()) {
            return;
        }

        if (result == NetworkError.NETWORK_ERROR) {
            handleNetworkError();
        } else if (result == NetworkError.AUTH_ERROR) {
            handleAuthError();
        } else if (result == NetworkError.SERVER_ERROR) {
            handleServerError();
        } else if (result == NetworkError.ACCOUNT_CHANGED_ERROR) {
            handleAccountChangedError();
        } else if(result == NetworkError.ORDER_ERROR) {
            handleOrderError();
        } else if (result != NetworkError.OK) {
            // Any other non-OK value ends here, reusing ERROR_CODE_NETWORK_ERROR with the common
            // strings.
            handleCommonNetworkError();
        } else {
            // Runs for every OK result, before both success and server-code handling.
            handleServerConnected();

            // errcode 1993 is taken by the common handler as account frozen; errcode 500, unless a
            // subclass claims it, falls through to the default server error.
            if (mErrorCode != 200) {
                boolean handled = handleCommonServerErrorCode(mErrorCode);
                if (!handled) {
                    handled = handleServerErrorCode(mErrorCode);
                }
                if (!handled) {
                    handleDefaultServerErrorCode(mErrorCode);
                }
            } else {
                handleSuccess();
            }
        }
    }

    private void handleOrderError() {
        handleError(R.string.error_order_error, R.string.error_order_error,
                ERROR_CODE_ORDER_ERROR);
    }

    protected NetworkError connect() {
        NetworkError networkError;
        // Without connectivity, neither uploadDevice nor the request is attempted.
        if (!PaymentUtils.isConnected(mContext)) {
            networkError = NetworkError.NETWORK_ERROR;
        } else {
            mSession.uploadDevice();
            Connection conn = getConnection();
            networkError = conn.requestJSON();
            if (networkError == NetworkError.OK) {
                JSONObject object = conn.getResponse();
                Log.i("BaseConnectionTask", "connect json: " + object.toString());
                // 1. parse common components.
                if ((networkError = parseResultInCommon(object)) == NetworkError.OK) {
                    // get error code
                    int errorCode;
                    try {
                        // org.json's getInt also accepts a numeric string such as "200"; a missing
                        // or non-numeric errcode returns SERVER_ERROR and leaves mErrorCode
                        // unchanged.
                        errorCode = object.getInt("errcode");
                    } catch (JSONException e) {
                        // server responses with a illegal error code.
                        return NetworkError.SERVER_ERROR;
                    }
                    mErrorCode = errorCode;

                    // 2. parse result in success or error.
                    if (errorCode == 200) {
                        // The hook's return value becomes connect's result, so a subclass can turn
                        // a 200 response into a network-level error.
                        networkError = parseResultInSuccess(object);
                    } else {
                         networkError = parseResultInError(object);
                    }
                }
            }
        }

        return networkError;
    }

    protected NetworkError parseResultInCommon(JSONObject object) {
        return NetworkError.OK;
    }

    protected NetworkError parseResultInError(JSONObject object) {
        return NetworkError.OK;
    }

    protected NetworkError parseResultInSuccess(JSONObject object) {
        return NetworkError.OK;
    }
    
    protected void handleServerConnected() {
    }

    protected void handleNetworkError() {
        handleError(R.string.error_network_title,
                R.string.error_network_summary, ERROR_CODE_NETWORK_ERROR);
    }

    protected void handleServerError() {
        handleError(R.string.error_server_title,
                R.string.error_server_summary, ERROR_CODE_SERVER_ERROR);
    }

    protected void handleAuthError() {
        handleError(R.string.error_auth_title, R.string.error_auth_summary,
                ERROR_CODE_AUTHENTICATION_ERROR);
    }

    protected void handleAccountChangedError() {
        handleError(R.string.error_account_changed_title,
                R.string.error_account_changed_summary, ERROR_CODE_ACCOUNT_CHANGED);
    }

    protected void handleCommonNetworkError() {
        handleError(R.string.error_common_title, R.string.error_common_summary,
                ERROR_CODE_NETWORK_ERROR);
    }

    protected void handleCallerVerifyErrorCode() {
        handleError(R.string.error_verify_title, R.string.error_verify_summary,
                ERROR_CODE_CALLER_INVALID);
    }

    protected void handleAccountFrozenErrorCode() {
        handleError(R.string.error_frozen_title, R.string.error_frozen_summary,
                ERROR_CODE_ACCOUNT_FROZEN);
    }
    
    /**
     * Uses its own strings but the generic server error constant.
     */
    protected void handleTooFrequentVisitsErrorCode() {
        handleError(R.string.error_too_frequent_visits_title, R.string.error_too_frequent_visits_summary,
                ERROR_CODE_SERVER_ERROR);
    }
    
    protected boolean handleCommonServerErrorCode(int errorCode) {
        boolean handled = true;
        if (errorCode == 1992) {
            // caller verification failed
            handleCallerVerifyErrorCode();
        } else if (errorCode == 1993) {
            // account frozen
            handleAccountFrozenErrorCode();
        } else if (errorCode == 1008) {
            // too frequent visits
            handleTooFrequentVisitsErrorCode();
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Subclasses return true when they consumed the code; false sends it to
     * handleDefaultServerErrorCode.
     */
    protected boolean handleServerErrorCode(int errorCode) {
        return false;
    }

    protected void handleDefaultServerErrorCode(int errorCode) {
        handleError(R.string.error_server_title,
                R.string.error_server_summary, ERROR_CODE_SERVER_ERROR);
    }

    protected void handleError(int summary, int errorCode) {
        handleError(-1, summary, errorCode);
    }

    protected void onPreConnection() {
    }

    protected boolean onPostConnection() {
        return true;
    }
}
