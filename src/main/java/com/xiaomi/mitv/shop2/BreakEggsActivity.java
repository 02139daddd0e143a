/*
 * Runs the egg-breaking event screen, which swaps among three fragments inside one activity.
 * onCreate reads the product id, either from the advertise JSON or from the plain product_id
 * extra, and asks the server for the event info. A valid reply shows the rules fragment, while an
 * abort, a failed check or invalid info shows the failure page. The animation and result-list
 * fragments need a signed-in account and are built from the stored event info. Back from the
 * result list returns to the rules, and page views are logged to statistics in onResume and
 * onPause.
 */
package com.xiaomi.mitv.shop2;

import android.accounts.Account;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.xiaomi.mitv.shop2.account.MiTVAccount;
import com.xiaomi.mitv.shop2.fragment.BreakEggsFragment;
import com.xiaomi.mitv.shop2.fragment.BreakEggsListFragment;
import com.xiaomi.mitv.shop2.fragment.BreakEggsRulesFragment;
import com.xiaomi.mitv.shop2.model.ActivityInfo;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.JsonSerializer;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.GetActivityInfoRequest;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.util.Util;

public class BreakEggsActivity extends BaseLoadingActivity {

    private final String TAG = BreakEggsActivity.class.getCanonicalName();

    public final static String INTENT_PRODUCT_ID = "product_id";

    /**
     * Created in onCreate after the intent is read, and queried each time a login-gated fragment
     * is requested.
     */
    private MiTVAccount mAccount;

    /**
     * Null until getData gets a valid reply; every switchTo method reads its picture and text
     * fields.
     */
    private ActivityInfo mActvityInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFailureMessage(getString(R.string.common_error));
        // Must run before getData, which sends mProductId in the request.
        getInfoFromIntent();
        mAccount = new MiTVAccount(this);
        getData();
    }

    private void getInfoFromIntent() {
        // Clears values left from any earlier parse before choosing a source for the product id.
        resetInfoFromAdvertise();
        Intent intent = new Intent();
        if (hasInfoFromAdvertise(intent)) {
            getIntentFromAdvertise(intent);
        } else {
            // Without the data extra only the product id is read; the other advertise fields keep
            // their reset defaults, so mBackHome stays -1 and gotoHomeActivity does nothing.
            mProductId = getIntent().getStringExtra(INTENT_PRODUCT_ID);
        }
    }

    /**
     * 获取活动基本信息
     */
    private void getData() {
        Log.d(TAG, "***********getData**************");
        GetActivityInfoRequest request =
                new GetActivityInfoRequest(mProductId);
        request.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onAbort() {
                // Results are posted to mHandler at the front of its queue, so the fragment change
                // or failure page runs ahead of other pending messages.
                mHandler.postAtFrontOfQueue(new Runnable() {
                    @Override
                    public void run() {
                        showFailurePage();
                    }
                });
            }

            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                Log.d(TAG, "GetActivityInfoRequest onRequestCompleted: " + response.getResponse());
                if (Util.checkResponse(response)) {
                    mActvityInfo = JsonSerializer.getInstance().deserialize(response.getResponse(),
                            ActivityInfo.class);
                    // Info that parses but fails isValid is handled the same way as a failed
                    // response.
                    if(mActvityInfo.isValid()){
                        mHandler.postAtFrontOfQueue(new Runnable() {
                            @Override
                            public void run() {
                                switchToBreakRulesFrag();
                            }
                        });
                    } else{
                        mHandler.postAtFrontOfQueue(new Runnable() {
                            @Override
                            public void run() {
                                showFailurePage();
                            }
                        });
                    }
                } else {
                    mHandler.postAtFrontOfQueue(new Runnable() {
                        @Override
                        public void run() {
                            showFailurePage();
                        }
                    });
                }
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {

            }
        });
        request.send();
    }

    @Override
    public void switchFragment(Fragment fragment) {
        // Every fragment switch in this activity goes through the base method with false and the
        // close transition.
        super.switchFragment(fragment, false, FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
    }

    /**
     * 切换到砸金蛋动画Fragment
     * */
    public void switchToBreakEggsAniFrag(){
        // Without an account, only the login is started; its callbacks log the outcome but do not
        // open the fragment, so this must be called again after signing in.
        if(mAccount.getAccount() == null) {
            mAccount.login(BreakEggsActivity.this, new MiTVAccount.LoginCallback() {
                @Override
                public void onSuccess(Account account) {
                    Log.d(TAG, "login success");
                    App.getInstance().STATISTIC.logEvent(1632, 26, 0, null);
                    MyMiStatInterface.recordCountEvent("EGGS_STAT", "EGGS_LOGIN_SUCCESS");
                }

                @Override
                public void onFailed(int code, String msg) {
                    Log.d(TAG, "login failed");
                    App.getInstance().STATISTIC.logEvent(1632, 27, 0, null);
                    MyMiStatInterface.recordCountEvent("EGGS_STAT", "EGGS_LOGIN_FAIL");
                }
            }, null);
        } else{
            BreakEggsFragment fragment = new BreakEggsFragment();
            // Relies on mActvityInfo from getData and passes the account name along with the event
            // code.
            fragment.setData(mActvityInfo.bg_pic, mActvityInfo.event_code, mProductId, mAccount.getAccount().name);
            switchFragment(fragment);
        }
    }

    /**
     * 切换到砸金蛋结果列表Fragment
     * */
    public void switchToBreakEggsListFrag(){
        // Same login gate as switchToBreakEggsAniFrag: the list is shown only when an account
        // already exists.
        if(mAccount.getAccount() == null) {
            mAccount.login(BreakEggsActivity.this, new MiTVAccount.LoginCallback() {
                @Override
                public void onSuccess(Account account) {
                    Log.d(TAG, "login success");
                    App.getInstance().STATISTIC.logEvent(1632, 26, 0, null);
                    MyMiStatInterface.recordCountEvent("EGGS_STAT", "EGGS_LOGIN_SUCCESS");
                }

                @Override
                public void onFailed(int code, String msg) {
                    Log.d(TAG, "login failed");
                    App.getInstance().STATISTIC.logEvent(1632, 27, 0, null);
                    MyMiStatInterface.recordCountEvent("EGGS_STAT", "EGGS_LOGIN_FAIL");
                }
            }, null);
        }else{
            BreakEggsListFragment fragment = new BreakEggsListFragment();
            fragment.setData(mActvityInfo.bg_pic, mAccount.getAccount().name);
            switchFragment(fragment);
        }

    }

    /**
     * 切换到活动规则Fragment
     * */
    public void switchToBreakRulesFrag(){
        // Needs mActvityInfo to be set; getData calls this only after isValid passes.
        BreakEggsRulesFragment fragment = new BreakEggsRulesFragment();
        fragment.setData(mActvityInfo.bg_pic, mActvityInfo.fr_pic, mActvityInfo.desc);
        switchFragment(fragment);
    }

    public void onBackPressed() {
        // The list fragment is looked up by its canonical class name as tag, so this branch is
        // taken only if it was added under that tag and is showing.
        Fragment fragment = getFragmentManager().findFragmentByTag(BreakEggsListFragment.class.getCanonicalName());
        if (fragment != null && fragment.isVisible()) {
            switchToBreakRulesFrag();
        } else {
            // Otherwise the activity closes normally, and gotoHomeActivity then opens a home
            // screen only when backhome was positive.
            super.onBackPressed();
            gotoHomeActivity();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Pairs with onPause: each visible period is reported as a page start here and a page end
        // there.
        App.getInstance().STATISTIC.logEvent(1632, 0, 0, null);
        MyMiStatInterface.recordPageStart(this, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        App.getInstance().STATISTIC.logEvent(1632, 1, 0, null);
        MyMiStatInterface.recordPageEnd();
    }
}
