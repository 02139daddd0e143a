/*
 * Confirmation screen shown after payment: the IS_JD extra picks which title and tip strings are
 * shown, with the ORDER_ID extra formatted into the main title as HTML. Its two button handlers
 * open the order detail screen or the user center, recording a count event each time.
 */
package com.xiaomi.mitv.shop2;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.util.MyMiStatInterface;

public class PayDoneActivity extends BaseActivity {
    private String mOrderId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_done_activity);
        String statStr = getIntent().getStringExtra("STATICS");
        mOrderId = getIntent().getStringExtra("ORDER_ID");
        boolean isJD = getIntent().getBooleanExtra("IS_JD", false);

        if (isJD) {
            ((TextView) findViewById(R.id.pay_done_main_title)).setText(Html.fromHtml(getString(R.string.order_pay_done_2, mOrderId)));
            ((TextView) findViewById(R.id.pay_done_second_title)).setText(Html.fromHtml(getString(R.string.order_pay_tips_2)));
        } else {
            ((TextView) findViewById(R.id.pay_done_main_title)).setText(Html.fromHtml(getString(R.string.order_pay_done, mOrderId)));
            ((TextView) findViewById(R.id.pay_done_second_title)).setText(Html.fromHtml(getString(R.string.order_pay_tips)));
        }
        // Logs a statistics event carrying the STATICS extra, which is null if the intent did not
        // supply it.
        App.getInstance().STATISTIC.logEvent(1617, 14, 0, statStr);
    }

    /**
     * Opens the order detail screen for mOrderId with only the order id extra, without the
     * SECOND_ORDER_ID, TYPE_KEY or ANONYMOUS_BUY extras the order list sends.
     * FLAG_ACTIVITY_CLEAR_TOP closes activities above an existing instance of the target in the
     * task.
     */
    public void gotoOrderList(View view) {
        Intent intent = new Intent();
        // The same order detail action OrderListWithAccountActivity uses.
        intent.setAction("xiaomi.mitv.shop2.action.ORDER_DETAIL_ACTIVITY");
        intent.putExtra("intent.shop.orderid", mOrderId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        MyMiStatInterface.recordCountEvent("BUY_STAT_2", "BUY_DONE_GOTO_ORDER");
    }

    public void gotoUserCenter(View view) {
        Intent intent = new Intent();
        intent.setClass(this, UserCenterActivity.class);
        startActivity(intent);
        MyMiStatInterface.recordCountEvent("BUY_STAT_2", "BUY_DONE_GOTO_USER_CENTER");
    }
}
