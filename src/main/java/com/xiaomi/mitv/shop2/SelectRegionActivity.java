/*
 * Lets the user pick an address level by level: onCreate chooses a parent region id, getRegions
 * fetches its child regions, and the response either creates a SelectRegionFragment or, once one
 * is visible, hands it the next level's list. Intent extras give the address type, a fixed level,
 * a title and optionally a JSON array of regions chosen earlier. Back presses and left D-pad
 * presses go to the visible fragment first.
 */
package com.xiaomi.mitv.shop2;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.xiaomi.mitv.shop2.fragment.SelectRegionFragment;
import com.xiaomi.mitv.shop2.model.Region;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.JsonSerializer;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.GetAddressRequest;
import com.xiaomi.mitv.shop2.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectRegionActivity extends BaseLoadingActivity {
    private String mType;
    private int mLevel;
    private String mTitle;
    /**
     * Regions chosen earlier, parsed from the ADDRESS extra; null when none were passed.
     */
    private Region[] mPreLoadRegions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFailureMessage(getString(R.string.fail_to_get_jd_address));
        mType = getIntent().getStringExtra("TYPE_KEY");
        mLevel = getIntent().getIntExtra("LEVEL_KEY", 0);
        mTitle = getIntent().getStringExtra("TITLE");
        String addressStr = getIntent().getStringExtra("ADDRESS");
        Log.i("TEST", "mtype: " + mType);
        if (!TextUtils.isEmpty(addressStr)) {
            // With preloaded regions the second-to-last one is the parent, e.g. for three saved
            // regions the children of index 1 are fetched, so the list shows the last saved level
            // and the saved regions are passed to the fragment. Without them fetching starts from
            // parent "0".
            mPreLoadRegions = JsonSerializer.getInstance().deserialize(addressStr, Region[].class);
            String region_id = mPreLoadRegions[mPreLoadRegions.length - 2].region_id;
            getRegions(region_id);
        } else {
            getRegions("0");
        }
    }

    public void getRegions(String parent) {
        GetAddressRequest request = new GetAddressRequest(mType, parent);
        request.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {

            }

            @Override
            public void onAbort() {

            }

            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                // A response arriving while the activity is finishing is dropped, so no fragment
                // is switched in on a closing activity.
                if (isFinishing()) {
                    return;
                }
                boolean success = false;
                if (Util.checkResponse(response)) {
                    try {
                        JSONArray ja = new JSONArray(response.getResponse());
                        int len = ja.length();
                        // The level comes from LEVEL_KEY when positive, otherwise from the first
                        // item with a nonzero "level" field; it stays 0 if no item has one.
                        int level = 0;
                        if (mLevel > 0) {
                            level = mLevel;
                        }
                        List<Region> list = new ArrayList<Region>();
                        for (int i = 0; i < len; i++) {
                            JSONObject item = ja.optJSONObject(i);
                            Region region = new Region();
                            region.region_name = item.optString("address_name");
                            region.region_id = item.optString("address_id");
                            region.zipcode = item.optString("zipcode");
                            list.add(region);
                            if (level == 0) {
                                level = item.optInt("level");
                            }
                        }
                        // An empty list counts as failure just like a rejected response or
                        // malformed JSON, all ending on the failure page.
                        if (list.size() > 0) {
                            success = true;
                            // A visible fragment means the user is moving down a level, so it
                            // takes the new list in place; otherwise a new fragment is built with
                            // the optional title and this first list.
                            Fragment currentFragment = getFragment(SelectRegionFragment.class.getCanonicalName());
                            if (currentFragment != null && currentFragment.isVisible()) {
                                // 加载下一级的地址列表
                                ((SelectRegionFragment) currentFragment).setData(list);
                            } else {
                                SelectRegionFragment fragment = new SelectRegionFragment();
                                if (!TextUtils.isEmpty(mTitle)) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("TITLE", mTitle);
                                    fragment.setArguments(bundle);
                                }
                                if(mPreLoadRegions == null) {// 第一次加载地址列表
                                    fragment.initData(list, level);
                                } else {// 预先选择上级的地址，加载地址列表
                                    fragment.initData(mPreLoadRegions, list, level);
                                }
                                switchFragment(fragment);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (!success) {
                    showFailurePage();
                }
            }
        });
        request.send();
    }

    @Override
    public void onBackPressed() {
        boolean consume = handleBack();
        if (!consume) {
            super.onBackPressed();
        }
    }

    private boolean handleBack() {
        boolean consume = false;
        Fragment currentFragment = getFragment(SelectRegionFragment.class.getCanonicalName());
        if (currentFragment != null && currentFragment.isVisible()) {
            consume = ((SelectRegionFragment)currentFragment).onBackPressed();
        }
        return consume;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A left D-pad press is treated as back and its result returned without reaching super, so
        // left presses are not passed on to the default key handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
            return handleBack();
        }
        return super.dispatchKeyEvent(event);
    }
}
