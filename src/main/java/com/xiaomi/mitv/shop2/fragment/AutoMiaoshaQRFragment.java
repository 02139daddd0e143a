/*
 * Shows a QR code image with an Alipay icon and polls the server every ten seconds until the query
 * reports state 0. Then it tells the hosting activity through OnBindOkListener. setQRImage must be
 * called before the view is created, because without a bitmap onCreateView inflates nothing and
 * returns null. onDestroy recycles the bitmap and cancels the polling timer.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.AlipayQueryStateResponsse;
import com.xiaomi.mitv.shop2.model.OnBindOkListener;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.AlipayQueryAuthStateRequest;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.mitv.shop2.widget.QRView;

import java.util.Timer;
import java.util.TimerTask;

public class AutoMiaoshaQRFragment extends Fragment {
    private Bitmap mbitmap;
    private Timer mTimer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = null;
        // With no bitmap set, no layout is inflated and no timer starts.
        if (mbitmap != null) {
            view = inflater.inflate(R.layout.auto_miaosha_qr_page, container,
                    false);
            TextView title = (TextView) view
                    .findViewById(R.id.mishop_mobile_title);
            title.setText(Html.fromHtml(getString(R.string.auto_miaosha_qr_tips)));
            QRView imageView = (QRView) view.findViewById(R.id.qr_view);
            imageView.setQRImage(mbitmap);
            imageView.setIcon(R.drawable.alipay);
            mTimer = new Timer();
            // The first check runs ten seconds after the view is created and repeats every ten
            // seconds. The user id comes from the fragment arguments under "UID", so those
            // arguments must be set beforehand.
            mTimer.schedule(new CheckOrderStatusTask(getArguments().getString("UID"), true), 10 * 1000, 10 * 1000);
        }
        return view;
    }

    public void setQRImage(Bitmap bitmap) {
        this.mbitmap = bitmap;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The bitmap is recycled here, so the caller must not draw it again once this fragment is
        // destroyed.
        if (mbitmap != null)
            mbitmap.recycle();
        if (mTimer != null) {
            // Cancelling the Timer stops all pending runs and ends its background thread.
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Runs on the Timer's background thread; each run sends one query request, and the observer
     * handles the reply.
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
            AlipayQueryAuthStateRequest request = new AlipayQueryAuthStateRequest(uid, isReal, getActivity());
            request.setObserver(new MyBaseRequest.MyObserver() {
                @Override
                public void onRequestCompleted(MyBaseRequest request, DKResponse responseJson) {
                    if (Util.checkResponse(responseJson)) {
                        AlipayQueryStateResponsse res = new AlipayQueryStateResponsse(responseJson.getResponse());
                        // State 0 is the only one acted on; any other state leaves the task
                        // scheduled for the next ten-second tick.
                        if (res.getQueryState() == 0) {
                            String alipayName = res.getName();
                            // The callback is made only when the activity implements
                            // OnBindOkListener; the task is cancelled either way.
                            if(getActivity() instanceof OnBindOkListener) {
                                ((OnBindOkListener) getActivity()).onBindOk(alipayName,res.getTargetId());
                            }
                            // Cancelling this TimerTask stops its later runs, but the Timer thread
                            // remains until onDestroy cancels it.
                            CheckOrderStatusTask.this.cancel();
                        }
                    }
                }

                @Override
                public void onBeforeSendDone(MyBaseRequest request, DKResponse responseJson) {
                    //to do nothing
                }

                @Override
                public void onAbort() {
                    //to do nothing
                }
            });
            request.send();
        }
    }
}
