/*
 * Keeps the launch parameters that arrive as a JSON string in the intent's "data" extra and acts
 * on them for subclasses. A subclass calls resetInfoFromAdvertise, then hasInfoFromAdvertise and
 * getIntentFromAdvertise, which fill the protected fields. Those fields then steer later calls
 * such as gotoHomeActivity and hasChildFromAdvertise. When "backhome" is positive, parsing also
 * prefetches shop home data into the local database and the App instance, and leaving later opens
 * a home screen instead of just closing.
 */
package com.xiaomi.mitv.shop2;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.xiaomi.mitv.shop2.db.ShopDBManager;
import com.xiaomi.mitv.shop2.model.ShopHomePageResponse;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.JsonSerializer;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.ShopHomePageRequest;
import com.xiaomi.mitv.shop2.util.Util;

import org.json.JSONObject;

public class BaseLauncherActivity extends Activity {
    private final String TAG = BaseLauncherActivity.class.getCanonicalName();
    protected static final String ACTION_KEY = "data";

    protected String mOriginalPosition; // 位置ID
    protected String mProductId;
    /**
     * -1 means not given; only a positive value enables the home-data prefetch and
     * gotoHomeActivity.
     */
    protected int mBackHome = -1;
    protected int mHasChild = -1; // 1：有二级界面  0：无二级界面
    /**
     * Set from the "videoFirst" key of the JSON, not from a key of the same name.
     */
    protected boolean mFromVideoOnLine = false;
    protected String mCharacter;

    /**
     * Restores the defaults that mean no advertise info, so values from an earlier intent do not
     * carry into the next parse; call it before getIntentFromAdvertise.
     */
    public void resetInfoFromAdvertise(){
        mCharacter = null;
        mOriginalPosition = null;
        mProductId = null;
        mBackHome = -1;
        mHasChild = -1;
        mFromVideoOnLine = false;
    }

    /**
     * Looks at the activity's launch intent returned by getIntent(); any non-null "data" extra,
     * even an empty or non-JSON one, counts as present.
     */
    public boolean hasInfoFromAdvertise(Intent intent) {
        String data = getIntent().getStringExtra(ACTION_KEY);
        if (data != null) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing unless "backhome" was a positive number. The tvhome page is tried first. Any
     * exception, for example when no activity handles that action, falls back to this app's shop
     * home activity (ShopHomeBaseActivity reads the fromDetail sent here).
     */
    public void gotoHomeActivity(){
        if (mBackHome > 0) {
            try {
                //start tvhome
                Intent intent = new Intent("com.mitv.tvhome.HOME_PAGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                String shopPage = getResources().getString(R.string.shangcheng);
                intent.putExtra("page", shopPage);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                //start oldhome
                Intent aIntent = new Intent();
                aIntent.setAction("xiaomi.mitv.shop2.action.SHOP_HOME_ACTIVITY");
                // The "postion" key spelling matches what getIntentFromAdvertise reads, and
                // fromDetail is always 1 on this path; a null id or position is written as the
                // text null.
                String json = String.format("{\"productID\":\"%1s\", \"postion\":\"%2s\", \"fromDetail\":\"%3s\"}",
                        mProductId, mOriginalPosition, 1);
                aIntent.putExtra(ACTION_KEY, json);
                // Together with CLEAR_TOP, an existing shop home instance in the task is reused
                // and the activities above it are closed.
                aIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                aIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                aIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(aIntent);
            }
        }

    }

    /**
     * Each key overrides its field only when present, so absent keys keep the reset defaults.
     * Example: {"productID":"123","backhome":1} gives mProductId 123, mBackHome 1, mCharacter
     * physical and position 1002, and sends a home-page request.
     */
    public void getIntentFromAdvertise(Intent intent) {
        String data = getIntent().getStringExtra(ACTION_KEY);
        if (data != null) {
            try {
                JSONObject jsonObj = new JSONObject(data);
                if (jsonObj.has("postion")) {
                    mOriginalPosition = jsonObj.getString("postion");
                }
                if (jsonObj.has("productID")) {
                    mProductId = jsonObj.getString("productID");
                }
                if(jsonObj.has("backhome")){
                    mBackHome = jsonObj.getInt("backhome");
                }
                if(jsonObj.has("haschild")){
                    mHasChild = jsonObj.getInt("haschild");
                }
                if(jsonObj.has("videoFirst")) {
                    mFromVideoOnLine = jsonObj.getBoolean("videoFirst");
                }
                if(jsonObj.has("character")) {
                    mCharacter = jsonObj.getString("character");
                }
                // Sits inside the try, so if parsing throws before this point mCharacter stays
                // null.
                if (mCharacter == null) {
                    mCharacter = "physical";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs even after a parse error, using whatever fields were set before the exception.
            if (mBackHome > 0) {
                ShopHomePageRequest request = new ShopHomePageRequest(mProductId);
                request.setObserver(new MyBaseRequest.MyObserver() {
                    @Override
                    public void onAbort() {

                    }

                    @Override
                    public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                        Log.d(TAG, "getRefreshData onRequestCompleted: " + response.getResponse());
                        // Skips caching once the activity is finishing; a failed check leaves both
                        // the stored and the in-memory home data unchanged.
                        if (!isFinishing()) {
                            if (Util.checkResponse(response)) {
                                ShopHomePageResponse ret = JsonSerializer.getInstance().deserialize(response.getResponse(),
                                        ShopHomePageResponse.class);
                                //save to db
                                ShopDBManager.INSTANCE.setValue(String.valueOf(App.getInstance().getShopVersion()), response.getResponse(), "home", null);
                                // set refresh data
                                App.getInstance().setHomeData(ret);
                            }
                        }
                    }

                    @Override
                    public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {

                    }
                });
                request.send();
            }

            // Applied after the try, so this default holds even if parsing failed.
            if (mOriginalPosition == null) {
                mOriginalPosition = "1002";
            }
        }
    }

    /**
     * Both the default -1 and 0 give false.
     */
    public boolean hasChildFromAdvertise() {
        return mHasChild > 0;
    }
}
