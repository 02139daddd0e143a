/*
 * Shows a QR code for binding a payment account and polls the server until the bind is reported
 * done. The caller hands over the bitmap through setQRImage before the view is built, and
 * onCreateView reads it once along with the TITLE, AMOUNT_KEY, IS_REAL and UID arguments.
 * onCreateView also schedules CheckOrderStatusTask on a Timer, and each run sends an
 * AlipayQueryAuthStateRequest. When the reply carries query state 0, the name and target id go to
 * the hosting activity if it is an OnBindOkListener, and the task stops itself. onDestroy cancels
 * the timer and recycles the bitmap.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.AlipayQueryStateResponsse;
import com.xiaomi.mitv.shop2.model.OnBindOkListener;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.AlipayQueryAuthStateRequest;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.mitv.shop2.widget.MyTitleView;
import com.xiaomi.mitv.shop2.widget.QRView;

import java.util.Timer;
import java.util.TimerTask;

public class AlipayBindQRFragment extends BasePayFragment {
    /**
     * Created in each onCreateView and cancelled and cleared in onDestroy; the null check there
     * covers a destroy that happens without a view.
     */
    private Timer mTimer;
    /**
     * Supplied by setQRImage and recycled in onDestroy, so the same bitmap cannot be drawn
     * anywhere after this fragment is destroyed.
     */
    private Bitmap mbitmap;

    public AlipayBindQRFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.alipay_bind_qr_page, container, false);
        MyTitleView title = (MyTitleView) view.findViewById(R.id.title_view);
        // Getting the arguments assumes the fragment was created with a Bundle; a missing or empty
        // TITLE falls back to the default bind title resource.
        String titleStr = getArguments().getString("TITLE");
        if (!TextUtils.isEmpty(titleStr)) {
            title.setTitle(titleStr);
        } else {
            title.setTitle(R.string.ali_pay_bind_title);
        }
        String amount = getArguments().getString("AMOUNT_KEY");
        TextView info = (TextView) view.findViewById(R.id.alipay_bind_info);
        // Html.fromHtml lets the string resources carry markup; with an amount, it is formatted
        // into the scan text.
        if (TextUtils.isEmpty(amount)) {
            info.setText(Html.fromHtml(getString(R.string.use_alipay_app_tv)));
        } else {
            info.setText(Html.fromHtml(getString(R.string.use_alipay_saoma_app, amount)));
        }

        // A missing IS_REAL reads as false, so such screens hide tips 1 to 3 and move the info
        // text and tip 4 to dimension-based top margins.
        if(!getArguments().getBoolean("IS_REAL")) {
            view.findViewById(R.id.alipay_bind_tips_1).setVisibility(View.GONE);
            view.findViewById(R.id.alipay_bind_tips_2).setVisibility(View.GONE);
            view.findViewById(R.id.alipay_bind_tips_3).setVisibility(View.GONE);
            // The casts assume both views sit in a LinearLayout; the params are changed in place
            // before the view is returned, so the new margins apply on the first layout.
            LinearLayout.LayoutParams para = (LinearLayout.LayoutParams) info.getLayoutParams();
            para.topMargin = getResources().getDimensionPixelSize(R.dimen.alipay_bind_qr_info_marginTop);
            View tips = view.findViewById(R.id.alipay_bind_tips_4);
            LinearLayout.LayoutParams para1 = (LinearLayout.LayoutParams) tips.getLayoutParams();
            para1.topMargin = getResources().getDimensionPixelSize(R.dimen.alipay_bind_qr_tips_4_margintTop);
        }

        QRView qrView = (QRView) view.findViewById(R.id.qr_view);
        qrView.setQRImage(mbitmap);

        // The first check runs 10 seconds after the view is built, then every 10 seconds (10 s, 20
        // s, 30 s, ...), on the Timer's own thread rather than the UI thread.
        mTimer = new Timer();
        mTimer.schedule(new CheckOrderStatusTask(getArguments()
                .getString("UID"),
                getArguments().getBoolean("IS_REAL")), 10 * 1000,
                10 * 1000);
        return view;
    }

    /**
     * Must be called before onCreateView; a later call does not change the QR already shown.
     */
    public void setQRImage(Bitmap bitmap) {
        mbitmap = bitmap;
    }

    @Override
    public void onDestroy() {
        Log.i("AlipayBindQRFragment", "onDestroy!");
        super.onDestroy();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if(mbitmap != null) {
        	mbitmap.recycle();
        }
    }

    /**
     * An inner class, so it reaches the fragment's getActivity; uid and isReal are fixed when the
     * task is scheduled.
     */
    class CheckOrderStatusTask extends TimerTask {

        private final String uid;
        private final boolean isReal;

        public CheckOrderStatusTask(String uid, boolean isReal) {
            this.uid = uid;
            this.isReal = isReal;
        }

        @Override
        public void run() {
            Log.i("AlipayBindQRFragment", "check order status run!");
            // A fresh request is built and sent on every tick, whether or not an earlier reply has
            // come back.
            AlipayQueryAuthStateRequest request = new AlipayQueryAuthStateRequest(
                    uid, isReal, getActivity());
            request.setObserver(new MyBaseRequest.MyObserver() {

                @Override
                public void onRequestCompleted(MyBaseRequest request,
                                               DKResponse response) {
                    if (Util.checkResponse(response)) {
                        AlipayQueryStateResponsse res = new AlipayQueryStateResponsse(
                                response.getResponse());
                        // Any other state leaves the task scheduled, so the next tick asks again.
                        if (res.getQueryState() == 0) { // 绑定成功
                            String alipayName = res.getName();
                            // If the activity is not a listener, polling still stops and the
                            // result is dropped.
                            if (getActivity() instanceof OnBindOkListener) {
                                ((OnBindOkListener) getActivity()).onBindOk(
                                        alipayName, res.getTargetId());
                            }
                            // TimerTask.cancel stops only this task's future runs; the Timer
                            // itself lives until onDestroy.
                            cancel();
                        }
                    }
                }

                @Override
                public void onAbort() {
                }

				@Override
				public void onBeforeSendDone(MyBaseRequest request,
						DKResponse response) {
				}
            });
            request.send();
        }

    }
}
