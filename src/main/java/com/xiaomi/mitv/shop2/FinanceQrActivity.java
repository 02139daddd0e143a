/*
 * Shows a QR fragment with a title taken from the intent and content from FinanceManager's app
 * download link. The boolean type extra passes redeem or bank-card mode to the fragment.
 */
package com.xiaomi.mitv.shop2;

import android.os.Bundle;
import android.util.Log;

import com.xiaomi.mitv.shop2.fragment.FinanceQrFragment;
import com.xiaomi.mitv.shop2.model.FinanceManager;

public class FinanceQrActivity extends BaseLoadingActivity {
    public static final String INTENT_KEY_TITLE = "title";
    public static final String QR_TYPE = "type";
    /**
     * Values for the QR_TYPE extra: true means redeem, false means bank card.
     */
    public static final boolean TYPE_REDEEM  = true;
    public static final boolean TYPE_BANKCARD  = false;
    private boolean mIsRedeem = true;
    
    public static final String TAG = "FinanceQrActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //获取二维码要表达的信息
        String title = getIntent().getStringExtra(INTENT_KEY_TITLE);
        // A missing extra yields false, the bank-card mode, even though the field itself defaults
        // to true.
        mIsRedeem = getIntent().getBooleanExtra(QR_TYPE, false);
        //二维码内容为应用下载链接
        String link = FinanceManager.INSTANCE.getAppDownloadLink();
        gotoQrPage(title, link);
    }
    
    
    private void gotoQrPage(String msg, String link) {
        Log.v(TAG, "gotoQrPage:" + msg);
        FinanceQrFragment fragment = new FinanceQrFragment();
        fragment.setData(msg, link, mIsRedeem);
        switchFragment(fragment);
    }
   

}
