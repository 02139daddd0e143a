/*
 * Shows a scan-to-pay QR code and polls the order until it is paid. onCreateView picks the icon,
 * title and info text from PAY_TYPE and shows the QR bitmap given earlier by setQRImage. It shows
 * the shipping address from the current checkout response when there is one. It then schedules
 * CheckOrderStatusTask every 5 seconds. Each run sends a ViewOrderRequest. Once the order is
 * reported paid, the task records a stat event for the pay type, saves the pay type in
 * preferences, opens PayDoneActivity and finishes the activity with RESULT_OK. The timer lives
 * only as long as the view.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.App;
import com.xiaomi.mitv.shop2.PayDoneActivity;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.Address;
import com.xiaomi.mitv.shop2.model.CheckoutResponse;
import com.xiaomi.mitv.shop2.model.MyPreferenceManager;
import com.xiaomi.mitv.shop2.model.OrderStatus;
import com.xiaomi.mitv.shop2.model.ProductManager;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.ViewOrderRequest;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.mitv.shop2.widget.MyTitleView;
import com.xiaomi.mitv.shop2.widget.QRView;

import java.util.Timer;
import java.util.TimerTask;

public class AlipaySaoMaQRFragment extends BasePayFragment {

    private static final String TAG = "AlipayPayQRFragment";
    /**
     * Created in onCreateView and cancelled in onDestroyView, so a rebuilt view starts its own
     * fresh timer.
     */
    private Timer mTimer;
    /**
     * Must be set through setQRImage before onCreateView; this fragment never recycles it.
     */
    private Bitmap mbitmap;
    /**
     * Read in onCreateView; the polling task uses it to pick the stat event and stores it in
     * preferences on success.
     */
    private String mPayType;

    public AlipaySaoMaQRFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	Log.i(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.alipay_bind_qr_with_pay_select_page, container, false);
        MyTitleView titleView = (MyTitleView) view.findViewById(R.id.title_view);
        TextView info = (TextView)view.findViewById(R.id.alipay_bind_info);
        QRView qrView = (QRView) view.findViewById(R.id.qr_view);

        // The default icon; only the weixin branch replaces it. Other pay types keep the layout's
        // own title, info text and tip visibility.
        qrView.setIcon(R.drawable.alipay);
        mPayType = getArguments().getString("PAY_TYPE");
        // equalsIgnoreCase returns false for a null argument, so a missing PAY_TYPE matches no
        // branch.
        if("PAY_TYPE_ALIPAY_SAOMA".equalsIgnoreCase(mPayType) ||
            "PAY_TYPE_ALIPAY_DAIKOU".equalsIgnoreCase(mPayType)) {
            titleView.setTitle(R.string.ali_pay_bind_title);
            info.setText(Html.fromHtml(getString(R.string.use_alipay_saoma_app,
                    getArguments().getString("AMOUNT_KEY"))));
            View tips = view.findViewById(R.id.alipay_bind_tips_4);
            tips.setVisibility(View.VISIBLE);
        } else if("PAY_TYPE_WEIXIN".equalsIgnoreCase(mPayType)) {
            qrView.setIcon(R.drawable.weixin);
            titleView.setTitle(R.string.weixin_pay);
            info.setText(Html.fromHtml(getString(R.string.use_weixin_saoma_app,
                    getArguments().getString("AMOUNT_KEY"))));
            View tips = view.findViewById(R.id.alipay_bind_tips_4);
            tips.setVisibility(View.GONE);
        }

        qrView.setQRImage(mbitmap);
        TextView address = (TextView) view.findViewById(R.id.pay_selection_address_info);
        // The address is shown only when both the checkout response and its address exist;
        // otherwise the view keeps its layout visibility.
        CheckoutResponse currentCheckoutResponse = ProductManager.INSTANCE.getCurrentCheckoutResponse();
        if(currentCheckoutResponse != null) {
            Address addr = currentCheckoutResponse.body.address;
            if(addr != null) {
                address.setVisibility(View.VISIBLE);
                address.setText(getString(R.string.address_info, addr.consignee,
                        addr.getHiddenTel(), addr.province_name, addr.city_name,
                        addr.district_name, addr.address));
            }
        }
        // Checks run 5 seconds after the view is built and then every 5 seconds (5 s, 10 s, 15 s,
        // ...), on the Timer's thread.
        mTimer = new Timer();
        mTimer.schedule(new CheckOrderStatusTask(getArguments().
                getString("UID"),getArguments().getString("ORDER_ID")),
                5000, 5000);
        return view;
    }

    /**
     * Only affects views built after the call, since onCreateView reads the bitmap once.
     */
    public void setQRImage(Bitmap bitmap) {
        mbitmap = bitmap;
    }

    @Override
    public void onDestroyView() {
    	Log.i(TAG, "onDestroyView!");
        // Cancelling here stops polling as soon as the view is torn down, even if the fragment
        // itself lives on.
        super.onDestroyView();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * This override and the two below add only logging around the default lifecycle.
     */
    @Override
    public void onDetach() {
    	Log.i(TAG, "onDetach");
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
    	Log.i(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * uid and order id are fixed when the task is scheduled; PAY_TYPE is read from the fragment
     * field when a reply arrives.
     */
    class CheckOrderStatusTask extends TimerTask {

        private final String uid;
        private final String order;

        public CheckOrderStatusTask(String uid, String order) {
            this.uid = uid;
            this.order = order;
        }

        @Override
        public void run() {
        	Log.i(TAG, "check order status run!");
            // One request per tick; ticks do not wait for earlier replies, so slow replies can
            // overlap.
            ViewOrderRequest req = new ViewOrderRequest(uid,order,getActivity());
            req.setObserver(new MyBaseRequest.MyObserver() {

                @Override
                public void onRequestCompleted(MyBaseRequest request,
                                               DKResponse response) {
                    // A reply that arrives after the screen is gone or finishing is ignored.
                    if (Util.isActivityValid(getActivity()) && Util.checkResponse(response)) {
                    	Log.i(TAG, "ViewOrderRequest res: " + response.getResponse());
                        OrderStatus status = OrderStatus
                                .parse(response.getResponse());
                        // isPayDone is looked at only when the header code is 0; any other code or
                        // an unpaid order leaves polling running.
                        if(status.header.code == 0) {
                        	Log.i(TAG, "ViewOrderRequest is pay done: " + status.isPayDone);
                        	if(status.isPayDone) {
                        	    // The daikou pay type records no success event here, though it
                        	    // still goes on to the done screen.
                        	    if("PAY_TYPE_ALIPAY_SAOMA".equalsIgnoreCase(mPayType)) {
                        	        MyMiStatInterface.recordCountEvent("BUY_STAT",
                        	                "BUY_SAOMA_SUCCESS");
                        	    } else if("PAY_TYPE_WEIXIN".equalsIgnoreCase(mPayType)) {
                        	        MyMiStatInterface.recordCountEvent("BUY_STAT",
                        	                "BUY_WEIXIN_SUCCESS");
                        	    }
                                // Cancels before navigating so later runs do not open the done
                                // screen again; an already sent request that replies after the
                                // finish below is ignored.
                                cancel();
                                // Saved even when mPayType is null, so the stored value reflects
                                // this screen's argument as it was.
                                MyPreferenceManager.INSTANCE.putString("PAY_TYPE", mPayType);
                                Intent in = new Intent();
                                // The application context only names the target class; the
                                // activity is started through the fragment below.
                                in.setClass(App.getInstance().getApplicationContext(), PayDoneActivity.class);
                                in.putExtra("STATICS", getArguments().getString("STATICS"));
                                in.putExtra("ORDER_ID", getArguments().getString("ORDER_ID"));
                                // The fragment's startActivity needs the fragment attached: the
                                // activity check above keeps out replies to a left screen.
                                startActivity(in);
                                // Finishes with RESULT_OK only if the activity is still live after
                                // the done screen has been started.
                                if (getActivity() != null
                                        && !getActivity().isFinishing()) {
                                    getActivity().setResult(Activity.RESULT_OK);
                                    getActivity().finish();
                                }
                        	}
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
            req.send();
        }

    }
}
