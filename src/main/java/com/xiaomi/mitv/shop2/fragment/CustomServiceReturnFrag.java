/*
 * Shows an after-sales return form for one product of an order and submits it. setData stores the
 * order and the product index. onCreateView fills the product name, count picker, description row,
 * report checkbox and the order's consignee, phone and address. onResume refreshes the description
 * from the host activity, which owns that value. The picker reports changes through onChangeValue,
 * which clamps them. doSubmit then builds a JDRefundCreate request from the current count,
 * description and checkbox, shows the host's loading dialog and handles the outcome on the UI
 * thread.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.CustomerServiceActivity;
import com.xiaomi.mitv.shop2.ProblemDescActivty;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.JDRefundCreateResponse;
import com.xiaomi.mitv.shop2.model.ViewOrderResponse;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.JDRefundCreate;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.mitv.shop2.widget.CountSwitcherItem;
import com.xiaomi.mitv.shop2.widget.MyTitleView;

/**
 * JD after-sales return form for one product of an order: how many pieces, a problem description
 * (edited in ProblemDescActivty, whose result the host CustomerServiceActivity keeps), whether a
 * detection report exists, and the pickup address of the order. Submitting creates the return
 * with JDRefundCreate; on success the screen ends with RESULT_OK.
 */
public class CustomServiceReturnFrag extends Fragment implements CountSwitcherItem.CountUpdateListener {
    private static final String TAG = "CustomServiceReturnFrag";
    /**
     * The host reads the problem description result under this request code.
     */
    private static final int REQUEST_CODE_PROBLEM_DESC = 0;

    /**
     * onCreateView and onChangeValue both look the product up by this index, so the order's
     * product list must keep that entry for as long as this page lives.
     */
    private ViewOrderResponse mOrder;
    private int mProductIndex;
    /**
     * The number of pieces doSubmit sends. It starts at 1 and is reset to the ordered count when
     * the view is built.
     */
    private int mCount = 1;
    private CountSwitcherItem mCountItem;
    private TextView mProblemDesc;
    private CheckBox mReportCheckBox;

    /**
     * Must be called before the view is created; productIndex must lie inside order.products.
     */
    public void setData(ViewOrderResponse order, int productIndex) {
        mOrder = order;
        mProductIndex = productIndex;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_custom_service_return, container, false);
        MyTitleView titleView = (MyTitleView) view.findViewById(R.id.title_view);
        titleView.setTitle(R.string.return_button_text);

        ViewOrderResponse.Product product = mOrder.products.get(mProductIndex);
        TextView productName = (TextView) view.findViewById(R.id.tv_return_product_name);
        productName.setText(product.product_name);

        mCountItem = (CountSwitcherItem) view.findViewById(R.id.count_item);
        mCountItem.init(this);
        mCountItem.setTitle(getString(R.string.customer_service_return_count));
        // A product count of 0 or less still gives 1, so the picker never starts at zero. An
        // ordered count of 3 starts the picker at 3, which is also its maximum.
        mCount = Math.max(1, product.product_count);
        mCountItem.setValues(mCount);

        View problemItem = view.findViewById(R.id.problem_desc_item);
        mProblemDesc = (TextView) view.findViewById(R.id.tv_problem_desc);
        problemItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent();
                in.setClass(getActivity(), ProblemDescActivty.class);
                // The description entered last time is passed in, so the editor reopens with it.
                in.putExtra("PROBLEM_DESC_INIT_TEXT", getServiceActivity().getmProblemDesc());
                // Started from the activity, not the fragment, so the result reaches
                // CustomerServiceActivity.onActivityResult with request code 0.
                getActivity().startActivityForResult(in, REQUEST_CODE_PROBLEM_DESC);
            }
        });

        mReportCheckBox = (CheckBox) view.findViewById(R.id.check_box_jiancebaogao);

        TextView consignee = (TextView) view.findViewById(R.id.tv_service_consignee);
        consignee.setText(mOrder.consignee);
        TextView tel = (TextView) view.findViewById(R.id.tv_service_tel);
        tel.setText(mOrder.tel);
        TextView address = (TextView) view.findViewById(R.id.tv_service_address);
        // The address is read from the order's jd_order_info, which has to be present for this
        // form to build.
        address.setText(mOrder.jd_order_info.addr);

        Button submit = (Button) view.findViewById(R.id.btn_submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSubmit();
            }
        });
        mCountItem.requestFocus();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The description comes back through the host after ProblemDescActivty closes.
        String desc = getServiceActivity().getmProblemDesc();
        // A null or empty description shows the hint, so the row is never left blank.
        if (TextUtils.isEmpty(desc)) {
            mProblemDesc.setText(R.string.customer_service_problem_desc_hint);
        } else {
            mProblemDesc.setText(desc);
        }
    }

    /**
     * The count stays between 1 and the number of pieces ordered.
     */
    @Override
    public void onChangeValue(int newValue) {
        // With 3 pieces ordered, a new value of 0 or 4 is ignored and the picker keeps its old
        // value, while 2 is stored and shown. An ordered count of 0 gives a limit of 1.
        int max = Math.max(1, mOrder.products.get(mProductIndex).product_count);
        if (newValue >= 1 && newValue <= max) {
            mCount = newValue;
            mCountItem.setValues(mCount);
        }
    }

    /**
     * The cast is unchecked, so this fragment only works inside CustomerServiceActivity.
     */
    private CustomerServiceActivity getServiceActivity() {
        return (CustomerServiceActivity) getActivity();
    }

    private void doSubmit() {
        final CustomerServiceActivity activity = getServiceActivity();
        // The event is counted before the request is sent, so failed submissions are counted too.
        MyMiStatInterface.recordCountEvent("CUSTOMER_SERVICE_STAT", "CUSTOMER_SERVICE_SUBMIT");
        activity.showLoadingDialog();
        JDRefundCreate request = new JDRefundCreate(activity, mOrder, mProductIndex,
                activity.getmProblemDesc(), mCount, mReportCheckBox.isChecked());
        request.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                // If the activity has gone while the request ran, the reply is dropped because
                // there is nothing left to update.
                if (!Util.isActivityValid(activity)) {
                    return;
                }
                boolean success = false;
                // This default failure text stays when the response fails Util.checkResponse. When
                // the server did answer but refused, it is replaced by resultMessage, or failing
                // that by header.desc.
                String error = activity.getString(R.string.customer_service_return_failure);
                if (Util.checkResponse(response)) {
                    Log.i(TAG, "JDRefundCreate res: " + response.getResponse());
                    JDRefundCreateResponse res = JDRefundCreateResponse.parse(response.getResponse());
                    // Success needs both a header code of 0 and the success flag.
                    if (res.header.code == 0 && res.success) {
                        success = true;
                    } else if (!TextUtils.isEmpty(res.resultMessage)) {
                        error = res.resultMessage;
                    } else if (!TextUtils.isEmpty(res.header.desc)) {
                        error = res.header.desc;
                    }
                }
                // Copied into final locals so the runnable posted to the UI thread can read them.
                final boolean done = success;
                final String errorMessage = error;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.dismissLoadingDialog();
                        if (done) {
                            Util.showToast(activity, activity.getString(R.string.customer_service_return_ok));
                            // RESULT_OK tells whoever started the host that the return was
                            // created.
                            activity.setResult(Activity.RESULT_OK);
                            activity.finish();
                        } else {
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
                // An aborted request only dismisses the dialog and shows the generic failure text,
                // and does nothing if the activity is gone.
                if (Util.isActivityValid(activity)) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.dismissLoadingDialog();
                        }
                    });
                    Util.showToastError(activity, activity.getString(R.string.customer_service_return_failure));
                }
            }
        });
        // The outcome arrives only through the observer set above.
        request.send();
    }
}
