/*
 * Shows one shop order as a single scrolling list. Row 0 is a header with state, totals, shipping
 * and action buttons, row 1 is a sub-header with date, order number, address and invoice, and each
 * later row is one product. The host passes the order in through setData or update, which store it
 * in fields that the adapter's bind calls read; for JD orders they also start a chain of
 * refund-check requests for each product that can mark it returnable. Action buttons come from a
 * bit mask built from order status, and they open payment, refund or shipment screens or send a
 * cancel request. On success, that request's observer closes the host, which must be
 * OrderDetailActivityV3 because the code casts to it for focus memory and the loading dialog.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.AlipayFastPayActivity;
import com.xiaomi.mitv.shop2.AnonymousAlipayPayActivity;
import com.xiaomi.mitv.shop2.App;
import com.xiaomi.mitv.shop2.CFPayActivity;
import com.xiaomi.mitv.shop2.OrderDetailActivityV3;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.RefundActivity;
import com.xiaomi.mitv.shop2.ShipmentActivity;
import com.xiaomi.mitv.shop2.account.MiTVAccount;
import com.xiaomi.mitv.shop2.db.ShopDBManager;
import com.xiaomi.mitv.shop2.model.CancelOrderResponse;
import com.xiaomi.mitv.shop2.model.JDRefundAvailableResponse;
import com.xiaomi.mitv.shop2.model.JDRefundCustomerExpectResponse;
import com.xiaomi.mitv.shop2.model.JDRefundWareReturnResponse;
import com.xiaomi.mitv.shop2.model.ViewOrderResponse;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.AnonymousOrderRequest;
import com.xiaomi.mitv.shop2.request.CancelOrderRequest;
import com.xiaomi.mitv.shop2.request.CrowdFundingAnonymousOrderCancelRequest;
import com.xiaomi.mitv.shop2.request.CrowdFundingOrderCancelRequest;
import com.xiaomi.mitv.shop2.request.JDOrderAnonymousCancelRequest;
import com.xiaomi.mitv.shop2.request.JDOrderCancelRequest;
import com.xiaomi.mitv.shop2.request.JDRefundAvailable;
import com.xiaomi.mitv.shop2.request.JDRefundCustomerExpect;
import com.xiaomi.mitv.shop2.request.JDRefundWareReturn;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.mitv.shop2.widget.OrderDetailProductItem;
import com.xiaomi.mitv.shop2.widget.VerticalGridView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailFragmentV3 extends Fragment {
    private static final String TAG = OrderDetailFragmentV3.class.getCanonicalName();
    /**
     * Created with the fragment, so it exists before onCreateView attaches it to the list; it
     * reads the order fields below at bind time.
     */
    private OrderItemAdapter mAdapter = new OrderItemAdapter();
    /**
     * Order currently shown; while null the adapter reports zero rows and every refresh method
     * returns early.
     */
    private ViewOrderResponse mOrderResponse;
    private String mUid;
    /**
     * Secondary order id used only on JD paths: it is sent with JD cancel requests and is the
     * local database key deleted after an anonymous JD cancel succeeds.
     */
    private String mSecondId;
    /**
     * Error text handed to ShipmentActivity when the order has a deliver id but lacks a carrier or
     * express number; null means no error. It is recomputed on every header refresh.
     */
    private String mCheckShipmentString = null;
    /**
     * Selects the anonymous (no-account) variants of payment and cancel requests and whether a
     * cancelled order is removed from the local database.
     */
    private boolean mAnonymousBuy;
    private boolean mIsCF;
    private boolean mIsJD;
    /**
     * Opaque statistics string forwarded unchanged to the payment and shipment screens and to the
     * cancel event log.
     */
    private String mStaticString;
    private VerticalGridView mListView;

    /**
     * Maps a JD SKU to its product so the last request in the refund-check chain can find which
     * product to mark; with duplicate SKUs only the last product put for that SKU is kept. It is
     * cleared at the start of each requestReturnState pass.
     */
    private ConcurrentHashMap<String, ViewOrderResponse.Product> mSku2ProductMap = new ConcurrentHashMap<String, ViewOrderResponse.Product>();


    /**
     * Holds the header row views; fields are read directly by refreshHeader, and mButtonGroup is
     * rebuilt on every bind.
     */
    public static class OrderHeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView mOrderState;
        private TextView mTotalMoney;
        private TextView mShipping;

        private ViewGroup mButtonGroup;

        public OrderHeaderViewHolder(View view) {
            super(view);

            mOrderState = (TextView) view.findViewById(R.id.order_state);
            mTotalMoney = (TextView) view.findViewById(R.id.total_money);
            mShipping = (TextView) view.findViewById(R.id.shipping);
            mButtonGroup = (ViewGroup) view.findViewById(R.id.button_group);
        }
    }

    /**
     * Product rows carry no cached views because the row view itself is an OrderDetailProductItem
     * that binds its own content.
     */
    public static class OrderItemViewHolder extends RecyclerView.ViewHolder {
        public OrderItemViewHolder(View itemView) {
            super(itemView);
        }
    }


    /**
     * Holds the sub-header row's six text views, all filled by refreshSubHeader.
     */
    public static class OrderSubHeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView mOrderDate;
        private TextView mOrderNumber;
        private TextView mDeliveryAddress;
        private TextView mDeliverDate;
        private TextView mInvoiceType;
        private TextView mInvoiceHeader;

        public OrderSubHeaderViewHolder(View view) {
            super(view);

            mOrderDate = (TextView) view.findViewById(R.id.order_date);
            mOrderNumber = (TextView) view.findViewById(R.id.order_number);
            mDeliveryAddress = (TextView) view.findViewById(R.id.delivery_address);
            mDeliverDate = (TextView) view.findViewById(R.id.delivery_date);
            mInvoiceType = (TextView) view.findViewById(R.id.invoice_type);
            mInvoiceHeader = (TextView) view.findViewById(R.id.invoice_header);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_detail_v3, container, false);
        // The list is a VerticalGridView; its adapter decides row types by position, so no
        // layout-manager setup is done here.
        mListView = (VerticalGridView) view.findViewById(R.id.order_detail_list_view);

        mListView.setAdapter(mAdapter);
        mListView.setScrollEnabled(true);
        mListView.setHasFixedSize(true);

        // Focus goes to the list at creation so remote-control navigation starts inside it.
        mListView.requestFocus();

        return view;
    }

    /**
     * Stores every order field and, for JD orders, starts the refund-check requests. Unlike update
     * it does not notify the adapter, so the rows show this data when the list binds them.
     */
    public void setData(ViewOrderResponse orderResponse, String secondId, String uid,
            boolean anonymousBuy, boolean isCF, boolean isJD, String staticString) {
        mOrderResponse = orderResponse;
        mSecondId = secondId;
        mUid = uid;
        mAnonymousBuy = anonymousBuy;
        mIsCF = isCF;
        mIsJD = isJD;
        mStaticString = staticString;

        requestReturnState();
    }

    /**
     * Replaces the order, uid and statistics string while keeping the anonymous, crowd-funding, JD
     * and second-id values from setData. It then rebinds all rows and restarts the JD refund
     * checks.
     */
    public void update(ViewOrderResponse orderResponse, String uid, String staticString) {
        mOrderResponse = orderResponse;

        mUid = uid;
        mStaticString = staticString;

        mAdapter.notifyDataSetChanged();

        requestReturnState();
    }

    /**
     * Fills the header row: order state, total with reduction, shipping line and button group. For
     * JD orders the state comes from jd_order_info when present; otherwise info.info is used, and
     * if that is also null the state text stays empty.
     */
    private void refreshHeader(OrderHeaderViewHolder headerHolder) {
        if (mOrderResponse == null || headerHolder == null) {
            return;
        }

        String tmp = "";
        Log.d(TAG, "refreshUI mIsJD: " + mIsJD + " refreshUI res.jd_order_info: " + mOrderResponse.jd_order_info);
        if (mIsJD && mOrderResponse.jd_order_info != null) {
            tmp = String.format(getString(R.string.order_detail_order_state),
                    mOrderResponse.jd_order_info.status_info);
        } else {
            if (mOrderResponse.info != null) {
                tmp = String.format(getString(R.string.order_detail_order_state), mOrderResponse.info.info);
            }
        }
        headerHolder.mOrderState.setText(tmp);
        // The total format receives two values, goods_amount then reduce_price, in that order.
        tmp = String.format(getString(R.string.order_detail_total_money),
                mOrderResponse.goods_amount, mOrderResponse.reduce_price);
        headerHolder.mTotalMoney.setText(tmp);

        // A non-null cfinfo switches to the extended shipping format, which appends that info
        // after the shipping expense.
        if (mOrderResponse.cfinfo != null) {
            tmp = String.format(getString(R.string.order_detail_shipping_ext),
                    mOrderResponse.shipment_expense, mOrderResponse.cfinfo);
        } else {
            tmp = String.format(getString(R.string.order_detail_shipping),
                    mOrderResponse.shipment_expense);
        }
        headerHolder.mShipping.setText(tmp);

        // Buttons are rebuilt on every header bind, so they always follow the current order
        // status.
        upDateOrderButtonGroup(headerHolder);
    }

    /**
     * Fills the sub-header. Order date and time are both derived from add_time, which is in
     * seconds; if it does not parse, the formatters receive null.
     */
    private void refreshSubHeader(OrderSubHeaderViewHolder subHeaderHolder) {
        if (mOrderResponse == null || subHeaderHolder == null) {
            return;
        }

        String tmp = "";

        tmp = String.format(getString(R.string.order_detail_order_date),
                getDateStr(mOrderResponse.add_time), getTimeStr(mOrderResponse.add_time));
        subHeaderHolder.mOrderDate.setText(tmp);

        boolean separate = false;
        // Any product with a non-empty JD child order id marks the order as split, and the loop
        // stops at the first one found. This requires products to be non-null.
        for (int i = 0; i < mOrderResponse.products.size(); i++) {
            if (mOrderResponse.products.get(i).jdChildOrderId != null && !TextUtils.isEmpty(mOrderResponse.products.get(i).jdChildOrderId)) {
                separate = true;
                break;
            }
        }
        if (separate) {
            // The split variant is an HTML string resource, so it goes through Html.fromHtml
            // instead of plain String.format.
            subHeaderHolder.mOrderNumber.setText(Html.fromHtml(getString(R.string.order_detail_order_number_separate, mOrderResponse.orderId)));
        } else {
            subHeaderHolder.mOrderNumber.setText(String.format(getString(R.string.order_detail_order_number), mOrderResponse.orderId));
        }



        // The phone number is masked by getTelStr, so tel must have at least four characters or
        // this bind throws.
        tmp = String.format(getString(R.string.order_detail_delivery_address),
                mOrderResponse.province, mOrderResponse.city, mOrderResponse.district,
                mOrderResponse.address, mOrderResponse.consignee, getTelStr(mOrderResponse.tel));
        subHeaderHolder.mDeliveryAddress.setText(tmp);

        tmp = String.format(getString(R.string.order_detail_delivery_date),
                mOrderResponse.best_time);
        subHeaderHolder.mDeliverDate.setText(tmp);

        tmp = String.format(getString(R.string.order_detail_invoice_type),
                mOrderResponse.invoice_type_name);
        subHeaderHolder.mInvoiceType.setText(tmp);

        tmp = String.format(getString(R.string.order_detail_invoice_header),
                mOrderResponse.invoice_title);
        subHeaderHolder.mInvoiceHeader.setText(tmp);

    }

    /**
     * Binds product index position, which the adapter computes as row position minus 2.
     * Out-of-range indexes and null products are ignored rather than thrown.
     */
    private void refreshItem(OrderItemViewHolder itemHolder, int position) {
        if (mOrderResponse == null || mOrderResponse.products == null || itemHolder == null || position < 0 || position >= mOrderResponse.products.size()) {
            return;
        }

        final ViewOrderResponse.Product product = mOrderResponse.products.get(position);
        if (product != null) {
            OrderDetailProductItem itemView = (OrderDetailProductItem) itemHolder.itemView;
            // The row view's layout must inflate an OrderDetailProductItem, which renders the
            // product itself.
            itemView.setup(product, position);
        }
    }

    /**
     * Turns a decimal string of epoch seconds into yyyy/MM/dd in the device's default time zone.
     * Any parse failure, including null input, returns null. For example, "86400" gives 1970/01/02
     * in UTC.
     */
    public static String getDateStr(String timestr) {
        String s = null;
        try {
            long timelong = Long.parseLong(timestr);
            Date date = new Date();
            // Multiplying by 1000 converts seconds to the milliseconds Date expects.
            date.setTime(timelong * 1000);
            SimpleDateFormat myFmt = new SimpleDateFormat("yyyy/MM/dd");
            s = myFmt.format(date);
        } catch (Exception e) {
            e.printStackTrace();
            return s;
        }

        return s;
    }


    /**
     * Same conversion as getDateStr but formats only hours and minutes on a 24-hour clock, for
     * example "3600" gives 01:00 in UTC, and returns null when parsing fails.
     */
    public static String getTimeStr(String timestr) {
        String s = null;
        try {
            long timelong = Long.parseLong(timestr);
            Date date = new Date();
            date.setTime(timelong * 1000);
            SimpleDateFormat myFmt = new SimpleDateFormat("HH:mm");
            s = myFmt.format(date);
        } catch (Exception e) {
            e.printStackTrace();
            return s;
        }

        return s;
    }

    /**
     * Keeps the first three and last four characters and puts four asterisks between them, for
     * example "12345678901" becomes "123****8901". Input shorter than four characters throws, and
     * null throws as well.
     */
    public static String getTelStr(String telStr) {
        return telStr.substring(0, 3) + "****" + telStr.substring(telStr.length()-4, telStr.length());
    }

    /**
     * Bit flags combined into mButtonFlag; each bit stands for one header button.
     */
    private static final int FLAG_PAY_NOW = 0x01;
    private static final int FLAG_CANCEL_ORDER = 0x02;
    private static final int FLAG_CHECK_SHIPMENT = 0x04;
    private static final int FLAG_CAN_REFUND = 0x08;
    /**
     * Order of this array is the on-screen left-to-right order of the buttons: pay, refund,
     * cancel, shipment.
     */
    private static final int[] BUTTON_FLAGS = {
            FLAG_PAY_NOW, FLAG_CAN_REFUND, FLAG_CANCEL_ORDER, FLAG_CHECK_SHIPMENT
    };

    /**
     * Latest button mask computed by upDateOrderButtonGroup; it is rewritten from zero on each
     * header bind.
     */
    private int mButtonFlag;
    /**
     * Computes the button mask from order status, rebuilds the buttons and wires focus memory.
     * Non-JD status "3" adds pay and cancel, a non-null deliver_id adds shipment, and canRefund
     * adds refund. For example, status "3" with canRefund and no deliver_id gives 0x01|0x02|0x08 =
     * 0x0B, showing Pay, Refund and Cancel. For JD orders, status "0" shows only cancel and any
     * other status shows only shipment.
     */
    private void upDateOrderButtonGroup(final OrderHeaderViewHolder headerHolder) {
        // Reset first so an error from a previous bind does not carry over to an order that now
        // has full shipment data.
        mCheckShipmentString = null;

        mButtonFlag = 0;

        if (!mIsJD) {
            // order_status must be non-null here and in the JD branch below, since it is
            // dereferenced directly.
            if (mOrderResponse.order_status.equalsIgnoreCase("3")) {
                mButtonFlag |= (FLAG_PAY_NOW | FLAG_CANCEL_ORDER);
            }

            Log.d(TAG, "upDateOrderButtonGroup res.delivers:\u3000" + mOrderResponse.delivers);

            if (mOrderResponse.deliver_id != null) {
                // 已发货时，支持查看物流
                mButtonFlag |= FLAG_CHECK_SHIPMENT;

                // Both delivers and express_sn must be non-empty for the shipment screen to open
                // without an error message.
                if (mOrderResponse.delivers != null && !TextUtils.isEmpty(mOrderResponse.delivers)
                        && mOrderResponse.express_sn != null && !TextUtils.isEmpty(mOrderResponse.express_sn)) {
                    mCheckShipmentString = null;
                } else {
                    mCheckShipmentString = getResources().getString(R.string.check_shipment_error_str);
                }
            }

            if (mOrderResponse.canRefund) {
                mButtonFlag |= FLAG_CAN_REFUND;
            }
        } else {
            if (mOrderResponse.order_status.equalsIgnoreCase("0")) {
                mButtonFlag |= (FLAG_CANCEL_ORDER);
            } else {
                mButtonFlag |= FLAG_CHECK_SHIPMENT;
            }
        }

        setupButtonGroup(headerHolder.mButtonGroup, mButtonFlag);

        // Each button records its index in the host activity when it gains focus, so the same
        // position can be refocused after the buttons are rebuilt.
        for(int i = 0; i < headerHolder.mButtonGroup.getChildCount(); i++) {
            final int focusIndex = i;
            final View button = headerHolder.mButtonGroup.getChildAt(i);
            button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View arg0, boolean hasFocus) {
                    if(hasFocus) {
                        setActivitySavedFocusIndex(focusIndex);
                    }
                }
            });
        }

        // After 100 ms, the saved button regains focus only if the header row itself has focus. A
        // saved index past the current button count falls back to the first button, for example a
        // saved 3 with only two buttons focuses button 0.
        headerHolder.mButtonGroup.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (headerHolder.mButtonGroup.getChildCount() > 0) {
                    int focusIndex = getActivitySavedFocusIndex();
                    Log.d(TAG, "headerHolder.itemView.hasFocus(): " + headerHolder.itemView.hasFocus());
                    // restore the saved button focus only while the header holds focus
                    if(headerHolder.itemView.hasFocus()) {
                        if(focusIndex < headerHolder.mButtonGroup.getChildCount()) {
                            headerHolder.mButtonGroup.getChildAt(focusIndex).requestFocus();
                        } else {
                            headerHolder.mButtonGroup.getChildAt(0).requestFocus();
                        }
                    }
                }
            }
        }, 100L);
    }

    /**
     * Clears the group and adds one button per set flag in BUTTON_FLAGS order. Every button after
     * the first gets the shared left-margin params, so the first sits flush left.
     */
    private void setupButtonGroup(ViewGroup buttonGroup, int buttonFlag) {
        int left = getResources().getDimensionPixelSize(R.dimen.ord_button_margin_left);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = left;

        buttonGroup.removeAllViews();

        View button;
        for(int flag : BUTTON_FLAGS) {
            // Flags are small positive powers of two, so a nonzero AND means the bit is set.
            if((flag & buttonFlag) > 0) {
                button = getButton(flag);

                // first button no margin left;
                if(buttonGroup.getChildCount() >= 1) {
                    buttonGroup.addView(button, params);
                } else {
                    buttonGroup.addView(button);
                }
            }
        }
    }

    /**
     * Inflates one order_detail_button, labels it and attaches the click action for the given
     * flag. A value outside the four flags returns null.
     */
    private View getButton(int buttonFlag) {
        View button = null;
        if(buttonFlag == FLAG_PAY_NOW) {
            button = View.inflate(getActivity(), R.layout.order_detail_button, null);
            ((TextView)button).setText(R.string.pay_now_button_str);
            button.setFocusable(true);
            button.setClickable(true);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent in = new Intent();
                    // Crowd-funding is checked before anonymous, so an anonymous crowd-funding
                    // order goes to CFPayActivity with the anonymous flag as an extra.
                    if(mIsCF) {
                        in.setClass(getActivity(), CFPayActivity.class);
                        in.putExtra("ANONYMOUS_BUY", mAnonymousBuy);
                    } else if (mAnonymousBuy) {
                        MyMiStatInterface.recordCountEvent("BUY_WITHOUT_ACCOUNT_STAT", "BUY_WITHOUT_ACCOUNT_ORDER_DETAIL_REPAY");
                        in.setClass(getActivity(), AnonymousAlipayPayActivity.class);
                    } else {
                        in.setClass(getActivity(), AlipayFastPayActivity.class);
                    }

                    // Payment parameters travel as a nested Bundle under PAY_PARAS_KEY rather than
                    // as top-level extras.
                    Bundle bundle = new Bundle();
                    bundle.putString("UID", mUid);
                    bundle.putString("ORDER_ID", mOrderResponse.orderId);
                    bundle.putString("AMOUNT_KEY", mOrderResponse.goods_amount);
                    bundle.putString("PRODUCT_MONEY_KEY", mOrderResponse.original_price);
                    bundle.putString("SHIPMENT_ID", mOrderResponse.shipment_expense);
                    // The payment description is the first product's name, so this click needs at
                    // least one product.
                    bundle.putString("PAY_INFO_KEY", mOrderResponse.products.get(0).product_name);
                    bundle.putBoolean("IS_REAL", true);
                    bundle.putString("ADDRESS_INFO_KEY",
                            getString(R.string.address_info,
                                    mOrderResponse.consignee, mOrderResponse.tel,
                                    mOrderResponse.province,
                                    mOrderResponse.city, mOrderResponse.district, mOrderResponse.address));
                    bundle.putString("STATICS", mStaticString);
                    // False marks this as paying an existing order, not creating one.
                    bundle.putBoolean("CREATE_ORDER_KEY", false);

                    in.putExtra("PAY_PARAS_KEY", bundle);
                    startActivityForResult(in, 0);
                }
            });
        } else if(buttonFlag == FLAG_CANCEL_ORDER) {
            button = View.inflate(getActivity(), R.layout.order_detail_button, null);
            ((TextView)button).setText(R.string.cancel_order_str);
            button.setFocusable(true);
            button.setClickable(true);
            // Cancel uses one shared listener, so every rebuild attaches the same instance.
            button.setOnClickListener(mOnCancelClickListener);
        } else if (buttonFlag == FLAG_CHECK_SHIPMENT) {
            button = View.inflate(getActivity(), R.layout.order_detail_button, null);
            ((TextView)button).setText(R.string.open_shipment_button_str);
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

                    // The error extra is added only when upDateOrderButtonGroup set one, so
                    // ShipmentActivity sees no SHIPMENT_ERROR key for complete shipment data.
                    if (mCheckShipmentString != null) {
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
            button = View.inflate(getActivity(), R.layout.order_detail_button, null);
            ((TextView)button).setText(R.string.refund_apply);
            button.setFocusable(true);
            button.setClickable(true);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The refund screen gets the unmasked phone number from the order.
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), RefundActivity.class);
                    intent.putExtra("ORDER_ID", mOrderResponse.orderId);
                    intent.putExtra("UID", mUid);
                    intent.putExtra("TEL_KEY", mOrderResponse.tel);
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
     * Reads the focused-button index kept by the host activity, so it survives header rebinds;
     * returns 0 when the fragment is detached.
     */
    private int getActivitySavedFocusIndex() {
        int onFocusIndex = 0;
        if(getActivity() != null){
            OrderDetailActivityV3 orderDetailActivity = (OrderDetailActivityV3)getActivity();
            onFocusIndex = orderDetailActivity.getOnFocusIndex();
        }
        return onFocusIndex;
    }

    /**
     * Stores the focused-button index in the host activity; it does nothing while the fragment is
     * detached.
     */
    private void setActivitySavedFocusIndex(int focusIndex){
        if(getActivity() != null){
            OrderDetailActivityV3 orderDetailActivity = (OrderDetailActivityV3)getActivity();
            orderDetailActivity.setOnFocusIndex(focusIndex);
        }
    }

    /**
     * Logs the event, shows the host's loading dialog and sends one of six cancel requests chosen
     * by anonymous, crowd-funding and JD flags. Crowd-funding takes precedence over JD. The JD
     * requests also carry mSecondId, and the logged-in ones carry the uid and activity.
     */
    private View.OnClickListener mOnCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            App.getInstance().STATISTIC.logEvent(1614, 13, 0, mStaticString);
            ((OrderDetailActivityV3)getActivity()).showLoadingDialog();
            if (mAnonymousBuy) {
                if (mIsCF) {
                    CrowdFundingAnonymousOrderCancelRequest request = new CrowdFundingAnonymousOrderCancelRequest(mOrderResponse.orderId);
                    request.setObserver(mMyCancelRequestObserver);
                    request.send();
                } else if (mIsJD) {
                    JDOrderAnonymousCancelRequest request = new JDOrderAnonymousCancelRequest(mSecondId, mOrderResponse.orderId);
                    request.setObserver(mMyCancelRequestObserver);
                    request.send();
                } else {
                    MyMiStatInterface.recordCountEvent("BUY_WITHOUT_ACCOUNT_STAT", "BUY_WITHOUT_ACCOUNT_ORDER_DETAIL_CANCEL");
                    AnonymousOrderRequest request = new AnonymousOrderRequest(mOrderResponse.orderId, "cancel");
                    request.setObserver(mMyCancelRequestObserver);
                    request.send();
                }
            } else {
                // When logged in but the uid is null, no request is sent after the dialog is
                // shown.
                if (mUid != null) {
                    if (mIsCF) {
                        CrowdFundingOrderCancelRequest request = new CrowdFundingOrderCancelRequest(mUid, mOrderResponse.orderId, getActivity());
                        request.setObserver(mMyCancelRequestObserver);
                        request.send();
                    } else if(mIsJD) {
                        JDOrderCancelRequest request = new JDOrderCancelRequest(mUid, mSecondId, mOrderResponse.orderId, getActivity());
                        request.setObserver(mMyCancelRequestObserver);
                        request.send();
                    } else {
                        CancelOrderRequest request = new CancelOrderRequest(mUid, mOrderResponse.orderId, getActivity());
                        request.setObserver(mMyCancelRequestObserver);
                        request.send();
                    }
                }
            }
        }
    };

    /**
     * Shared result handler for every cancel request. It dismisses the loading dialog on the UI
     * thread, then checks success with a JD or a non-JD rule. On success it finishes the host and,
     * for anonymous orders, deletes the local order record; otherwise it shows the cancel error
     * toast.
     */
    private MyBaseRequest.MyObserver mMyCancelRequestObserver = new MyBaseRequest.MyObserver() {

        @Override
        public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
            // Returns early without touching the dialog when the host activity is no longer valid.
            if (!Util.isActivityValid(getActivity())) {
                return;
            }

            // Dismissal is posted through runOnUiThread because the dialog is a view operation.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((OrderDetailActivityV3)getActivity()).dismissLoadingDialog();
                }
            });


            Log.d(TAG, "res: " + response.getResponse());

            if (mIsJD) {
                try {
                    JSONObject jsonObject = new JSONObject(response.getResponse());
                    // JD cancels count as successful only when the raw JSON resultCode equals
                    // "0002". A parse error or any other code falls through to the error toast.
                    if ("0002".equalsIgnoreCase(jsonObject.optString("resultCode"))) {
                        getActivity().finish();

                        if(mAnonymousBuy) {
                            // Anonymous JD orders are stored locally under the second id, not the
                            // order id.
                            ShopDBManager.INSTANCE.deleteOrder(mSecondId);
                        }
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Util.showToastError(getActivity(), getString(R.string.cannel_order_error));
            } else {
                // Non-JD success needs a parsed response with a header whose code is 0; a null
                // response or missing header counts as failure.
                CancelOrderResponse res = CancelOrderResponse.parse(response.getResponse());

                if((res != null) && (res.header != null) && (res.header.code == 0)) {
                    if(mAnonymousBuy) {
                        ShopDBManager.INSTANCE.deleteOrder(mOrderResponse.orderId);
                    }
                    getActivity().finish();
                    return;
                }

                Util.showToastError(getActivity(), getString(R.string.cannel_order_error));
            }
        }

        @Override
        public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {

        }

        // An aborted cancel dismisses the loading dialog and shows the error toast.
        @Override
        public void onAbort() {
            if (Util.isActivityValid(getActivity())) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (Util.isActivityValid(getActivity())) {
                            ((OrderDetailActivityV3)getActivity()).dismissLoadingDialog();
                        }
                    }
                });
            }
            Util.showToastError(getActivity(), getString(R.string.cannel_order_error));
        }
    };

    /**
     * Runs only for JD orders, and products must be non-null. Products that already have an
     * after-sale service id get state 3 at once and their listener is told. Every other product
     * with a SKU is put in the map and starts the three-step refund check, using its child order
     * id when present, otherwise the main order id.
     */
    private void requestReturnState() {
        if (mIsJD) {
            Log.d(TAG, "mIsJD is true, requestReturnState");
            mSku2ProductMap.clear();

            for (int i = 0; i < mOrderResponse.products.size(); i++) {
                final ViewOrderResponse.Product product = mOrderResponse.products.get(i);
                if (product.afsServiceId > 0) {
                    product.jd_return_state = 3;
                    if ( product.mListener != null ) {
                        product.mListener.onReturnStateChange( product.jd_return_state );
                    }
                } else if (product.jd_sku != null) {
                    mSku2ProductMap.put(product.jd_sku, product);

                    if (product.jdChildOrderId != null && !TextUtils.isEmpty(product.jdChildOrderId)) {
                        requestRefundAvailable(product.jdChildOrderId, product.jd_sku);

                    } else {
                        requestRefundAvailable(mOrderResponse.orderId, product.jd_sku);
                    }
                }
            }
        }
    }

    /**
     * First step of the refund check: it continues to the customer-expect step only when the
     * response reports success with a result above 0. Aborts and failures end the chain silently.
     */
    private void requestRefundAvailable(final String orderId, final String sku) {
        new MiTVAccount(App.getInstance().getApplicationContext());
        JDRefundAvailable request = new JDRefundAvailable(orderId, sku, getActivity());
        request.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                Log.d(TAG, "JDRefundAvailable response: " + response.getResponse());
                // The parsed response is used without a null check, so parse must return an object
                // for every response body.
                JDRefundAvailableResponse availableResponse = JDRefundAvailableResponse.parse(response.getResponse());
                if (availableResponse.success && availableResponse.result > 0) {
                    requestRefundCustomerExpect(orderId, sku);
                }
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {

            }

            @Override
            public void onAbort() {

            }
        });
        request.send();
    }

    /**
     * Second step: it continues to the ware-return step only when the response says canReturn.
     * Aborts end the chain silently.
     */
    private void requestRefundCustomerExpect(final String orderId, final String sku) {
        new MiTVAccount(App.getInstance().getApplicationContext());
        JDRefundCustomerExpect request = new JDRefundCustomerExpect(orderId, sku, getActivity());
        request.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                Log.d(TAG, "JDRefundCustomerExpect response: " + response.getResponse());
                JDRefundCustomerExpectResponse customerExpectResponse = JDRefundCustomerExpectResponse.parse(response.getResponse());
                if (customerExpectResponse.canReturn) {
                    requestRefundWareReturn(orderId, sku);
                }
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {

            }

            @Override
            public void onAbort() {

            }
        });
        request.send();
    }

    /**
     * Last step: when on-site pickup is allowed, it sets the mapped product's return state to 2
     * and notifies its listener. A SKU no longer in the map, for example after a newer pass
     * cleared it, is ignored.
     */
    private void requestRefundWareReturn(final String orderId, final String sku) {
        new MiTVAccount(App.getInstance().getApplicationContext());
        JDRefundWareReturn request = new JDRefundWareReturn(orderId, sku, getActivity());
        request.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                Log.d(TAG, "JDRefundWareReturn response: " + response.getResponse());
                JDRefundWareReturnResponse wareReturnResponse = JDRefundWareReturnResponse.parse(response.getResponse());
                Log.d(TAG, "JDRefundWareReturn wareReturnResponse.canOnSite: " + wareReturnResponse.canOnSite);
                if (wareReturnResponse.canOnSite) {
                    // The product is looked up by SKU at response time, so a newer
                    // requestReturnState pass that rebuilt the map decides which product object is
                    // updated.
                    ViewOrderResponse.Product product = mSku2ProductMap.get(sku);
                    if (product == null) {
                        return;
                    }
                    Log.d(TAG, "JDRefundWareReturn product: " + product + " listener: " + product.mListener);
                    product.jd_return_state = 2;

                    if ( product.mListener != null ) {
                        product.mListener.onReturnStateChange( product.jd_return_state );
                    }
                }
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {

            }

            @Override
            public void onAbort() {

            }
        });
        request.send();
    }

    /**
     * adapter for Ui
     */
    class OrderItemAdapter extends RecyclerView.Adapter{
        /**
         * Row layout is fixed by position: 0 is the header, 1 the sub-header, and every later
         * position is a product.
         */
        private static final int HEADER_TYPE = 1;
        private static final int SUB_HEADER_TYPE = 2;
        private static final int ITEM_TYPE = 0;

        public OrderItemAdapter() {
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            RecyclerView.ViewHolder holder = null;
            if (viewType == HEADER_TYPE) {
                // Each view type inflates its own layout; the product layout must produce an
                // OrderDetailProductItem for refreshItem's cast.
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.order_detail_header, viewGroup, false);

                holder = new OrderHeaderViewHolder(view);
            } else if (viewType == SUB_HEADER_TYPE) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.order_detail_sub_header, viewGroup, false);

                holder = new OrderSubHeaderViewHolder(view);
            } else {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.order_product_list_item, viewGroup, false);

                holder = new OrderItemViewHolder(view);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // instanceof checks guard against a holder of the wrong type being bound at a
            // position, in which case that bind is skipped.
            if (position == 0) {
                if ((viewHolder instanceof OrderHeaderViewHolder)) {
                    OrderDetailFragmentV3.this.refreshHeader((OrderHeaderViewHolder) viewHolder);
                }
            } else if (1 == position) {
                if ((viewHolder instanceof OrderSubHeaderViewHolder)) {
                    OrderDetailFragmentV3.this.refreshSubHeader((OrderSubHeaderViewHolder) viewHolder);
                }
            } else {
                if ((viewHolder instanceof OrderItemViewHolder)) {
                    // Subtracting 2 skips the header and sub-header, so row 2 shows product 0.
                    OrderDetailFragmentV3.this.refreshItem((OrderItemViewHolder) viewHolder, position - 2);
                }
            }
        }

        @Override
        public int getItemCount() {
            // Two fixed rows plus one per product; with no order or a null product list the list
            // is empty, not just the two header rows.
            return (mOrderResponse == null || mOrderResponse.products == null) ? 0 : mOrderResponse.products.size() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Positions 2 and above fall through to ITEM_TYPE.
            int type = ITEM_TYPE;
            if (position == 0) {
                type = HEADER_TYPE;
            } else if (position == 1) {
                type = SUB_HEADER_TYPE;
            }

            return type;
        }
    }

}
