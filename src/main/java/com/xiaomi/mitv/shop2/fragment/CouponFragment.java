/*
 * Shows the coupons handed in through setCoupons and, unless the purchase is anonymous or
 * crowd-funded, an input for a coupon code. Picking a listed coupon or having a typed code
 * accepted both end in selectCoupon. selectCoupon writes the coupon into the shared current
 * checkout response and closes the activity. A typed code goes to the server first: the reply is
 * parsed in the request callback and the result is applied on the UI thread. setCoupons must be
 * called before the view is built, because onCreateView decides from the list whether to show it
 * or the empty tip.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.BaseActivity;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.CheckoutResponse;
import com.xiaomi.mitv.shop2.model.Coupon;
import com.xiaomi.mitv.shop2.model.ProductManager;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.CouponValidateRequest;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.mitv.shop2.widget.MyEditText2;
import com.xiaomi.mitv.shop2.widget.MyTitleView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user pick one of the coupons handed to setCoupons or, for a signed-in normal purchase,
 * type a coupon code that the server validates. The chosen coupon becomes the current checkout's
 * body.coupon and the activity ends with RESULT_OK, which the checkout reads as "coupon chosen".
 * Arguments: UID, ANONYMOUS_BUY, CROWD_FUNDING.
 */
public class CouponFragment extends Fragment {
    private static final String TAG = "CouponFragment";

    /**
     * Starts empty, so onCreateView works when setCoupons is never called. setCoupons replaces the
     * list itself and must not be given null, since onCreateView calls isEmpty on it.
     */
    private List<Coupon> mCoupons = new ArrayList<Coupon>();
    /**
     * Set only when the code input is shown; anonymous and crowd-funding purchases leave it null.
     */
    private MyEditText2 mCouponEdit;

    public void setCoupons(List<Coupon> coupons) {
        mCoupons = coupons;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.coupon_fragment, container, false);
        MyTitleView titleView = (MyTitleView) view.findViewById(R.id.title_view);
        titleView.setTitle(R.string.coupon);

        Bundle arguments = getArguments();
        // The uid is used only when validating a typed code.
        final String uid = arguments.getString("UID");
        boolean anonymousBuy = arguments.getBoolean("ANONYMOUS_BUY", false);
        boolean crowdFunding = arguments.getBoolean("CROWD_FUNDING", false);

        ListView list = (ListView) view.findViewById(R.id.coupon_list);
        TextView emptyTip = (TextView) view.findViewById(R.id.empty_tip);
        // With no coupons, the list is hidden and focus goes to the code input instead, if that is
        // shown.
        if (mCoupons.isEmpty()) {
            list.setVisibility(View.GONE);
            emptyTip.setVisibility(View.VISIBLE);
        } else {
            emptyTip.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
            list.setAdapter(new CouponAdapter());
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    MyMiStatInterface.recordCountEvent("CHECKOUT_STAT_2", "CHECKOUT_COUPON_SELECT");
                    // The list position indexes mCoupons directly, matching the adapter's order.
                    selectCoupon(mCoupons.get(position));
                }
            });
            list.requestFocus();
        }

        // A typed code is checked with the signed-in validate request, so only signed-in normal
        // purchases offer the input.
        View inputLayout = view.findViewById(R.id.coupon_input_layout);
        if (anonymousBuy || crowdFunding) {
            inputLayout.setVisibility(View.GONE);
        } else {
            inputLayout.setVisibility(View.VISIBLE);
            mCouponEdit = (MyEditText2) view.findViewById(R.id.coupon_edit);
            Button inputButton = (Button) view.findViewById(R.id.coupon_btn_input);
            inputButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String code = mCouponEdit.getInputText().trim();
                    if (TextUtils.isEmpty(code)) {
                        mCouponEdit.showError();
                    } else {
                        validateCoupon(uid, code);
                    }
                }
            });
            // Focus goes to the input only when there is no list to take it.
            if (mCoupons.isEmpty()) {
                mCouponEdit.requestFocus();
            }
        }
        return view;
    }

    private void selectCoupon(Coupon coupon) {
        Activity activity = getActivity();
        // Writes straight into the checkout held by ProductManager, so a current checkout response
        // must exist. The caller reads the coupon from there after RESULT_OK.
        ProductManager.INSTANCE.getCurrentCheckoutResponse().body.coupon = coupon;
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

    /**
     * Asks the server whether the typed code is a usable coupon; header code 0 accepts it (with
     * the body's value, if any), anything else shows the server's desc.
     */
    private void validateCoupon(String uid, final String code) {
        final BaseActivity activity = (BaseActivity) getActivity();
        activity.showLoadingDialog();
        // The request carries the manual coupon type, which is also stored on the coupon built
        // from an accepted reply.
        CouponValidateRequest request = new CouponValidateRequest(uid, Coupon.TYPE_MANUAL, code, activity);
        request.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                // A reply that arrives after the activity is gone is dropped, since there is
                // nothing left to update.
                if (!Util.isActivityValid(activity)) {
                    return;
                }
                // Starts with the generic invalid-coupon text. Only a non-empty desc with a
                // non-zero header code replaces it; a transport failure or bad JSON keeps it.
                String error = activity.getString(R.string.coupon_invalid);
                Coupon coupon = null;
                if (Util.checkResponse(response)) {
                    Log.i(TAG, "CouponValidateRequest res: " + response.getResponse());
                    try {
                        JSONObject root = new JSONObject(response.getResponse());
                        CheckoutResponse.Header header = CheckoutResponse.Header.parse(root);
                        if (header.code == 0) {
                            coupon = new Coupon();
                            coupon.type = Coupon.TYPE_MANUAL;
                            coupon.code = code;
                            // With no body, the coupon is titled by the code itself: code "ABC"
                            // shows as "ABC".
                            coupon.title = code;
                            JSONObject body = root.optJSONObject("body");
                            if (body != null) {
                                // optString falls back to the code when couponName is absent.
                                coupon.title = body.optString("couponName", code);
                                coupon.value = body.optString("value");
                            }
                        } else if (!TextUtils.isEmpty(header.desc)) {
                            error = header.desc;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                final Coupon validCoupon = coupon;
                final String errorMessage = error;
                // Closing the dialog, selecting and finishing touch views and the activity, so
                // they run on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.dismissLoadingDialog();
                        if (validCoupon != null) {
                            selectCoupon(validCoupon);
                        } else {
                            // On rejection, the input is marked and the user stays on the screen
                            // to try another code.
                            mCouponEdit.showError();
                            Util.showToastError(activity, errorMessage);
                        }
                    }
                });
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {
            }

            @Override
            public void onAbort() {
                // An aborted request only closes the dialog and shows the generic invalid message;
                // the input is left as typed.
                if (Util.isActivityValid(activity)) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.dismissLoadingDialog();
                        }
                    });
                    Util.showToastError(activity, activity.getString(R.string.coupon_invalid));
                }
            }
        });
        request.send();
    }

    private class CouponAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Counts straight from mCoupons, so rows follow the order given to setCoupons.
            return mCoupons.size();
        }

        @Override
        public Object getItem(int position) {
            return mCoupons.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when the list offers one, and inflates only for new rows.
            View item = convertView;
            if (item == null) {
                item = LayoutInflater.from(parent.getContext()).inflate(R.layout.coupon_item, parent, false);
            }
            Coupon coupon = mCoupons.get(position);
            TextView title = (TextView) item.findViewById(R.id.coupon_item_title);
            title.setText(coupon.title);
            TextView range = (TextView) item.findViewById(R.id.coupon_item_title2);
            range.setText(coupon.usableRange);
            TextView value = (TextView) item.findViewById(R.id.coupon_item_value);
            // The value goes through the money_str format string, so the text around the amount
            // comes from resources.
            value.setText(getString(R.string.money_str, coupon.value));
            return item;
        }
    }
}
