/*
 * Runs payment for one order. onCreate shows a loading fragment and asks the server for payment
 * content for the uid and order id from the intent. On a good response, TempFragment is swapped in
 * and starts the payment SDK screen with that content when its view is created. The outcome comes
 * back through onActivityResult, which logs it, passes success or cancel to the caller with
 * setResult and finishes. Resume, pause and the outcome are each logged as statistics events
 * carrying mStatStr.
 */
package com.xiaomi.mitv.shop2;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norlatix.sdk.Norlatix;
import com.xiaomi.mitv.shop2.model.PayResponse;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.PayRequest;
import com.xiaomi.mitv.shop2.util.Util;

public class XiaomiPayActivity extends BaseLoadingActivity {
	private static final String TAG = "XiaomiPayActivity";
	/**
	 * Text from the intent's "STATICS" extra, attached to every statistics event this screen logs.
	 */
	private String mStatStr;
	
	/**
	 * A fragment with no view of its own. It only starts the Norlatix payment UI with the order
	 * content from its arguments, so the payment starts once the fragment is shown.
	 */
	public static class TempFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflator, ViewGroup container,
				Bundle savedInstanceState) {
			if (getArguments() != null) {
				Norlatix.get(getActivity()).pay(
						getActivity(),
						getArguments().getString(
								"ORDER_CONTENT"), null);
			}
			return super.onCreateView(inflator, container, savedInstanceState);
		}
	}
	
	public static class TempLoadingFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflator, ViewGroup container,
				Bundle savedInstanceState) {
			View view = inflator.inflate(R.layout.loading_view_xiaomi_pay, null, false);
			return view;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the request so that an abort or a failed response check shows this message.
		setFailureMessage(getString(R.string.gobank_failure));
		String uid = getIntent().getStringExtra("UID");
		String orderId = getIntent().getStringExtra("ORDER_ID");
		mStatStr = getIntent().getStringExtra("STATICS");
		switchFragment(new TempLoadingFragment(), false);
		PayRequest request = new PayRequest(uid, orderId, "micash_app", true, this);
		request.setObserver(new MyBaseRequest.MyObserver() {
			@Override
			public void onRequestCompleted(MyBaseRequest request,
					DKResponse response) {
				boolean success = false;
				if (Util.checkResponse(response)) {
					success = true;
					Log.i(TAG, "PayRequest res: " + response.getResponse());
					PayResponse res = PayResponse.parse(response.getResponse());
					// res.body is passed on unparsed as the order content for the payment SDK.
					if (res.header.code == 0) {
						Log.i(TAG, "start to call xiaomipay order!: " + res.body);
						// 通过一个支付fragment来启动支付界面
						TempFragment f = new TempFragment();
						Bundle b = new Bundle();
						b.putString("ORDER_CONTENT", res.body);
						f.setArguments(b);
						switchFragment(f, false);
					} else {
						setFailureMessage(res.header.desc);
					}
				}
				if (!success) {
					showFailurePage();
				}

			}

			@Override
			public void onBeforeSendDone(MyBaseRequest myBaseRequest,
					DKResponse dkResponse) {
			}

			@Override
			public void onAbort() {
				showFailurePage();
			}

		});
		request.send();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Resume and pause log the same event id, told apart only by the second argument, 0 or 1.
		App.getInstance().STATISTIC
				.logEvent(1616,
						0, 0,
						mStatStr);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		App.getInstance().STATISTIC
				.logEvent(1616,
						1, 0,
						mStatStr);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult " + resultCode);
		// Only results with this request code are read, but every result, matched or not, ends
		// with finish().
		if (requestCode == 20140424) {
            if (resultCode == Activity.RESULT_OK) {
	            // Missing extras fall back to code -1 and null strings.
	            int code = data.getIntExtra("code", -1);
	            String message = data.getStringExtra("message");
	            String result = data.getStringExtra("result");
	            showResult(code, message, result);
	            setResult(Activity.RESULT_OK);
	            App.getInstance().STATISTIC
						.logEvent(1616,
								14, 0,
								mStatStr);
            } else {
            	// A non-OK result may carry no Intent, and then the result code itself is logged
            	// as the code.
            	if (data != null) {
            		int code = data.getIntExtra("code", -1);
		            String message = data.getStringExtra("message");
		            showResult(code, message, null);
            	} else {
            		showResult(resultCode, "null message", null);
            	}
            	// Callers see RESULT_CANCELED for any result code other than RESULT_OK.
            	setResult(Activity.RESULT_CANCELED);
            	App.getInstance().STATISTIC
						.logEvent(1616,
								15, 0,
								mStatStr);
            }
		}
		finish();
	}
	
	/**
	 * Only writes the outcome to the log; nothing is shown to the user here.
	 */
	private void showResult(int code, String message, String result) {
		Log.i(TAG, String.format("code(%d) message(%s) result(%s)", code, message, result));
	}
}
