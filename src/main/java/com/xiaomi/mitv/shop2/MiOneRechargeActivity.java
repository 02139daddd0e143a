/*
 * Shows a pay-log screen whose mode comes from the TYPE_KEY extra. TYPE_MAIN shows the recharge
 * fragment and opens the recharge dialog at once, while the other two modes list either the
 * consume entries or the recharge entries. Loading waits for onLoginSuccess, which supplies mUid.
 * Recharging is gated on mPayLog.register: an unregistered user is sent to MiOneProtocolActivity
 * first, and its RESULT_OK opens the dialog. A chosen amount starts MiOnePayActivity; on RESULT_OK
 * the dialog is closed and the log is loaded again.
 */
package com.xiaomi.mitv.shop2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.fragment.MiOnePayLogActivityFragment;
import com.xiaomi.mitv.shop2.fragment.MiOneRechargeFragment;
import com.xiaomi.mitv.shop2.model.MiOnePayLogList;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.MiOnePayLogRequest;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.mitv.shop2.widget.MiOneRechargeDialog;

public class MiOneRechargeActivity extends CheckLoginActivity {

	/**
	 * Values of the TYPE_KEY extra. Any value other than TYPE_MAIN selects a list mode, and any
	 * list mode other than TYPE_CONSUME shows the recharge list.
	 */
	public static final int TYPE_MAIN = 0;
	public static final int TYPE_CONSUME = 1;
	public static final int TYPE_RECHARGE = 2;
	
	/**
	 * Request codes that onActivityResult uses to tell the payment result from the protocol
	 * result.
	 */
	private static final int REQUEST_CODE_PAY = 1;
	public static final int REQUEST_CODE_PROTOCOL = 0;
	
	/**
	 * Built while the activity is constructed on the main thread, so the work posted to it runs on
	 * the UI thread.
	 */
	private Handler mHandler = new Handler();
	private MiOnePayLogList mPayLog;
	private int mType;
	private MiOneRechargeDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFailureMessage(getString(R.string.fail_to_get_pay_log));
		
		// A missing extra defaults to 0, which is TYPE_MAIN.
		mType = getIntent().getIntExtra("TYPE_KEY", 0);
		
		MyMiStatInterface.recordCountEvent("MI_ONE_STAT", "MI_ONE_RECHARGE_ENTER");
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The dialog is a popup anchored to this activity's decor view; dismissing it here keeps
		// it from outliving the window.
		if(mDialog != null) {
			mDialog.dismiss();
		}
	}


	@Override
	protected void onLoginSuccess(String uid) {
		getData();
	}
	
	private void getData() {
		MiOnePayLogRequest request;
		// TYPE_MAIN builds the request with 1 and 1; every list mode builds it with 1 and 100.
		if(mType == TYPE_MAIN) {
			request = new MiOnePayLogRequest(mUid, 1, 1, this);
		} else {
			request = new MiOnePayLogRequest(mUid, 1, 100, this);
		}
		request.setObserver(new MyBaseRequest.MyObserver() {
			@Override
			public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
				if(isFinishing()) {
					return;
				}
				
				boolean success = false;
				if(Util.checkResponse(response)) {
					// Kept for showRechargeDialog(View), which reads register from it; the field
					// stays null until a load has parsed, so that handler depends on an earlier
					// load.
					mPayLog = MiOnePayLogList.parse(response.getResponse());
					// Only code 0 counts as success; a nonzero code reaches the failure page just
					// as a failed response check does.
					if(mPayLog.code == 0) {
						success = true;
						if(mType == TYPE_MAIN) {
							MiOneRechargeFragment frag = new MiOneRechargeFragment();
							frag.setData(mPayLog);
							switchFragment(frag);
							// Posted to the main-thread handler so the dialog is created on the UI
							// thread, after the fragment switch has been issued.
							mHandler.post(new Runnable() {

								@Override
								public void run() {
									showRechargeDialog();
								}
								
							});
						} else {
							MiOnePayLogActivityFragment frag = new MiOnePayLogActivityFragment();
							if(TYPE_CONSUME == mType) {
								frag.setData(mPayLog.consumeList, getString(R.string.recharge_out));
							} else {
								frag.setData(mPayLog.rechargeList, getString(R.string.recharge_in));
							}
							switchFragment(frag);
						}
					}
				}
				
				if(!success) {
					showFailurePage();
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
	 * Opens a new instance of this activity in list mode instead of switching fragments in place.
	 */
	public void gotoConsumeList(View view) {
		Intent in = new Intent();
		in.setClass(MiOneRechargeActivity.this, MiOneRechargeActivity.class);
		in.putExtra("TYPE_KEY", TYPE_CONSUME);
		in.putExtra("TITLE", getString(R.string.recharge_in));
		startActivity(in);
	}
	
	public void gotoRechargeList(View view) {
		Intent in = new Intent();
		in.setClass(MiOneRechargeActivity.this, MiOneRechargeActivity.class);
		in.putExtra("TYPE_KEY", TYPE_RECHARGE);
		in.putExtra("TITLE", getString(R.string.recharge_out));
		startActivity(in);
	}
	
	public void showRechargeDialog(View view) {
		if(mPayLog.register) {
			showRechargeDialog();
		} else {
			// The user must accept the protocol before recharging
			Intent in = new Intent();
			// MiOneProtocolActivity reads these extras in onCreate and uses them as the product,
			// protocol id and type of its agreement request.
			in.putExtra("PID", "363");
			in.putExtra("PROTOCOL_ID_KEY", "109");
			in.putExtra("TYPE_KEY", "mione");
			in.setClass(this, MiOneProtocolActivity.class);
			startActivityForResult(in, REQUEST_CODE_PROTOCOL);
		}
	}
	
	/**
	 * Any earlier dialog is dismissed first, so at most one is shown and mDialog always refers to
	 * it.
	 */
	private void showRechargeDialog() {
		if(mDialog != null) {
			mDialog.dismiss();
		}
		mDialog = new MiOneRechargeDialog(this);
		mDialog.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
	}
	
	public void doRecharge(View view) {
		// The amount is the clicked TextView's label, which must be a plain integer. For example,
		// a label of "50" recharges 50; any other text throws NumberFormatException.
		int value = Integer.parseInt(((TextView)view).getText().toString());
		doRecharge(value);
	}
	
	public void doRecharge(int value) {
		Log.i("MiOneRechargeActivity", "doRecharge: " + value);
		Intent in = new Intent();
		in.setClass(this, MiOnePayActivity.class);
		in.putExtra("UID", mUid);
		in.putExtra("PAY_TYPE", "alipay_precreate");
		// Sent as a string, so 50 becomes "50".
		in.putExtra("RECHARGE_AMOUNT", String.valueOf(value));
		in.putExtra("ONLY_RECHARGE", true);
		startActivityForResult(in, REQUEST_CODE_PAY);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an accepted protocol opens the dialog; any other result leaves the screen as it is.
		if(requestCode == REQUEST_CODE_PROTOCOL) {
			if(resultCode == Activity.RESULT_OK) {
				showRechargeDialog();
			}
		} else if(REQUEST_CODE_PAY == requestCode) {
			if(resultCode == Activity.RESULT_OK) {
				// After a paid recharge the open dialog is closed and getData runs again. In
				// TYPE_MAIN mode that reload opens a fresh dialog through the posted runnable.
				if(mDialog != null) {
					mDialog.dismiss();
				}
				getData();
			}
		}
	}
}
