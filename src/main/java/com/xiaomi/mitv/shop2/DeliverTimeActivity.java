/*
 * Lets the user pick a delivery time for the current checkout. onCreate reads the CheckoutResponse
 * shared through ProductManager and closes at once if there is none. Otherwise it sets up three
 * DeliverTimeButtons for types "1", "2" and "3". It hides each button whose type is missing from
 * the response's deliverTimeList and focuses the one that matches the value already selected.
 * Resume and pause log event 1609 with 0 and 1, passing the STATICS extra as the last argument.
 */
package com.xiaomi.mitv.shop2;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.xiaomi.mitv.shop2.model.CheckoutResponse;
import com.xiaomi.mitv.shop2.model.ProductManager;
import com.xiaomi.mitv.shop2.widget.DeliverTimeButton;

import java.util.List;

public class DeliverTimeActivity extends BaseActivity {
    private String mStatStr;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deliver_time_activity);

        CheckoutResponse checkoutResponse = ProductManager.INSTANCE.getCurrentCheckoutResponse();
        if (checkoutResponse == null) {
            finish();
        } else {
            // value is the type currently selected in the checkout, compared case-insensitively
            // with each button's type below; if it matches none, no button is given focus here.
            String value = ProductManager.INSTANCE.getCurrentCheckoutResponse()
                    .getSelectedDeliverTimeValue();
            List<CheckoutResponse.DeliverTime> deliverTimeList = ProductManager.INSTANCE
                    .getCurrentCheckoutResponse().body.deliverTimeList;

            mStatStr = getIntent().getStringExtra("STATICS");

            DeliverTimeButton button = (DeliverTimeButton) findViewById(R.id.btn_1);
            if (hasDeliverType(deliverTimeList, "1")) {
                button.init(this, R.string.deliver_time_no_limit,
                        R.string.deliver_time_no_limit_2, "1");
                if ("1".equalsIgnoreCase(value)) {
                    button.requestFocus();
                }
            } else {
                button.setVisibility(View.GONE);
            }

            button = (DeliverTimeButton) findViewById(R.id.btn_2);
            if (hasDeliverType(deliverTimeList, "2")) {
                button.init(this, R.string.deliver_time_working_day,
                        R.string.deliver_time_working_day_2, "2");
                if ("2".equalsIgnoreCase(value)) {
                    button.requestFocus();
                }
                // Buttons two and three get a 90 pixel left margin, while the first keeps the
                // margin from its layout.
                LinearLayout.LayoutParams para = (LinearLayout.LayoutParams) button.getLayoutParams();
                para.leftMargin = 90;
            } else {
                button.setVisibility(View.GONE);
            }

            button = (DeliverTimeButton) findViewById(R.id.btn_3);
            if (hasDeliverType(deliverTimeList, "3")) {
                button.init(this, R.string.deliver_time_holiday_day,
                        R.string.deliver_time_holiday_day_2, "3");
                if ("3".equalsIgnoreCase(value)) {
                    button.requestFocus();
                }
                LinearLayout.LayoutParams para = (LinearLayout.LayoutParams) button.getLayoutParams();
                para.leftMargin = 90;
            } else {
                button.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true at the first entry whose integer value equals the parsed type; for example,
     * type "2" matches an entry with value 2. An empty list gives false.
     */
    private boolean hasDeliverType(List<CheckoutResponse.DeliverTime> list, String type) {
        boolean result = false;
        for (CheckoutResponse.DeliverTime e : list) {
            if (e.value == Integer.valueOf(type).intValue()) {
                result = true;
                break;
            }
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.getInstance().STATISTIC.logEvent(1609, 0, 0, mStatStr);
    }

    @Override
    protected void onPause() {
        super.onPause();
        App.getInstance().STATISTIC.logEvent(1609, 1, 0, mStatStr);
    }
}
