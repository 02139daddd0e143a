/*
 * Collects the delivery address and delivery time for claiming a prize, keeping the choices in the
 * current checkout response held by ProductManager. onCreateView builds that response from the
 * address given through setAddress and stores it as current. setupDeliverItem, onResume and
 * onSelectChange then read or write that same shared response, and onDestroyView clears the
 * session. Pressing right on the address row or clicking it hands off to the host activity's
 * address screen, and clicking the delivery-time row opens DeliverTimeActivity. The host must be a
 * MiOneSubmitPrizeActivity.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.DeliverTimeActivity;
import com.xiaomi.mitv.shop2.MiOneSubmitPrizeActivity;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.Address;
import com.xiaomi.mitv.shop2.model.CheckoutResponse;
import com.xiaomi.mitv.shop2.model.ProductManager;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.mitv.shop2.widget.SwitcherItem;

import java.util.ArrayList;
import java.util.List;

public class MiOneSubmitPrizeFragment extends Fragment implements View.OnFocusChangeListener, SwitcherItem.OnSelectChangeListener {

    private TextView mConsigneeTextView;
    private TextView mCityTextView;
    private TextView mAddressTextView;
    private View mAddressList;
    private View mAddAddress;
    private SwitcherItem mDeliverTimeItem;

    private Button mSubmitButton;

    private Address mAddress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mi_one_submit_prize_fragment, container, false);

        // Built first, because setupDeliverItem below and onResume later both read the current
        // checkout response.
        CheckoutResponse response = ProductManager.INSTANCE
                .getFakeCheckoutResponseForMiOne(mAddress);


        ProductManager.INSTANCE.setCurrentCheckoutResponse(response);

        // The arguments must be present; the poster key and product name are read from them
        // without checks.
        Bundle bundle = getArguments();
        String poster = bundle.getString("POSTER_KEY");
        String name = bundle.getString("PRODUCT_NAME");
        ImageView imagView = (ImageView) view.findViewById(R.id.iv_goods_icon);
        Util.loadImage(poster, imagView);
        TextView tv = (TextView) view.findViewById(R.id.tv_goods_name);
        tv.setText(name);

        mConsigneeTextView = (TextView) view.findViewById(R.id.tv_name);
        mCityTextView = (TextView) view.findViewById(R.id.tv_city);
        mAddressTextView = (TextView) view.findViewById(R.id.tv_address);
        View addressItem = view.findViewById(R.id.address_item);

        mAddressList = view.findViewById(R.id.address_list);
        mAddAddress = view.findViewById(R.id.add_address);

        addressItem.setOnFocusChangeListener(this);

        view.findViewById(R.id.address_item)
                .setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        boolean result = false;
                        // Only the key-down of a right press opens the address screen and is
                        // consumed. The matching key-up and every other key return false, so
                        // normal key handling continues.
                        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                gotoAddressActivity();
                                result = true;
                            }
                        }
                        return result;
                    }
                });

        view.findViewById(R.id.address_item).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                gotoAddressActivity();
            }
        });

        mDeliverTimeItem = (SwitcherItem) view.findViewById(R.id.deliver_time_item);
        mDeliverTimeItem.setOnFocusChangeListener(this);
        mDeliverTimeItem.setOnSelectChangeListener(this);
        setupDeliverItem(mDeliverTimeItem);

        mSubmitButton = (Button) view.findViewById(R.id.mi_one_submit_btn);

        // Focus goes to the submit button whenever the add-address view exists in the layout,
        // otherwise to the address row.
        if (mAddAddress != null) {
            mSubmitButton.requestFocus();
        } else {
            addressItem.requestFocus();
        }

        return view;
    }

    private void setupDeliverItem(SwitcherItem deliverItem) {
        deliverItem.setTitle(getActivity().getResources().getString(R.string.checkout_deliver));
        CheckoutResponse response = ProductManager.INSTANCE.getCurrentCheckoutResponse();
        List<String> times = new ArrayList<String>();
        String selected = "";
        // The values are the string forms of each delivery time's value, in list order. The
        // selected value is that of the last entry marked checked, or an empty string when none is
        // checked.
        for (int i = 0; i < response.body.deliverTimeList.size(); i++) {
            CheckoutResponse.DeliverTime deliverTime = response.body.deliverTimeList.get(i);
            String time = String.valueOf(deliverTime.value);
            times.add(time);
            if (deliverTime.checked) {
                selected = time;
            }
        }

        deliverItem.setValues(times, selected);

        deliverItem.setClickable(true);
        // The switcher also reacts to clicks by opening the delivery-time screen, in addition to
        // reporting value changes through onSelectChange.
        deliverItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), DeliverTimeActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Must be called before onCreateView to affect the checkout response built there.
     */
    public void setAddress(Address address) {
        mAddress = address;
    }

    private void gotoAddressActivity() {
        ((MiOneSubmitPrizeActivity) getActivity()).gotoAddressActivity();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears ProductManager's session, so the checkout response set in onCreateView does not
        // outlive this view.
        ProductManager.INSTANCE.clearSession();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on every resume, so any change made to the current checkout response while
        // another screen was in front shows up here.
        mAddress = ProductManager.INSTANCE.getCurrentCheckoutResponse().body.address;
        if (mAddress != null) {
            mAddressList.setVisibility(View.VISIBLE);
            mAddAddress.setVisibility(View.GONE);

            String consignee = mAddress.consignee;
            String tel = mAddress.getHiddenTel();
            mConsigneeTextView.setText(String.format("%s %s", consignee, tel));
            // A positive area_id adds the area name as a fourth part, giving "province city
            // district area"; otherwise only province, city and district are shown.
            if (mAddress.area_id > 0) {
                mCityTextView.setText(String.format("%s %s %s %s", mAddress.province_name,
                        mAddress.city_name, mAddress.district_name, mAddress.area_name));
            } else {
                mCityTextView.setText(String.format("%s %s %s", mAddress.province_name,
                        mAddress.city_name, mAddress.district_name));
            }
            mAddressTextView.setText(String.format("%s", mAddress.address));
        } else {
            mAddressList.setVisibility(View.GONE);
            mAddAddress.setVisibility(View.VISIBLE);
        }

        // Brings the switcher in line with the delivery time currently selected in the response.
        mDeliverTimeItem.setSelectedValue(ProductManager.INSTANCE.getCurrentCheckoutResponse()
                .getSelectedDeliverTimeValue());
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Shared by the address row and the delivery-time row: the focused row is fully opaque and
        // an unfocused one dims to 0.7.
        if (hasFocus) {
            v.setAlpha(1);
        } else {
            v.setAlpha(0.7f);
        }
    }

    @Override
    public void onSelectChange(View v, String selectedValue) {
        // Only the delivery-time switcher is handled; its new value is written back into the
        // current checkout response by value.
        if (v == mDeliverTimeItem) {
            ProductManager.INSTANCE.getCurrentCheckoutResponse().setDeliverTimeSelectedByValue(
                    selectedValue);
        }

    }
}
