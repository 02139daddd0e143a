/*
 * Shows the current account's finance history, either earnings (request type 2) or trades (type
 * 1). The mode is chosen once from the intent. Each page's orders are added to FinanceManager's
 * shared history under their page index, which is cleared on create. Every response, successful or
 * not, posts refreshHistoryPage, which reads the whole accumulated list and either shows a no-data
 * page or fills one reused fragment. getMoreData is the entry point for later pages and routes by
 * the stored mode.
 */
package com.xiaomi.mitv.shop2;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.xiaomi.mitv.shop2.account.MiTVAccount;
import com.xiaomi.mitv.shop2.fragment.FinanceHistoryFragment;
import com.xiaomi.mitv.shop2.model.FinanceHistory;
import com.xiaomi.mitv.shop2.model.FinanceManager;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.JsonSerializer;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.FinanceHistoryRequest;

import java.util.ArrayList;

public class FinanceHistoryActivity extends BaseLoadingActivity {
    public static final String INTENT_KEY_TRADE = "trade";
    public static final String INTENT_KEY_EARNINGS = "earnings";
    private MiTVAccount mAccount;
    private Handler mMainHandler;
    private static final String TAG = "FinanceHistoryActivity";
    //判断是收益还是交易记录页面
    private boolean mIsEarnings = true;
    
    /**
     * Created on the first non-empty refresh and then reused for later pages.
     */
    FinanceHistoryFragment mFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMainHandler = new Handler();
        mAccount = new MiTVAccount(this);
        // Clearing first keeps orders from an earlier visit or the other mode out of this list.
        FinanceManager.INSTANCE.cleanHistory();
        // Only the presence of the earnings key matters; its value is never read.
        if(getIntent().hasExtra(INTENT_KEY_EARNINGS)) {
            //收益界面
            mIsEarnings = true;
            queryEarningsHistory(1);
        } else {
            //交易界面
            mIsEarnings = false;
            queryTradeHistory(1);
        }
    }
    
    private void queryEarningsHistory(final int pageIndex) {
        FinanceHistoryRequest request = new FinanceHistoryRequest(this,mAccount.getName());
        request.setObserver(new MyBaseRequest.MyObserver(){
            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                Log.v(TAG, "History Earnings:" + response.getResponse());
                FinanceHistory tmpHistory = null;
                if (response.getStatus() == 0) {
                    // http 请求成功
                    tmpHistory= JsonSerializer.getInstance().deserialize(response.getResponse(), FinanceHistory.class);
                }
                // Earnings pages are stored only when the response also reports isOK, a check the
                // trade query does not make.
                if(tmpHistory != null  && tmpHistory.isOK() && tmpHistory.body != null) {
                    FinanceManager.INSTANCE.addHistory(pageIndex, tmpHistory.body.orders);
                }
                // The refresh is posted even when nothing was stored, so a failed first page shows
                // the no-data page and a failed later page redraws the existing list.
                mMainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        refreshHistoryPage();
                    }
                });
            }
            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
            }
            @Override
            public void onAbort() {
            }
        });
        // Type 2 selects earnings records for the given page.
        request.setPageNumber(pageIndex).setType(2).send();
    }
    
    private void queryTradeHistory(final int pageIndex) {
        FinanceHistoryRequest request = new FinanceHistoryRequest(this,mAccount.getName());
        request.setObserver(new MyBaseRequest.MyObserver(){
            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                Log.v(TAG, "History Trade:" + response.getResponse());
                FinanceHistory tmpHistory = null;
                if (response.getStatus() == 0) {
                    // http 请求成功 
                    tmpHistory= JsonSerializer.getInstance().deserialize(response.getResponse(), FinanceHistory.class);
                }
                if(tmpHistory != null && tmpHistory.body != null) {
                    FinanceManager.INSTANCE.addHistory(pageIndex, tmpHistory.body.orders);
                }
                
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshHistoryPage();
                    }
                });
            }    
            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
            }
            
            @Override
            public void onAbort() {
            }
        });
        // Type 1 selects trade records for the given page.
        request.setPageNumber(pageIndex).setType(1).send();
    }
    
    private void refreshHistoryPage() {
        Log.v(TAG, "refreshHistoryPage");
        ArrayList<FinanceHistory.Order> history = FinanceManager.INSTANCE.getHistory();
        // An empty accumulated list replaces the failure text with the no-history message before
        // showing the failure page.
        if(history.size() == 0) {
            //显示失败页面，提示无数据
            setFailureMessage(getString(R.string.finance_history_null));
            showFailurePage();
        } else {
            // The first non-empty result switches in a new fragment; later pages hand the same
            // fragment the full, grown list.
            if(mFragment == null) {
                mFragment = new FinanceHistoryFragment();
                mFragment.setHistory(history, mIsEarnings);
                switchFragment(mFragment);
            } else {
            	mFragment.setHistory(history, mIsEarnings);
            }
        }
            
    }
    
    /**
     * Pages after the first arrive here, and the result is merged through the same add-and-refresh
     * path.
     */
    public void getMoreData(int pageIndex) {
        Log.v(TAG, "getMoreData:" + pageIndex);
        if(mIsEarnings) {
            queryEarningsHistory(pageIndex);
        } else {
            queryTradeHistory(pageIndex);
        }
    }
    
}
