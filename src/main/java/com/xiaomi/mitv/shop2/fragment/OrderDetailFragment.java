/*
 * Shows one order's detail screen: money totals, the first product, consignee, invoice, a
 * five-step status trace and a row of action buttons derived from the order's state. The host
 * calls setData before the view exists, and onCreateView then renders it, or calls update
 * afterwards to re-render at once; both paths end in refreshUI, which fills the views and rebuilds
 * the buttons. Buttons start payment, refund, shipment and product-list activities, or send one of
 * six cancel requests whose shared observer finishes the host on success. The host must be an
 * OrderDetailActivityV2, because the focus index and loading dialog are reached through casts to
 * it.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.AlipayFastPayActivity;
import com.xiaomi.mitv.shop2.AnonymousAlipayPayActivity;
import com.xiaomi.mitv.shop2.App;
import com.xiaomi.mitv.shop2.CFPayActivity;
import com.xiaomi.mitv.shop2.OrderDetailActivityV2;
import com.xiaomi.mitv.shop2.ProductListActivity;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.RefundActivity;
import com.xiaomi.mitv.shop2.ShipmentActivity;
import com.xiaomi.mitv.shop2.db.ShopDBManager;
import com.xiaomi.mitv.shop2.model.CancelOrderResponse;
import com.xiaomi.mitv.shop2.model.ProductManager;
import com.xiaomi.mitv.shop2.model.ViewOrderResponse;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.AnonymousOrderRequest;
import com.xiaomi.mitv.shop2.request.CancelOrderRequest;
import com.xiaomi.mitv.shop2.request.CrowdFundingAnonymousOrderCancelRequest;
import com.xiaomi.mitv.shop2.request.CrowdFundingOrderCancelRequest;
import com.xiaomi.mitv.shop2.request.JDOrderAnonymousCancelRequest;
import com.xiaomi.mitv.shop2.request.JDOrderCancelRequest;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.util.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no order until setData or update is called. Rendering needs a non-null response with at
 * least one product, a status with a latest entry, and a tel of at least four characters.
 */
public class OrderDetailFragment extends Fragment {
    public static final String TAG="OrderDetailFragment";
    private TextView mTitleTotalMoney;
    private TextView mSubTitleTotalMoney;
    private TextView mSubTitleDiscountMoney;
    private TextView mSubTitleFreightMoney;
    private TextView mSubOrderId;

    private TextView mHeaderOrderId;
    private TextView mHeaderGoodCount;

    private ImageView mBodyImageView;
    private TextView mBodyGoodName;
    private TextView mBodyGoodMoney;
    private TextView mBodyGoodCount;
    private TextView mBodyGoodStatus;
    private TextView mBodyGoodDate;
    private TextView mBodyGoodTime;

    private TextView mFootLogisticsId;
    /**
     * Holds the status trace rows; child i is filled from trace entry i, for i from 0 to 4.
     */
    private LinearLayout mFootLogisticsInfo;
    private TextView mSecondFootLogisticstitle;

    private TextView mUserName;
    private TextView mUserAddress;
    private TextView mUserMobile;

    private TextView mInvoiceTitle;
    private TextView mInvoiceType;
    private TextView mInvoiceHeader;
    private TextView mInvoiceContent;
    private TextView mDeliverTimeTitle;
    private TextView mDeliverTime;

    /**
     * Bit flags, one per action button. mButtonFlag ORs them together and setupButtonGroup tests
     * each one with a bitwise AND.
     */
    private static final int FLAG_PAY_NOW = 1 << 0;
    private static final int FLAG_CANCEL_ORDER = 1 << 1;
    private static final int FLAG_CHECK_SHIPMENT = 1 << 2;
    private static final int FLAG_CHECK_ALL_GOODS = 1 << 3;
    private static final int FLAG_CAN_REFUND = 1 << 4;
    /**
     * Layout order of the buttons from left to right: pay, refund, cancel, shipment, all goods.
     * This order is independent of the bit values.
     */
    private static final int[] BUTTON_FLAGS = new int[]{FLAG_PAY_NOW, FLAG_CAN_REFUND, FLAG_CANCEL_ORDER, FLAG_CHECK_SHIPMENT, FLAG_CHECK_ALL_GOODS};

    private ViewGroup mButtonGroup;//need to hide or show and add button when update data

    /**
     * Reset to zero on each upDateOrderButtonGroup call, so buttons from an earlier response never
     * carry over.
     */
    private int mButtonFlag;

    /**
     * Latest response. Button listeners read it when clicked rather than when built, so after
     * update they send the new values.
     */
    private ViewOrderResponse mOrderResponse;
    /**
     * Null when the shipment data looks complete. Otherwise it holds an error text that the
     * shipment button forwards as SHIPMENT_ERROR.
     */
    private String mCheckShipmentString = null;
    /**
     * Passed with mOrderId to both JD cancel requests. It is also the key deleted from
     * ShopDBManager after an anonymous JD cancel, while the other paths delete by mOrderId.
     */
    private String mSecondId;
    private String mUid;
    /**
     * Copied from the response in refreshUI and used by the refund button and every cancel
     * request. The pay and shipment buttons read orderId from mOrderResponse directly.
     */
    private String mOrderId;

    /**
     * Statistics string forwarded as STATICS to started activities and passed to the cancel log
     * event.
     */
    private String mStaticString;

    /**
     * Together with mIsCF and mIsJD, selects the payment activity and which of the six cancel
     * requests is sent.
     */
    private boolean mAnonymousBuy;

    private boolean mIsCF;
    private boolean mIsJD;

    /**
     * Full, unmasked phone number kept for the refund screen; the view shows only a masked form.
     */
    private String mTel;

    /**
     * Looks up every view once per inflate. If setData already ran, it renders at once, because
     * the data arrived before any view existed.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_detail_order, container, false);
        mTitleTotalMoney = (TextView)view.findViewById(R.id.order_total_money);
        mSubTitleTotalMoney = (TextView)view.findViewById(R.id.sub_order_total_money);
        mSubTitleDiscountMoney = (TextView)view.findViewById(R.id.sub_order_discount_money);
        mSubTitleFreightMoney = (TextView)view.findViewById(R.id.sub_order_freight_money);

        mSubOrderId = (TextView)view.findViewById(R.id.sub_order_id);
        mHeaderOrderId = (TextView)view.findViewById(R.id.body_header_order_id);
        mHeaderGoodCount = (TextView)view.findViewById(R.id.body_header_good_count);
        mBodyImageView = (ImageView)view.findViewById(R.id.order_body_image_view);
        mBodyGoodName = (TextView)view.findViewById(R.id.order_body_good_name);
        mBodyGoodMoney = (TextView)view.findViewById(R.id.order_body_good_money);
        mBodyGoodCount = (TextView)view.findViewById(R.id.order_body_good_count);
        mBodyGoodStatus = (TextView)view.findViewById(R.id.order_body_good_status);
        mBodyGoodDate = (TextView)view.findViewById(R.id.order_body_good_date);
        mBodyGoodTime = (TextView)view.findViewById(R.id.order_body_good_time);
        mFootLogisticsId = (TextView)view.findViewById(R.id.logistics_id);
        mFootLogisticsInfo = (LinearLayout) view.findViewById(R.id.order_body_foot_logistics_info);
        mSecondFootLogisticstitle = (TextView)view.findViewById(R.id.second_foot_logistics_info_title);
        mUserName = (TextView)view.findViewById(R.id.user_name);
        mUserAddress = (TextView)view.findViewById(R.id.user_address);
        mUserMobile = (TextView)view.findViewById(R.id.user_mobile);
        mInvoiceTitle = (TextView)view.findViewById(R.id.invoice_info_title);
        mInvoiceType = (TextView)view.findViewById(R.id.invoice_type);
        mInvoiceHeader = (TextView)view.findViewById(R.id.invoice_header);
        mInvoiceContent =  (TextView)view.findViewById(R.id.invoice_content);
        mDeliverTimeTitle = (TextView)view.findViewById(R.id.deliver_time_title);
        mDeliverTime = (TextView)view.findViewById(R.id.deliver_time);
        mButtonGroup = (ViewGroup)view.findViewById(R.id.ord_button_group);

        if(null != mOrderResponse) {
            refreshUI(mOrderResponse);
        }

        return view;
    }

    /**
     * Only stores values and touches no view, so it can run before onCreateView, which does the
     * rendering. update, by contrast, renders immediately and needs the views to be inflated.
     */
    public void setData(ViewOrderResponse orderResponse, String secordId, String uid, boolean anonymousBuy,
                        boolean isCF, boolean isJD, String staticString) {
        mOrderResponse = orderResponse;
        mSecondId = secordId;
        mUid = uid;
        mAnonymousBuy = anonymousBuy;
        mIsCF = isCF;
        mIsJD = isJD;
        mStaticString = staticString;
    }

    /**
     * Replaces the response, uid and statistics string but keeps the anonymous, mIsCF, mIsJD and
     * second-id values from setData, then re-renders immediately.
     */
    public void update(ViewOrderResponse orderResponse, String uid, String staticString) {
        mOrderResponse = orderResponse;
        mUid = uid;
        mStaticString = staticString;
        refreshUI(mOrderResponse);
    }

    /**
     * Fills every view from the response, then rebuilds the status trace and the button row. The
     * header order id and count are set only when deliver_id is present, and the logistics line
     * only when express_name is present; otherwise those views keep their layout or previous text.
     */
    private void refreshUI(ViewOrderResponse res) {
        String tmp = null;
        // Money values are inserted into format string resources exactly as given; no arithmetic
        // is done here.
        tmp = String.format(getString(R.string.order_total_money_str), res.goods_amount);
        mTitleTotalMoney.setText(tmp);
        tmp = String.format(getString(R.string.sub_order_total_money_str), res.original_price);
        mSubTitleTotalMoney.setText(tmp);
        tmp = String.format(getString(R.string.sub_order_discount_money_str), res.reduce_price);
        mSubTitleDiscountMoney.setText(tmp);
        tmp = String.format(getString(R.string.sub_order_freight_money_str), res.shipment_expense);
        mSubTitleFreightMoney.setText(tmp);
        tmp = String.format(getString(R.string.sub_order_id_str), res.orderId);
        mSubOrderId.setText(tmp);

        // Cached for the refund button and the cancel listener.
        mOrderId = res.orderId;

        if(null != res.deliver_id) {
            tmp = String.format(getString(R.string.header_order_id_str), res.deliver_id);
            mHeaderOrderId.setText(tmp);
            tmp = String.format(getString(R.string.header_order_count_str), res.products.size());
            mHeaderGoodCount.setText(tmp);
        }

        // Only the first product is shown in the body; the header count reports how many products
        // the order has.
        ViewOrderResponse.Product product = res.products.get(0);

        Util.loadImageUseGlide(product.image_url, mBodyImageView);


        mBodyGoodName.setText(product.product_name);
        tmp = String.format(getString(R.string.money_str), product.subtotal);
        mBodyGoodMoney.setText(tmp);
        tmp = String.format(getString(R.string.count_str), product.product_count);
        mBodyGoodCount.setText(tmp);
        ViewOrderResponse.OrderStatusInfo statusInfo = res.info;
        mBodyGoodStatus.setText(statusInfo.info);
        // The latest status time is a string of seconds since the epoch. getDateStr and getTimeStr
        // multiply it by 1000 for Date, so "1500000000" becomes 1500000000000 milliseconds.
        mBodyGoodDate.setText(getDateStr(Long.parseLong(res.info.getLatestStatus().second)));
        mBodyGoodTime.setText(getTimeStr(Long.parseLong(res.info.getLatestStatus().second)));

        if(null != res.express_name) {
            tmp = String.format(getString(R.string.logistics_id_str), res.express_name, res.city, res.express_sn);
            mFootLogisticsId.setText(tmp);
        }
        tmp = getResources().getString(R.string.second_logistics_info_title_str);
        mSecondFootLogisticstitle.setText(tmp);

        tmp = String.format(getString(R.string.user_name_str), res.consignee);
        mUserName.setText(tmp);
        tmp = String.format(getString(R.string.user_address_str), res.province, res.city, res.district, res.address);
        mUserAddress.setText(tmp);
        // Masks the phone number, keeping the first three and last four characters: "12345678901"
        // shows as "123****8901".
        tmp = res.tel.substring(0, 3) + "****" + res.tel.substring(res.tel.length() - 4, res.tel.length());
        mTel = res.tel;
        mUserMobile.setText(String.format(getString(R.string.user_mobile_str), tmp));
        tmp = getResources().getString(R.string.invoice_info_title_str);
        mInvoiceTitle.setText(tmp);
        tmp = String.format(getString(R.string.invoice_type_str), res.invoice_type_name);
        mInvoiceType.setText(tmp);
        tmp = String.format(getString(R.string.invoice_header_str), res.invoice_title);
        mInvoiceHeader.setText(tmp);
        tmp = getResources().getString(R.string.invoice_content_str);
        mInvoiceContent.setText(tmp);
        tmp = getResources().getString(R.string.deliver_time_title);
        mDeliverTimeTitle.setText(tmp);
        mDeliverTime.setText(res.best_time);

        // Must come after the basic fields are set, since the trace and button rebuild read the
        // same response.
        upDateOrderStatusInfo(statusInfo.traces);

        upDateOrderButtonGroup(res);
    }

    /**
     * Fills the first five trace rows from the first five trace entries; with fewer than five
     * entries the rows are left untouched, and entries past five are ignored. A step is marked
     * isRed when the next step's time is zero or less, and the fifth step is always marked.
     * Example: times 10, 20, 0, 0, 0 give isRed false, true, true, true, true, but steps three to
     * five are then styled by their own zero time, so only step two shows the red style.
     */
    private void upDateOrderStatusInfo(List<Pair> statusTrace) {
        if(statusTrace.size() < 5) {
            Log.d(TAG, "error!!! status trace size < 5");
            return;
        }
        for(int i=0; i<5; ++i) {
            if(i+1 < 5) {
                // The trace pair holds its time as a String in second; Long.parseLong throws
                // NumberFormatException for non-numeric text.
                long nextItemTime = Long.parseLong((String)statusTrace.get(i+1).second);
                upDateOrderStatusInfoItem(statusTrace.get(i), nextItemTime <= 0, i);
            } else {
                upDateOrderStatusInfoItem(statusTrace.get(i), true, i);
            }
        }
    }

    /**
     * index selects both the child row and the drawable shape: 0 uses the first-piece drawables, 4
     * the end-piece ones, and any other index the middle ones. With a positive time the suffix is
     * 2 when isRed and 1 otherwise; with a zero or negative time it is always 3, and isRed is
     * ignored.
     */
    private void upDateOrderStatusInfoItem(Pair item, boolean isRed, int index) {
        View orderInfoStatus = mFootLogisticsInfo.getChildAt(index);
        TextView status = (TextView) orderInfoStatus.findViewById(R.id.order_status);
        long time = Long.parseLong((String) item.second);
        status.setText((String) item.first);
        if(time > 0) {
            TextView dateView = (TextView) orderInfoStatus.findViewById(R.id.order_date);
            dateView.setText(getStatusDateStr(time));
            TextView timeView = (TextView) orderInfoStatus.findViewById(R.id.order_time);
            timeView.setText(getStatusTimeStr(time));
        } else {
            orderInfoStatus.findViewById(R.id.order_date).setVisibility(View.INVISIBLE);
            orderInfoStatus.findViewById(R.id.order_time).setVisibility(View.INVISIBLE);
            orderInfoStatus.findViewById(R.id.order_line).setVisibility(View.VISIBLE);
        }

        if(time > 0) {
            if(0 == index) {
                if(isRed) {
                    status.setBackgroundResource(R.drawable.flex_first2);
                } else {
                    status.setBackgroundResource(R.drawable.flex_first1);
                }
            } else if(4 == index) {
                if(isRed) {
                    status.setBackgroundResource(R.drawable.flex_end2);
                } else {
                    status.setBackgroundResource(R.drawable.flex_end1);
                }
            } else {
                if (isRed) {
                    status.setBackgroundResource(R.drawable.flex_middle2);
                } else {
                    status.setBackgroundResource(R.drawable.flex_middle1);
                }
            }
        } else {
            if(0 == index) {
                status.setBackgroundResource(R.drawable.flex_first3);
            } else if(4 == index) {
                status.setBackgroundResource(R.drawable.flex_end3);
            } else {
                status.setBackgroundResource(R.drawable.flex_middle3);
            }
        }
    }

    /**
     * Derives button flags from mIsJD and the response, rebuilds the row, attaches focus tracking,
     * and then restores the saved focus after a delay.
     */
    private void upDateOrderButtonGroup(ViewOrderResponse res) {
        mCheckShipmentString = null;
        mButtonFlag = 0;
        // For non-JD orders each flag is added independently. For JD orders exactly one button
        // appears: cancel when order_status is "0", shipment otherwise.
        if(!mIsJD) {
            // Status "3" adds both the pay and cancel buttons.
            if (res.order_status.equalsIgnoreCase("3")) {
                mButtonFlag |= FLAG_PAY_NOW;
                mButtonFlag |= FLAG_CANCEL_ORDER;
            }
            Log.d(TAG, "upDateOrderButtonGroup res.delivers:　" + res.delivers);
            if (res.deliver_id != null) {
                mButtonFlag |= FLAG_CHECK_SHIPMENT;
                // A deliver id with empty delivers or express_sn still shows the shipment button,
                // but the button then passes an error string that the shipment screen receives as
                // SHIPMENT_ERROR.
                if (res.delivers == null || TextUtils.isEmpty(res.delivers) || res.express_sn == null || TextUtils.isEmpty(res.express_sn)) {
                    mCheckShipmentString = getResources().getString(R.string.check_shipment_error_str);
                } else {
                    mCheckShipmentString = null;
                }
            }
            // refreshUI already read products.get(0) before this call, so any order that reaches
            // here gets the all-goods button.
            if (res.products.size() >= 1) {
                mButtonFlag |= FLAG_CHECK_ALL_GOODS;
            }

            if(res.canRefund) {
                mButtonFlag |= FLAG_CAN_REFUND;
            }
        } else {
            if (res.order_status.equalsIgnoreCase("0")) {
                mButtonFlag |= FLAG_CANCEL_ORDER;
            } else {
                mButtonFlag |= FLAG_CHECK_SHIPMENT;
            }
        }
        setupButtonGroup(mButtonGroup, mButtonFlag);
        // Each listener captures its own index, so the host remembers which button had focus when
        // the row is rebuilt or the screen is revisited.
        for(int ri = 0; ri < mButtonGroup.getChildCount(); ++ ri) {
            final int focusIndex = ri;
            View button = mButtonGroup.getChildAt(ri);
            button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View arg0, boolean hasFocus) {
                    if (hasFocus){
                        setActivitySavedFocusIndex(focusIndex);
                    }
                }
            });
        }

        // Focus is requested 100 ms later rather than immediately. A saved index past the new row
        // size, for example 3 when only two buttons exist, falls back to the first button.
        mButtonGroup.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(mButtonGroup.getChildCount() > 0) {
                    int focusIndex = getActivitySavedFocusIndex();
                    if(focusIndex < mButtonGroup.getChildCount()) {
                        mButtonGroup.getChildAt(focusIndex).requestFocus();
                    } else {
                        mButtonGroup.getChildAt(0).requestFocus();
                    }
                }
            }
        }, 100);

    }

    /**
     * Clears the row and adds one button per set flag, in BUTTON_FLAGS order. Every button after
     * the first gets the shared params with a left margin, so the first one sits flush. Example:
     * pay, cancel and all-goods flags give pay, cancel, all goods, with margins on the last two.
     */
    private void setupButtonGroup(ViewGroup buttonGroup, int buttonFlag) {
        int left = getResources().getDimensionPixelSize(R.dimen.ord_button_margin_left);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = left;
        // Clears the field while adding to the parameter; the only caller passes mButtonGroup for
        // both, so they are the same group.
        mButtonGroup.removeAllViews();
        for(int flag : BUTTON_FLAGS) {
            if((flag & buttonFlag) > 0) {
                View button = getButton(flag);
                if(buttonGroup.getChildCount() >= 1) {
                    buttonGroup.addView(button, params);
                } else {
                    buttonGroup.addView(button);
                }
            }
        }
    }

    /**
     * Returns 0 when detached from an activity. Otherwise it reads the host's saved index, and the
     * cast throws unless the host is an OrderDetailActivityV2.
     */
    private int getActivitySavedFocusIndex() {
        int onFocusIndex = 0;
        if(null != getActivity()) {
            OrderDetailActivityV2 orderDetailActivity = (OrderDetailActivityV2)getActivity();
            onFocusIndex = orderDetailActivity.getOnFocusIndex();
        }
        return onFocusIndex;
    }

    /**
     * Does nothing while detached, so a focus change after detach is dropped.
     */
    private void setActivitySavedFocusIndex(int focusIndex) {
        if(null != getActivity()) {
            OrderDetailActivityV2 orderDetailActivity = (OrderDetailActivityV2)getActivity();
            orderDetailActivity.setOnFocusIndex(focusIndex);
        }
    }

    /**
     * Finishes the host only for an OK result whose intent carries IS_JD true. The pay button
     * starts its activity with request code 0, but the code is not checked here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == Activity.RESULT_OK) {
            if(null != data) {
                if(data.getBooleanExtra("IS_JD", false)) {
                    getActivity().finish();
                }
            }
        }
    }

    /**
     * Builds a new focusable, clickable TextView from the shared button layout and attaches the
     * click action for the flag; a value matching none of the five flags returns null. Listeners
     * read fields at click time, so they use whatever update last stored.
     */
    private View getButton(int buttonFlag) {
        TextView button = null;
        if(buttonFlag == FLAG_PAY_NOW) {
            button = (TextView)View.inflate(getActivity(), R.layout.order_detail_button, null);
            button.setText(R.string.pay_now_button_str);
            button.setFocusable(true);
            button.setClickable(true);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mIsCF is checked before anonymous mode: a CF order goes to CFPayActivity and
                    // carries ANONYMOUS_BUY, while an anonymous non-CF order records a stat event
                    // before its pay screen opens.
                    Intent in = new Intent();
                    if(mIsCF) {
                        in.setClass(getActivity(), CFPayActivity.class);
                        in.putExtra("ANONYMOUS_BUY", mAnonymousBuy);
                    } else if(mAnonymousBuy) {
                        MyMiStatInterface.recordCountEvent("BUY_WITHOUT_ACCOUNT_STAT",
                                "BUY_WITHOUT_ACCOUNT_ORDER_DETAIL_REPAY");
                        in.setClass(getActivity(), AnonymousAlipayPayActivity.class);
                    } else {
                        in.setClass(getActivity(), AlipayFastPayActivity.class);
                    }

                    // All payment values travel in one nested Bundle under PAY_PARAS_KEY; the pay
                    // screen gets the existing order id together with CREATE_ORDER_KEY false.
                    Bundle bundle = new Bundle();
                    bundle.putString("UID", mUid);
                    bundle.putString("ORDER_ID", mOrderResponse.orderId);
                    bundle.putString("AMOUNT_KEY", mOrderResponse.goods_amount);
                    bundle.putString("PRODUCT_MONEY_KEY", mOrderResponse.original_price);
                    bundle.putString("SHIPMENT_ID", mOrderResponse.shipment_expense);
                    bundle.putString("PAY_INFO_KEY", mOrderResponse.products.get(0).product_name);
                    bundle.putBoolean("IS_REAL", true);
                    bundle.putString("ADDRESS_INFO_KEY", getString(R.string.address_info, mOrderResponse.consignee,
                            mOrderResponse.tel, mOrderResponse.province, mOrderResponse.city, mOrderResponse.district, mOrderResponse.address));
                    bundle.putString("STATICS", mStaticString);
                    bundle.putBoolean("CREATE_ORDER_KEY", false);

                    in.putExtra("PAY_PARAS_KEY", bundle);
                    // Started for a result so that onActivityResult can finish this screen when
                    // the pay screen returns IS_JD.
                    startActivityForResult(in, 0);
                }
            });
        } else if(buttonFlag == FLAG_CANCEL_ORDER) {
            button = (TextView)View.inflate(getActivity(), R.layout.order_detail_button, null);
            button.setText(R.string.cancel_order_str);
            button.setFocusable(true);
            button.setClickable(true);
            button.setOnClickListener(mOnCancelClickListener);
        } else if(buttonFlag == FLAG_CHECK_ALL_GOODS) {
            button = (TextView)View.inflate(getActivity(), R.layout.order_detail_button, null);
            button.setText(R.string.open_all_good_button_str);
            button.setFocusable(true);
            button.setClickable(true);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The full response is handed over through the ProductManager singleton rather
                    // than the intent; only the statistics string goes as an extra.
                    ProductManager.INSTANCE.setCurrentOrder(mOrderResponse);
                    Intent in = new Intent();
                    in.setClass(getActivity(), ProductListActivity.class);
                    in.putExtra("STATICS", mStaticString);
                    startActivity(in);
                }
            });
        } else if(buttonFlag == FLAG_CHECK_SHIPMENT) {
            button = (TextView) View.inflate(getActivity(), R.layout.order_detail_button, null);
            button.setText(R.string.open_shipment_button_str);
            button.setFocusable(true);
            button.setClickable(true);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent in = new Intent();
                    in.setClass(getActivity(), ShipmentActivity.class);
                    in.putExtra("UID", mUid);
                    in.putExtra("ORDER_ID", mOrderResponse.orderId);
                    in.putExtra("SHIPMENT_ID", mOrderResponse.deliver_id);
                    in.putExtra("EXPRESS_SN", mOrderResponse.express_sn);
                    in.putExtra("SHIPMENT_INFO", mOrderResponse.express_name);
                    // The error extra is added only when upDateOrderButtonGroup found the shipment
                    // data incomplete.
                    if(null != mCheckShipmentString) {
                        in.putExtra("SHIPMENT_ERROR", mCheckShipmentString);
                    }
                    in.putExtra("ANONYMOUS_BUY", mAnonymousBuy);
                    in.putExtra("CROWD_FUNDING", mIsCF);
                    in.putExtra("IS_JD", mIsJD);
                    in.putExtra("STATICS", mStaticString);
                    startActivity(in);
                }
            });

        } else if(buttonFlag == FLAG_CAN_REFUND) {
            button = (TextView)View.inflate(getActivity(), R.layout.order_detail_button, null);
            button.setText(R.string.refund_apply);
            button.setFocusable(true);
            button.setClickable(true);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses the cached mOrderId and unmasked mTel rather than reading
                    // mOrderResponse.
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), RefundActivity.class);
                    intent.putExtra("ORDER_ID", mOrderId);
                    intent.putExtra("UID", mUid);
                    intent.putExtra("TEL_KEY", mTel);
                    intent.putExtra("ANONYMOUS_BUY", mAnonymousBuy);
                    intent.putExtra("CROWD_FUNDING", mIsCF);

                    MyMiStatInterface.recordCountEvent("REFUND_STAT", "REFUND_STAT_START");
                    startActivity(intent);
                }
            });
        }
        return button;
    }

    /**
     * Shows the host's loading dialog and then picks one of six cancel requests. Anonymous orders
     * branch on mIsCF, then mIsJD, then the plain request; logged-in orders branch the same way,
     * but only when mUid is non-null. JD requests also carry mSecondId, and all six report to
     * myCancelRequestObserver.
     */
    private View.OnClickListener mOnCancelClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Logs a statistics event with the forwarded string before any request is built.
            App.getInstance().STATISTIC.logEvent(1614, 13, 0, mStaticString);
            ((OrderDetailActivityV2)getActivity()).showLoadingDialog();
            if(mAnonymousBuy) {
                if(mIsCF) {
                    CrowdFundingAnonymousOrderCancelRequest request = new CrowdFundingAnonymousOrderCancelRequest(mOrderId);
                    request.setObserver(myCancelRequestObserver);
                    request.send();
                } else if(mIsJD) {
                    JDOrderAnonymousCancelRequest request = new JDOrderAnonymousCancelRequest(mSecondId, mOrderId);
                    request.setObserver(myCancelRequestObserver);
                    request.send();
                } else {
                    MyMiStatInterface.recordCountEvent("BUY_WITHOUT_ACCOUNT_STAT",
                            "BUY_WITHOUT_ACCOUNT_ORDER_DETAIL_CANCEL");
                    AnonymousOrderRequest request = new AnonymousOrderRequest(mOrderId, "cancel");
                    request.setObserver(myCancelRequestObserver);
                    request.send();
                }
            } else if (mUid != null){
                if(mIsCF) {
                    CrowdFundingOrderCancelRequest request = new CrowdFundingOrderCancelRequest(mUid, mOrderId, getActivity());
                    request.setObserver(myCancelRequestObserver);
                    request.send();
                } else if(mIsJD) {
                    JDOrderCancelRequest request = new JDOrderCancelRequest(mUid, mSecondId, mOrderId, getActivity());
                    request.setObserver(myCancelRequestObserver);
                    request.send();
                } else {
                    CancelOrderRequest request = new CancelOrderRequest(mUid, mOrderId, getActivity());
                    request.setObserver(myCancelRequestObserver);
                    request.send();
                }
            }
        }
    };

    /**
     * Dismisses the host's loading dialog through runOnUiThread, then judges success in one of two
     * formats. JD replies are raw JSON checked by resultCode; other replies go through
     * CancelOrderResponse and need header code 0. On success the host finishes, and anonymous
     * orders are also removed from ShopDBManager; any other outcome shows a cancel error toast.
     */
    private MyBaseRequest.MyObserver myCancelRequestObserver = new MyBaseRequest.MyObserver() {
        @Override
        public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
            // Skips all handling when the host is no longer valid, so a late reply neither
            // finishes nor toasts.
            if (Util.isActivityValid(getActivity())) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((OrderDetailActivityV2) getActivity()).dismissLoadingDialog();
                    }
                });
                Log.d(TAG, "res: " + response.getResponse());
                if(mIsJD) {
                    try {
                        // Only this exact resultCode string counts as success. A missing key makes
                        // optString return an empty string, which fails the check.
                        if ("0002".equalsIgnoreCase(new JSONObject(response.getResponse()).optString("resultCode"))) {
                            getActivity().finish();
                            // Anonymous JD orders are deleted by mSecondId, while the non-JD
                            // branch deletes by mOrderId.
                            if(mAnonymousBuy) {
                                ShopDBManager.INSTANCE.deleteOrder(mSecondId);
                            }
                        } else {
                            Util.showToastError(getActivity(), getString(R.string.cannel_order_error));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Util.showToastError(getActivity(), getString(R.string.cannel_order_error));
                    }
                } else {
                    CancelOrderResponse res = CancelOrderResponse.parse(response.getResponse());
                    // A null parse result or a missing header is treated as failure, the same as a
                    // non-zero code.
                    if (null != res && null != res.header && res.header.code == 0) {
                        if (mAnonymousBuy) {
                            ShopDBManager.INSTANCE.deleteOrder(mOrderId);
                        }
                        getActivity().finish();
                    } else {
                        Util.showToastError(getActivity(), getString(R.string.cannel_order_error));
                    }
                }
            }
        }

        // Nothing needs to happen before the send completes.
        @Override
        public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {

        }

        // Dismisses the dialog only when the host is valid, but shows the cancel error toast in
        // every case.
        @Override
        public void onAbort() {
            if (Util.isActivityValid(getActivity())) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((OrderDetailActivityV2) getActivity()).dismissLoadingDialog();
                    }
                });
            }
            Util.showToastError(getActivity(), getString(R.string.cannel_order_error));
        }
    };

    /**
     * Converts seconds to milliseconds for Date and formats year-month-day in the default time
     * zone. A new SimpleDateFormat is made per call, so no formatter instance is shared.
     */
    public static String getDateStr(long timelong)
    {
        Date date = new Date();  //初始化时间
        date.setTime(1000 * timelong);
        SimpleDateFormat myFmt=new SimpleDateFormat("yyyy-MM-dd");
        String dateString = myFmt.format(date);
        return dateString;
    }

    /**
     * Uses the same conversion as getDateStr but prints hours on a 24-hour clock, minutes and
     * seconds.
     */
    public static String getTimeStr(long timelong)
    {
        Date date = new Date();  //初始化时间
        date.setTime(1000 * timelong);
        SimpleDateFormat myFmt=new SimpleDateFormat("HH:mm:ss");
        String timeString = myFmt.format(date);
        return timeString;
    }

    /**
     * Month and day with unit characters between the fields, used by the status trace rows.
     */
    public static String getStatusDateStr(long timelong)
    {
        Date date = new Date();  //初始化时间
        date.setTime(1000 * timelong);
        SimpleDateFormat myFmt=new SimpleDateFormat("MM月dd日");
        String dateString = myFmt.format(date);
        return dateString;
    }

    /**
     * Hours and minutes on a 24-hour clock with unit characters, used by the status trace rows;
     * seconds are left out.
     */
    public static String getStatusTimeStr(long timelong)
    {
        Date date = new Date();  //初始化时间
        date.setTime(1000 * timelong);
        SimpleDateFormat myFmt=new SimpleDateFormat("HH时mm分");
        String timeString = myFmt.format(date);
        return timeString;
    }
}
