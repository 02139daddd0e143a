/*
 * Loads one finance product's detail by id, shows it in a detail fragment, and lets the user move
 * on to buying it. The id comes from ad-launch extras when present, otherwise from
 * INTENT_KEY_PRODUCT. The parsed product is kept in mDetail. gotoBuyPage hands it to
 * FinanceManager before opening the buy activity, so gotoBuyPage needs the detail to have loaded
 * first. downloadNorlatix shows an upgrade dialog that calls gotoBuyPage when its upgrade step
 * finishes, and onPause cancels that dialog if it is showing.
 */
package com.xiaomi.mitv.shop2;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;

import com.xiaomi.mitv.api.widget.Toast;
import com.xiaomi.mitv.shop2.fragment.FinanceDetailFragment;
import com.xiaomi.mitv.shop2.model.FinanceManager;
import com.xiaomi.mitv.shop2.model.FinanceProduct;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.JsonSerializer;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.FinanceProduectDetailRequest;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.widget.FinanceNorlatixUpgradeDialog;

import java.util.HashMap;

public class FinanceDetailActivity extends BaseLoadingActivity {
    private static final String TAG = "FinanceDetailActivity";
    /**
     * Intent extra holding the product id as a string.
     */
    public static final String INTENT_KEY_PRODUCT = "finance_product";
    //主要信息
    private FinanceProduct mDetail;
    
    private FinanceDetailFragment mFragment;
    
    private FinanceNorlatixUpgradeDialog mNorlatixUpgradeDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //刷新一下限额列表缓存
        FinanceManager.INSTANCE.loadPaymentLimitFromCache();
        // The loading state starts before the id is read, so a missing id moves straight from
        // loading to the failure page.
        startLoading();
        //获取intent的信息
        getInfoFromIntent();
        // A null or empty id means no request is sent.
        if(TextUtils.isEmpty(mProductId)) {
            showFailurePage();
        } else {
            getDataAsync();    
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Cancels a showing upgrade dialog when the activity leaves the foreground.
        if(mNorlatixUpgradeDialog != null && mNorlatixUpgradeDialog.isShowing()) {
            mNorlatixUpgradeDialog.cancel();
        }
        super.onPause();
    }
    
    // 详情页显示的信息
    public void getInfoFromIntent() {
        
        Intent intent = getIntent();
        //从广告页进入
        resetInfoFromAdvertise();
        // Ad extras win; the early return skips INTENT_KEY_PRODUCT entirely.
        if(hasInfoFromAdvertise(intent)) {
            getIntentFromAdvertise(intent);
            return;
        }

        mProductId =  intent.getStringExtra(INTENT_KEY_PRODUCT);
    }
    
    public void getDataAsync(){
        FinanceProduectDetailRequest request = new FinanceProduectDetailRequest(this,mProductId);
        request.setObserver(new MyBaseRequest.MyObserver(){
            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                Log.v(TAG, "DetailRequest:" + response.getResponse());
                // Only status 0 is parsed, and parse exceptions are swallowed, so mDetail stays
                // null on a first load and the posted runnable shows the failure page.
                if (response.getStatus() == 0) {
                    // http 请求成功
                    try {
                        mDetail = JsonSerializer.getInstance().deserialize(response.getResponse(), FinanceProduct.class);
                    }catch(Exception e) {
                    }
                }
                // The success-or-failure decision is posted to mHandler rather than made in the
                // callback.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                         if(mDetail != null) {
                                showDetailPage(mDetail);
                         } else {
                                showFailurePage();
                         }
                    }
                });
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
                
            }

            // An abort posts nothing, so neither the detail nor the failure page is shown for it.
            @Override
            public void onAbort() {
                
            }
        });
        
        request.send();
    }
    @Override
    protected String getFailureMessage() {
        return getString(R.string.common_error);
    }
    
    private void showDetailPage(FinanceProduct detail) {
        // 统计
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("product_code", detail.product_code);
        map.put("product_name", detail.name);
        MyMiStatInterface.recordCountEvent("FINANCE_STAT", "FINANCE_DETAIL", map);
        // 显示详情页面
        mFragment = new FinanceDetailFragment();
        mFragment.setData(detail);
        switchFragment(mFragment);
        
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.v(TAG, "dispatchKeyEvent:" + event.getKeyCode());
        return super.dispatchKeyEvent(event);
    }

    public void downloadNorlatix(int version) {
        Log.v(TAG, "downloadNorlatix");
        // An already showing dialog is cancelled before the field is replaced, so at most one
        // upgrade dialog is open from here.
        if(mNorlatixUpgradeDialog != null && mNorlatixUpgradeDialog.isShowing()) {
            mNorlatixUpgradeDialog.cancel();
        }
        
        mNorlatixUpgradeDialog = new FinanceNorlatixUpgradeDialog(FinanceDetailActivity.this, version);
        // When the upgrade completes, the dialog is dismissed first and then the buy flow runs,
        // which may show the sold-out toast instead.
        mNorlatixUpgradeDialog.setNextActionAfterUpgrade(new Runnable() {
            @Override
            public void run() {
                //先关闭对话框，然后进入购买页面
                mNorlatixUpgradeDialog.dismiss();
                gotoBuyPage();
                
            }
        });
        mNorlatixUpgradeDialog.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        
    }
    
    // 购买
    public boolean gotoBuyPage() {
        boolean result = false;
        Log.v(TAG, "gotoBuyPage");
        // 状态0：已下架
        if(mDetail.status == 0) {
            //显示已经售罄
            if(!Toast.isShowing()) {
                Toast.makeText(this, getString(R.string.finance_soldout_toast), 0).show();
            }
            result = false;
        } else {
            //进入购买页面
            FinanceManager.INSTANCE.setCurrentProduct(mDetail);
            Intent intent = new Intent();
            intent.setClass(this, FinanceBuyActivity.class);
            startActivity(intent);
            result = true;
        }
        
       return result;
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        gotoHomeActivity();
    }
    
}
