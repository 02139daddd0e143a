/*
 * Confirms a payment for an order and starts it when OK is pressed. onCreateView fills the order
 * and amount text from the arguments. On OK it shows a loading dialog and then goes one of two
 * ways: with IS_REAL it builds an Alipay payment from the uid and order id; otherwise it builds a
 * MiBiPay payment from a session for the current MiTVAccount plus charge, process and target ids.
 * The listeners report the outcome. Real success opens PayDoneActivity, and both success paths
 * finish the activity with RESULT_OK. Errors show a dialog through showErrorMessage. The current
 * payment is kept in mPay so onDestroyView can clean it.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.App;
import com.xiaomi.mitv.shop2.BaseActivity;
import com.xiaomi.mitv.shop2.PayDoneActivity;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.account.MiTVAccount;
import com.xiaomi.mitv.shop2.model.Alipay;
import com.xiaomi.mitv.shop2.model.MiBiPay;
import com.xiaomi.mitv.shop2.model.MyPay;
import com.xiaomi.mitv.shop2.model.OnPayListener;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.xmsf.payment.model.Session;

public class AlipayConfirmPayFragment extends BasePayFragment {
    private static final String TAG = "ConfirmPayFragment";

    /**
     * Set in onCreateView; AlipayListener later uses it for the error text and for the
     * PayDoneActivity intent.
     */
    private String orderId;
    /**
     * Replaced by each OK press; onDestroyView cleans whichever payment is held at that time.
     */
    private MyPay mPay;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.alipay_confirm_pay_activity, container,
                false); 
        Log.i(TAG,  "getArguments().getString(Config.STATICS_KEY): " + getArguments().getString("STATICS"));
        final String uid = getArguments().getString("UID");
        orderId = getArguments().getString("ORDER_ID");
        final boolean isReal = getArguments().getBoolean("IS_REAL");
        String payInfo = getArguments().getString("PAY_INFO_KEY");
        getArguments().getString("ALIPAY_NAME_KEY");
        String amount = getArguments().getString("AMOUNT_KEY");
        String addrInfo = getArguments().getString("ADDRESS_INFO_KEY");
        TextView orderInfo = (TextView) view.findViewById(R.id.order_info);
        // Without an address, the two-value order text is used; otherwise the address is passed
        // through Util.getFormatText with a limit of 35 as a third value.
        if(TextUtils.isEmpty(addrInfo)) {
            orderInfo.setText(getString(R.string.name_and_order_info,
                    payInfo, orderId));
        } else {
            orderInfo.setText(getString(R.string.name_and_order_info_address,
                    payInfo, orderId, Util.getFormatText(addrInfo, 35)));
        }

        TextView payInfoTV = (TextView) view.findViewById(R.id.pay_info);
        payInfoTV.setText(Html.fromHtml(getString(R.string.alipay_name_and_amount
                , amount)));
        View tipsView = view.findViewById(R.id.alipay_tips);
        // The tips are shown only for real payments; a missing IS_REAL counts as false.
        if(!getArguments().getBoolean("IS_REAL")) {
            tipsView.setVisibility(View.GONE);
        }

        Button okButton = (Button) view.findViewById(R.id.btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((BaseActivity) getActivity()).showLoadingDialog();

                // isReal was captured when the view was built, while the virtual-only arguments
                // below are read at click time.
                if (isReal){
                    doPayForReal(uid, orderId);
                } else {
                    String chargeFee = getArguments().getString("AMOUNT_VIRTUAL_KEY");
                    String pid = getArguments().getString("PROCESS_ID_KEY");
                    String targetId = getArguments().getString("TARGET_ID_KEY");
                    doPayForVirtual(uid, chargeFee, pid, targetId);
                }
            }
        });
        Button cancelButton= (Button) view.findViewById(R.id.btn_cancel);
        // Focus starts on cancel, so the first press of the confirm key does not start a payment.
        cancelButton.requestFocus();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Dismisses a loading dialog left showing by an unfinished payment and lets the payment
        // object release what it holds.
        super.onDestroyView();
        ((BaseActivity) getActivity()).dismissLoadingDialog();
        if(mPay != null) {
            mPay.clean();
        }
    }

    /**
     * Records the start event before the payment is created, so the event is counted even if pay()
     * fails.
     */
    private void doPayForReal(String uid, String orderId) {
        MyMiStatInterface.recordCountEvent("BUY_STAT", "BUY_DAIKOU_PAY_CONFIRM_START_PAY");
        mPay = new Alipay(uid, orderId, getActivity(), new AlipayListener());
        mPay.pay();
    }

    private void doPayForVirtual(String uid, String chargeFee, String pid, String targetId) {
        Log.i(TAG, String.format("doPayForVirtual: uid(%s) chargeFee(%s), pid(%s) targetId(%s)",
                uid, chargeFee, pid, targetId));
        // The session is built from the account found through the application context, not the
        // activity.
        MiTVAccount account = new MiTVAccount(App.getInstance().getApplicationContext());
        Session session = Session.newSession(account.getAccount());
        mPay = new MiBiPay(App.getInstance().getApplicationContext(), session, uid, chargeFee, pid, targetId, new MyMibiPayListener());
        mPay.pay();
    }

    /**
     * Reports virtual payments. Its success path does not dismiss the loading dialog itself;
     * finishing the activity leads to onDestroyView, which does.
     */
    class MyMibiPayListener implements OnPayListener{

        @Override
        public void onError(String errorMsg) {
            showErrorMessage(errorMsg);
        }

        @Override
        public void onSuccess() {
            // Logs the success event before the activity check, so the event is recorded even when
            // the screen is already gone.
            App.getInstance().STATISTIC.logEvent(1617, 14, 0, getArguments().getString("STATICS"));
            if (isActivityValid()) {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        }

    }

    /**
     * True only while the fragment is attached to an activity that is not finishing; payment
     * callbacks can arrive after the user has left.
     */
    private boolean isActivityValid() {
        return getActivity() != null && !getActivity().isFinishing();
    }

    class AlipayListener implements OnPayListener {

        @Override
        public void onError(String errorMsg) {
        	// Adds the order-specific goto text to the reported error before it is shown.
        	String newMsg = errorMsg + getString(R.string.goto_xiaomi, orderId);
            showErrorMessage(newMsg);
            MyMiStatInterface.recordCountEvent("BUY_STAT", "BUY_DAIKOU_PAY_CONFIRM_PAY_ERROR");
        }

        @Override
        public void onSuccess() {
            MyMiStatInterface.recordCountEvent("BUY_STAT", "BUY_DAIKOU_PAY_CONFIRM_PAY_SUCCESS");
            // The UI steps are posted to the main thread, since the payment may report success
            // from another thread.
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ((BaseActivity) getActivity()).dismissLoadingDialog();
                    MyMiStatInterface.recordCountEvent("BUY_STAT_2", "BUY_ALIPAY_CONFIRM_PAY_DONE");
                    Intent in = new Intent();
                    in.setClass(getActivity(), PayDoneActivity.class);
                    in.putExtra("STATICS", getArguments().getString("STATICS"));
                    in.putExtra("ORDER_ID", orderId);
                    startActivity(in);
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }
            });
        }

    }

    /**
     * Checks validity twice: once before logging and posting, and again inside the runnable,
     * because the activity can finish between the post and the run.
     */
    private void showErrorMessage(final String msg) {
        Log.i(TAG, "showErrorMessage: " + msg);
        if (isActivityValid()) {
            App.getInstance().STATISTIC.logEvent(1617, 15, 0, getArguments()
                    .getString("STATICS"));
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (isActivityValid()) {
                        ((BaseActivity) getActivity()).dismissLoadingDialog();
                        // A one-button dialog whose handler only dismisses it; the user stays on
                        // this screen and can press OK again.
                        Util.showDialog(msg, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, null, null, getActivity());

                    }
                }
            });

        }
    }

}
