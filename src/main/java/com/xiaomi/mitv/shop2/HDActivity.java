/*
 * Runs a timed purchase attempt for one goods id through two server calls and swaps fragments to
 * show each stage. onCreate reads the intent extras and calls startHD, which shows a waiting
 * fragment and, one second later, runs mHDRunnable. If an address is required and none is chosen
 * yet, the runnable loads the preferred address in the background and shows an address picker;
 * otherwise it sends an HDInfoRequest. An active event leads to an HDGetRequest, whose reply
 * either finishes with RESULT_OK, shows a polling fragment with an interval, or shows a failure
 * fragment. mCurrentRegions is shared by the runnable, startHDWithRegion and both request paths,
 * and sets which region ids get sent.
 */
package com.xiaomi.mitv.shop2;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.xiaomi.mitv.shop2.fragment.HDAddressFragment;
import com.xiaomi.mitv.shop2.fragment.HDFailureFragment;
import com.xiaomi.mitv.shop2.fragment.HDGetFragment;
import com.xiaomi.mitv.shop2.fragment.HDWaitFragment;
import com.xiaomi.mitv.shop2.model.Region;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.HDGetRequest;
import com.xiaomi.mitv.shop2.request.HDInfoRequest;
import com.xiaomi.mitv.shop2.util.Util;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class HDActivity extends BaseLoadingActivity {

    private static final String TAG = "HDActivity";
    private String mGid;
    private String mUid;
    private String mType;
    /**
     * Taken from the COMPETE_KEY extra, defaulting to 3, and sent only with the HDInfoRequest.
     */
    private int mMiaoshaType;
    private boolean mNeedInputAddress;
    private Handler mHandler = new Handler();
    /**
     * Stays null until startHDWithRegion stores a chosen address; while null, both requests are
     * sent with null region ids, or the address picker is shown first.
     */
    private Region[] mCurrentRegions;

    /**
     * Runs one second after startHD. Indexes 0 to 2 of mCurrentRegions become the three region ids
     * sent with the request.
     */
    private Runnable mHDRunnable = new Runnable() {
        public void run() {
            if (mNeedInputAddress) {
                if (mCurrentRegions == null) {
                    // No region chosen yet, so the address picker is loaded first instead of
                    // sending the request.
                    new LoadLocationTask().execute();
                } else {
                    startHDRequest(mCurrentRegions[0].region_id,
                            mCurrentRegions[1].region_id, mCurrentRegions[2].region_id);
                }
            } else {
                startHDRequest(null, null, null);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFailureMessage(getString(R.string.fail_to_miaosha));
        mGid = getIntent().getStringExtra("GID");
        mUid = getIntent().getStringExtra("UID");
        mType = getIntent().getStringExtra("TYPE_KEY");
        mNeedInputAddress = getIntent().getBooleanExtra("NEED_INPUT_ADDRESS", false);
        mMiaoshaType = getIntent().getIntExtra("COMPETE_KEY", 3);
        startHD();
    }

    @Override
    protected String getLoadingMessage() {
        return getString(R.string.loading_hd);
    }


    /**
     * Returns start minus current, read as numbers of seconds. For example "1000" and "940" give
     * 60. Any parse failure, such as an empty or non-numeric value, yields 0, and a start already
     * passed yields a negative value; callers treat both as no wait.
     */
    private long getWaitTime(String start, String cur) {
        long result = 0;
        try {
            long startTime = Long.valueOf(start);
            long stime = Long.valueOf(cur);
            result = startTime - stime;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Splits seconds into hours, minutes and seconds, leaving out zero hours and zero minutes but
     * always keeping seconds. For example 3725 gives 1 hour, leaving 125, then 2 minutes, leaving
     * 5 seconds.
     */
    private String getWaitTimeFormat(long sec) {
        long hours = TimeUnit.SECONDS.toHours(sec);
        sec -= TimeUnit.HOURS.toSeconds(hours);
        long mins = TimeUnit.SECONDS.toMinutes(sec);
        sec -= TimeUnit.MINUTES.toSeconds(mins);
        StringBuffer sb = new StringBuffer();
        if (hours > 0) {
            sb.append(hours + getString(R.string.hd_info_hour));
        }
        if (mins > 0) {
            sb.append(mins + getString(R.string.hd_info_mins));
        }
        sb.append(sec + getString(R.string.hd_info_seconds));
        return getString(R.string.hd_info_wait_time, sb.toString());
    }


    private void showLoading() {
        Fragment fragment = new HDWaitFragment();
        switchFragment(fragment);
    }

    /**
     * Removing any pending run first means repeated calls start a single delayed attempt rather
     * than several.
     */
    public void startHD() {
        showLoading();
        mHandler.removeCallbacks(mHDRunnable);
        mHandler.postDelayed(mHDRunnable, 1000);
    }

    /**
     * The id arguments may all be null when no address is needed.
     */
    private void startHDRequest(String id1, String id2, String id3) {
        MyBaseRequest req = new HDInfoRequest(mGid, mUid, mMiaoshaType, id1, id2, id3, this);
        MyBaseRequest.MyObserver observer = new MyBaseRequest.MyObserver() {

            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
            }

            @Override
            public void onAbort() {
            }

            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                // The reply can arrive after the activity began finishing; switching fragments
                // then is skipped.
                if (isFinishing()) {
                    return;
                }
                boolean isSucc = false;
                // Default message, kept when the reply fails the check, lacks a status entry for
                // mGid, or reports both started and stopped with no time left.
                String errorMsg = getString(R.string.fail_to_hd_get);
                if (Util.checkResponse(response)) {
                    Log.i(TAG, "HDInfoRequest:" + response.getResponse());
                    try {
                        JSONObject root = new JSONObject(response.getResponse());
                        String start_time = root.optString("start_time");
                        String stime = root.optString("stime");
                        JSONObject status = root.optJSONObject("status");
                        if (status != null) {
                            // Status is keyed by the goods id, so a reply for other goods leaves
                            // the default error.
                            JSONObject contentObject = status.optJSONObject(mGid);
                            if (contentObject != null) {
                                boolean hdstart = contentObject.optBoolean("hdstart");
                                boolean hdstop = contentObject.optBoolean("hdstop");
                                boolean isReg = contentObject.optBoolean("reg");
                                if (!isReg) {
                                    errorMsg = getString(R.string.user_not_reg);
                                } else {
                                    // Only a started and not yet stopped event moves on to the get
                                    // request; isSucc then keeps the error page from showing.
                                    if (hdstart && !hdstop) {
                                        isSucc = true;
                                        if (mCurrentRegions == null) {
                                            startHDGet(null, null, null);
                                        } else {
                                            startHDGet(mCurrentRegions[0].region_id, mCurrentRegions[1].region_id, mCurrentRegions[2].region_id);
                                        }
                                    } else {
                                        // A positive countdown takes priority over the start and
                                        // stop flags, so a not-yet-started event shows its wait
                                        // time.
                                        long time = getWaitTime(start_time, stime);
                                        if (time > 0) {
                                            errorMsg = getWaitTimeFormat(time);
                                        } else if (!hdstart && !hdstop) {
                                            errorMsg = getString(R.string.hd_not_start);
                                        } else if (!hdstart && hdstop) {
                                            errorMsg = getString(R.string.hd_end);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (!isSucc) {
                    showError(errorMsg);
                }
            }
        };
        req.setObserver(observer);
        req.send();
    }

    /**
     * Entry point once an address is chosen. It expects at least three regions, stores them so
     * later steps reuse them, and sends the info request right away without the one-second delay.
     */
    public void startHDWithRegion(Region[] regions) {
        mCurrentRegions = regions;
        showLoading();
        startHDRequest(regions[0].region_id, regions[1].region_id, regions[2].region_id);
    }


    /**
     * Second step, sent only after the info reply reports an active event.
     */
    private void startHDGet(String id1, String id2, String id3) {
        MyBaseRequest req = new HDGetRequest(mGid, mUid, id1, id2, id3, this);
        MyBaseRequest.MyObserver observer = new MyBaseRequest.MyObserver() {

            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
            }

            @Override
            public void onAbort() {
            }

            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                if (isFinishing()) {
                    return;
                }
                boolean isSucc = false;
                String errorMessage = getString(R.string.fail_to_hd_get);
                if (Util.checkResponse(response)) {
                    Log.i(TAG, "HDGetRequest: " + response);
                    try {
                        JSONObject root = new JSONObject(response.getResponse());
                        boolean passed = root.optBoolean("passed");
                        // A missing interval defaults to 10.
                        int interval = root.optInt("interval", 10);
                        boolean hdstart = root.optBoolean("hdstart");
                        boolean hdstop = root.optBoolean("hdstop");
                        // A passed reply ends the flow at once; the stopped case is checked only
                        // when not passed.
                        if (passed) {
                            isSucc = true;
                            gotoCheckoutPage();
                        } else if (!hdstart && hdstop) {
                            errorMessage = getString(R.string.hd_end);
                        } else {
                            // When not passed and not ended, a positive interval shows the polling
                            // fragment with that interval. Zero or less falls through to the error
                            // page.
                            if (interval > 0) {
                                isSucc = true;
                                Bundle bundle = new Bundle();
                                bundle.putInt("INTERVAL_KEY", interval);
                                HDGetFragment getFragment = new HDGetFragment();
                                getFragment.setArguments(bundle);
                                switchFragment(getFragment, false);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (!isSucc) {
                    showError(errorMessage);
                }
            }
        };
        req.setObserver(observer);
        req.send();
    }

    /**
     * Hands RESULT_OK back to the caller and closes; no data extras are attached.
     */
    private void gotoCheckoutPage() {
        this.setResult(RESULT_OK);
        finish();
    }

    private void showError(String msg) {
        Bundle bundle = new Bundle();
        bundle.putString("message", msg);
        HDFailureFragment failureFragment = new HDFailureFragment();
        failureFragment.setArguments(bundle);
        switchFragment(failureFragment, false);
    }

    public void doCancel(View view) {
        finish();
    }

    /**
     * Reads the preferred address off the main thread, then shows the address picker with it on
     * the main thread.
     */
    class LoadLocationTask extends AsyncTask<Void, Void, Void> {
        private Region[] regions;

        @Override
        protected Void doInBackground(Void... voids) {
            Region[] result = Util.getPreferredAddress(mUid, mType, HDActivity.this);
            // Keeps only the first three regions when more are returned; shorter arrays are passed
            // on unchanged.
            if (result.length > 3) {
                regions = new Region[3];
                regions[0] = result[0];
                regions[1] = result[1];
                regions[2] = result[2];
            } else {
                regions = result;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            HDAddressFragment fragment = new HDAddressFragment();
            fragment.initData(regions, mType);
            switchFragment(fragment);
        }
    }
}
