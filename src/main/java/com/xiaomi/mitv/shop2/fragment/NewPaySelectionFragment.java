/*
 * Builds the payment-method screen: order and address text on top, and one or two rows of pay
 * buttons chosen by the SUPPORT_PAY argument. Buttons are inflated from four layouts and kept only
 * if their id appears in that array, in the array's order. Focus goes to the first kept button
 * unless a focus id saved in onDestroyView names a view in the rebuilt layout. The lifecycle
 * overrides otherwise only log.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.Address;
import com.xiaomi.mitv.shop2.model.CheckoutResponse;
import com.xiaomi.mitv.shop2.model.ProductManager;

import java.util.ArrayList;
import java.util.List;

public class NewPaySelectionFragment extends BasePayFragment {
    private View mView;
    private int mFocusId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("NewPaySelectionFragment", "onCreateView");
        mView = inflater.inflate(R.layout.new_pay_selection, container, false);
        TextView tv = (TextView) mView.findViewById(R.id.pay_selection_order_info);
        TextView addressInfo = (TextView)mView.findViewById(R.id.pay_selection_address_info);

        // The ADDRESS_INFO_KEY string is used first, then the current checkout address with a
        // masked phone number. If neither exists, the view keeps its layout visibility.
        String addressStr = getArguments().getString("ADDRESS_INFO_KEY");
        if (!TextUtils.isEmpty(addressStr)) {
            addressInfo.setVisibility(View.VISIBLE);
            addressInfo.setText(addressStr);
        } else {
            CheckoutResponse checkoutResponse = ProductManager.INSTANCE.getCurrentCheckoutResponse();
            if (checkoutResponse != null) {
                Address address = checkoutResponse.body.address;
                if (address != null) {
                    addressInfo.setVisibility(View.VISIBLE);
                    addressInfo.setText(getString(R.string.address_info, address.consignee, address.getHiddenTel(),
                            address.province_name, address.city_name, address.district_name, address.address));
                }
            }
        }

        String order = getArguments().getString("ORDER_ID");
        String amount = getArguments().getString("AMOUNT_KEY");
        // Anonymous orders show product money, shipment id and amount from an HTML string; other
        // orders show only the amount and order id.
        if (getArguments().getBoolean("ANONYMOUS_BUY", false)) {
            Spanned innerTextSpan = Html.fromHtml(getString(R.string.anonymous_pay_info, getArguments().getString("PRODUCT_MONEY_KEY"), getArguments().getString("SHIPMENT_ID"), amount));
            tv.setText(innerTextSpan);
        } else {
            tv.setText(getString(R.string.order_info, amount, order));
        }

        initButton(inflater, getArguments().getIntArray("SUPPORT_PAY"));

        // Runs after initButton, so a focus restored from an earlier view overrides the default
        // focus on the first button. mFocusId is 0 on first creation, which skips this step.
        if (mFocusId > 0) {
            View v = mView.findViewById(mFocusId);
            if (v != null) {
                v.requestFocus();
            }
        }
        return mView;
    }

    /**
     * array must match at least one button id, because the first kept button is focused at the
     * end. The outer loop over array makes button order follow SUPPORT_PAY; for example, {alipay
     * id, weixin id} puts Alipay before WeChat.
     */
    private void initButton(LayoutInflater inflater, int[] array) {
        List<Button> initList = new ArrayList<>();
        List<Button> newList = new ArrayList<>();
        getButton(inflater, initList, R.layout.weixin_pay_btn);
        getButton(inflater, initList, R.layout.alipay_pay_btn);
        getButton(inflater, initList, R.layout.jd_pay_btn);
        getButton(inflater, initList, R.layout.xm_pay_btn);

        for (int id : array) {
            for (Button btn : initList) {
                if (btn.getId() == id) {
                    newList.add(btn);
                }
            }
        }

        // One layout params object is shared by every button: a fixed width and height with equal
        // left and right margins.
        LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.new_pay_selection_button_width),
                getResources().getDimensionPixelSize(R.dimen.pay_selection_activity_button_height));
        para.leftMargin = getResources().getDimensionPixelSize(R.dimen.new_pay_selection_button_margin);
        para.rightMargin = getResources().getDimensionPixelSize(R.dimen.new_pay_selection_button_margin);
        LinearLayout buttonContainer = (LinearLayout) mView.findViewById(R.id.btn_container);
        // Up to three buttons share one row. With four, buttons 0–1 and 2–3 go on two rows, and
        // the title's top margin is changed to fit. Buttons past the fourth are not added.
        if (newList.size() <= 3) {
            LinearLayout linearLayout = new LinearLayout(getActivity());
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            for (Button btn : newList) {
                linearLayout.addView(btn, para);
            }
            buttonContainer.addView(linearLayout);
        } else { // 4个及以上按钮，换行显示
            LinearLayout linearLayout1 = new LinearLayout(getActivity());
            linearLayout1.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout1.addView(newList.get(0), para);
            linearLayout1.addView(newList.get(1), para);
            buttonContainer.addView(linearLayout1);

            LinearLayout linearLayout2 = new LinearLayout(getActivity());
            linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout2.addView(newList.get(2), para);
            linearLayout2.addView(newList.get(3), para);
            LinearLayout.LayoutParams para2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            para2.topMargin = getResources().getDimensionPixelSize(R.dimen.new_pay_selection_linear_margin_top);
            buttonContainer.addView(linearLayout2, para2);

            ((LinearLayout.LayoutParams) mView.findViewById(R.id.main_title_tv).getLayoutParams()).topMargin
                = getResources().getDimensionPixelSize(R.dimen.new_pay_selection_title_marginTop_2);
        }

        newList.get(0).requestFocus();
    }

    /**
     * The button is inflated with no parent, so it has no layout params until addView applies the
     * shared ones.
     */
    private void getButton(LayoutInflater inflater, List<Button> initList, int id) {
        Button button = (Button)inflater.inflate(id, null);
        initList.add(button);
    }

    @Override
    public void onDestroyView() {
        Log.i("NewPaySelectionFragment", "onDestroyView");
        super.onDestroyView();
        // Saves the id of the focused view so the next onCreateView can refocus it when the
        // fragment's view is rebuilt.
        View v = mView.findFocus();
        if (v != null) {
            mFocusId = v.getId();
        }
    }

    @Override
    public void onDestroy() {
        Log.i("NewPaySelectionFragment", "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        Log.i("NewPaySelectionFragment", "onDetach");
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("NewPaySelectionFragment", "onCreate");
        super.onCreate(savedInstanceState);
    }
}
