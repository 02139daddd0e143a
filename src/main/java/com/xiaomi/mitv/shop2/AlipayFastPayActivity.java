/*
 * Runs the payment step of an order, driven by the "PAY_PARAS_KEY" bundle in the launching intent.
 * Orders flagged as not real are forwarded to AlipayVirtualPayActivity. For other orders, a bank
 * list request and an Alipay authorization query run side by side, and a two-party CyclicBarrier
 * joins them; its action, check(), picks the first screen from the WeChat support, the alipay type
 * and the bind state. The screens are a confirm page, a single QR page or a double QR page, which
 * is built after a chain of QR requests. Generated QR bitmaps are cached in fields so later button
 * handlers can reuse them, and a RESULT_OK from this activity's payment or from a child activity
 * finishes it with RESULT_OK.
 */
package com.xiaomi.mitv.shop2;

import android.app.Fragment;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import com.xiaomi.mitv.shop2.fragment.AlipayConfirmPayFragment;
import com.xiaomi.mitv.shop2.fragment.AlipaySaoMaQRFragment;
import com.xiaomi.mitv.shop2.fragment.NewDoubleQRFragment;
import com.xiaomi.mitv.shop2.fragment.NewPaySelectionFragment;
import com.xiaomi.mitv.shop2.fragment.PayFailureFragment;
import com.xiaomi.mitv.shop2.model.Alipay;
import com.xiaomi.mitv.shop2.model.AlipayQRBankgoResponse;
import com.xiaomi.mitv.shop2.model.AlipayQueryStateResponsse;
import com.xiaomi.mitv.shop2.model.BankListResponse;
import com.xiaomi.mitv.shop2.model.MyPay;
import com.xiaomi.mitv.shop2.model.MyPreferenceManager;
import com.xiaomi.mitv.shop2.model.OnBindOkListener;
import com.xiaomi.mitv.shop2.model.OnPayListener;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.AlipayQueryAuthStateRequest;
import com.xiaomi.mitv.shop2.request.BankListRequest;
import com.xiaomi.mitv.shop2.request.PayRequest;
import com.xiaomi.mitv.shop2.request.PublishMiHomeNotificationRequest;
import com.xiaomi.mitv.shop2.request.SubmitQuestionRequest;
import com.xiaomi.mitv.shop2.request.ViewOrderRequest;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.util.QRGenerator;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.mitv.shop2.widget.QuestionsPopup;

import java.util.HashMap;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import mitv.notification.MiTVNotificationManager;
import mitv.notification.NotificationItem;

import org.json.JSONException;
import org.json.JSONObject;

public class AlipayFastPayActivity extends BackFragmentActivity implements OnBindOkListener {
	/**
	 * Passed by gotoXMPay; onActivityResult does not check the request code, so the JD result
	 * (code 0) is handled the same way.
	 */
	public final static int REQUEST_CODE_XIAOMIPAY = 1;
	private static final String TAG = "AlipayFastPayActivity";
	private String mUid;
	private String mOrder;
	private String mAmount;
	private BankListResponse mBankListResponse;
	/**
	 * A new barrier is built on every sendRequest, so a retry starts with a fresh two-party count.
	 */
	private CyclicBarrier mCyclicBarrier;
	private MyPay mPay;
	private boolean mSupportWeixin;
	private boolean mSupportJD;
	private boolean mEnableJD;
	/**
	 * Set by the first onBindOk, so Alipay payment starts at most once even when bind callbacks
	 * repeat.
	 */
	private AtomicBoolean mIsPay = new AtomicBoolean(false);
	private QuestionsPopup mQuestionsPopup;
	private String mStatStr;
	/**
	 * Replaced by the bank list's payment_select entry; the default of 1 stays when the bank list
	 * does not parse or has a header error. Value 2 leads to the scan flow, value 1 to the DaiKou
	 * flow.
	 */
	private int mAlipayType = 1;
	/**
	 * Set from the auth query state (0 gives true, 1 gives false); any other outcome keeps the
	 * previous value.
	 */
	private boolean mIsAlipayBind = false;

	/**
	 * Cached QR bitmaps stay null until their request returns a non-empty qr_code, and
	 * gotoDoubleQRPage and the button handlers test them for null.
	 */
	private Bitmap mBindQR = null;
	private Bitmap mAlipayPayQR = null;
	private Bitmap mWeiXinQR = null;
	/**
	 * Makes beforeExit publish the notification only on the first exit attempt.
	 */
	private boolean mIsPublishMiHome = false;
	
	//just for log
	private boolean mGetBanklistDone = false;
	private boolean mGetAlipayAuthDoen = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A default failure message; later steps overwrite it, so the failure page shows the
		// message set by the most recent step.
		setFailureMessage(getString(R.string.fail_to_query_status_timeout));
		// IS_REAL defaults to true, so only an explicit false takes the virtual path.
		boolean isReal = getIntent().getBundleExtra("PAY_PARAS_KEY").getBoolean("IS_REAL", true);
		if (!isReal) {
			Intent in = new Intent(getIntent());
			in.setClass(this, AlipayVirtualPayActivity.class);
			// FLAG_ACTIVITY_FORWARD_RESULT sends the virtual activity's result to whoever started
			// this activity, and this activity then finishes at once.
			in.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			startActivity(in);
			finish();
		} else {
			mUid = getIntent().getBundleExtra("PAY_PARAS_KEY").getString("UID");
			mOrder = getIntent().getBundleExtra("PAY_PARAS_KEY").getString("ORDER_ID");
			mAmount = getIntent().getBundleExtra("PAY_PARAS_KEY").getString("AMOUNT_KEY");
			
			mStatStr = getIntent().getBundleExtra("PAY_PARAS_KEY").getString("STATICS");
			Log.i(TAG, String.format("Alipay request mUid(%s) order(%s) amount(%s) payInfo(%s) isReal(%b) pid2(%s)",
					mUid, getIntent().getBundleExtra("PAY_PARAS_KEY").getString("ORDER_ID"),
					getIntent().getBundleExtra("PAY_PARAS_KEY").getString("AMOUNT_KEY"),
					getIntent().getBundleExtra("PAY_PARAS_KEY").getString("PAY_INFO_KEY"),
					getIntent().getBundleExtra("PAY_PARAS_KEY").getBoolean("IS_REAL"),
					getIntent().getBundleExtra("PAY_PARAS_KEY").getString("PROCESS_ID_KEY")));
			
			// Runs before any statistics call, so every event below carries isReal in mStatStr.
			convertStatStr();
			MyMiStatInterface.recordCountEvent("BUY_STAT_2", "BUY_ENTER");
			sendRequest();
			// CREATE_ORDER_KEY defaults to true, so the system notification is posted unless the
			// caller opts out.
			if (getIntent().getBundleExtra("PAY_PARAS_KEY").getBoolean("CREATE_ORDER_KEY", true)) {
				sendNotification();
			}
			App.getInstance().STATISTIC.logEvent(1617, 0, 1, mStatStr);
		}
	}
	
	/**
	 * The barrier is created before either request is sent, because the callbacks await it.
	 * checkJD is not a party, so mSupportJD can still be false when check() runs and can turn true
	 * afterwards.
	 */
	private void sendRequest() {
		// check() runs once both the bank list and the auth query have finished
		mCyclicBarrier = new CyclicBarrier(2, new Runnable() {
			@Override
			public void run() {
				check();
			}
		});
		sendBankListRequest(mUid, mOrder, mAmount);
		sendAuthQuery(mUid);
		checkJD();		
	}

	/**
	 * Resets the default message and sends all three requests again; the cached QR bitmaps and
	 * flags from the earlier attempt are kept.
	 */
	public void retry(View view) {
		setFailureMessage(getString(R.string.fail_to_query_status_timeout));
		startLoading();
		sendRequest();	
		MyMiStatInterface.recordCountEvent("ERROR_STAT", "PAY_RETRY");
	}

	private void checkJD() {
		ViewOrderRequest req = new ViewOrderRequest(mUid, mOrder, this);
		req.setObserver(new MyBaseRequest.MyObserver() {
			@Override
			public void onAbort() {
			}

			@Override
			public void onBeforeSendDone(MyBaseRequest req, DKResponse response) {
			}

			@Override
			public void onRequestCompleted(MyBaseRequest req, DKResponse response) {
				if (isFinishing()) {
					return;
				}
				// mSupportJD is only ever raised to true here, never reset.
				if (Util.supportJD(response)) {
					mSupportJD = true;
				}
			}
		});
		req.send();
	}


	@Override
	protected String getLoadingMessage() {
		return getString(R.string.loading_alipay);
	}

	@Override
	protected void showFailurePage() {
		Log.i(TAG, "showFailurePage "+ getFailureMessage());
		logErrorMessage(getFailureMessage());
		Fragment frag = new PayFailureFragment();
		Bundle bundle = new Bundle();
		bundle.putString("message", getFailureMessage());
		frag.setArguments(bundle);
		switchFragment(frag, false);
	}

	private void logErrorMessage(String error) {
		HashMap<String, String> map = new HashMap<String, String>();
		String errorMessage;
		// Example: error "banklist server error" with the bank list done and the auth query not
		// done gives "banklist server error_account:true_bindListDone:true_authDone:false".
		errorMessage = String.format("%s_account:true_bindListDone:%b_authDone:%b", 
				error, mGetBanklistDone, mGetAlipayAuthDoen);
		map.put("error", errorMessage);
		Log.i(TAG, "log error: " + errorMessage);
		MyMiStatInterface.recordCountEvent("ERROR_STAT", "PAY_ERROR", map);
	}

	/**
	 * Adds isReal=true to the statistics JSON; an empty string becomes {"isReal":true}. When
	 * parsing throws, mStatStr stays as it was.
	 */
	private void convertStatStr() {
		try {
			JSONObject root = null;
			if (TextUtils.isEmpty(mStatStr)) {
				root = new JSONObject();
			} else {
				root = new JSONObject(mStatStr);
			}
			root.put("isReal", true);
			mStatStr = root.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Logs the exit event, then lets the Alipay payer release its resources if onBindOk
		// created one.
		App.getInstance().STATISTIC.logEvent(1617, 1, 0, mStatStr);
		if (mPay != null) {
			mPay.clean();
		}
	}

	/**
	 * Both onAbort and completion call notifyDone, so the barrier still trips and check() runs
	 * when this request aborts.
	 */
	private void sendAuthQuery(String uid) {
		AlipayQueryAuthStateRequest req = new AlipayQueryAuthStateRequest(uid, true, this);
		req.setObserver(new MyBaseRequest.MyObserver() {
			
			@Override
			public void onAbort() {
				notifyDone();
			}
			
			@Override
			public void onBeforeSendDone(MyBaseRequest req, DKResponse response) {		
			}
			
			@Override
			public void onRequestCompleted(MyBaseRequest req, DKResponse response) {
				String error = null;
				if (Util.checkResponse(response)) {
					AlipayQueryStateResponsse queryStateResponsse = new AlipayQueryStateResponsse(response.getResponse());					
					int state = queryStateResponsse.getQueryState();
					// State 0 means bound and 1 means not bound; any other state is logged as an
					// error, and mIsAlipayBind keeps its value.
					if (state == 0) {
						mIsAlipayBind = true;
					} else if (state == 1) {
						mIsAlipayBind = false;								
					} else {
						error = "auth query header error: ";
					}
				} else {
					error = "auth query server error";
				}
				if (!TextUtils.isEmpty(error)) {
					logErrorMessage(error);	
				}
				mGetAlipayAuthDoen = true;
				notifyDone();
			}
		});
		req.send();
	}

	public void gotoAlipay(View view) {
		Log.i(TAG, "gotoAlipay");
		Log.i(TAG, "check result:  ,isAlipayBind: " + mIsAlipayBind + " alipaytype: " + mAlipayType);
		// Alipay types other than 1 and 2 make this a no-op.
		if (mAlipayType == 2) {
			startSaoMa();
		} else if (mAlipayType == 1){
			startDaiKou();
		}
	}

	/**
	 * Runs as the barrier action, on whichever callback thread reaches the barrier second. Without
	 * weixin_native in the bank list, it goes straight to the Alipay flow. With WeChat, type 2
	 * shows the double QR page, type 1 shows the confirm page when bound, and otherwise the double
	 * QR page. Example: banks ["weixin_native"], type 1, not bound leads to showDoubleQRPage.
	 */
	public void check() {
		Log.i(TAG, "check");
		MyMiStatInterface.recordCountEvent("BUY_STAT_2",
				"BUY_CHECK");
		// Null only when the bank list never parsed, because of a failed response or an abort.
		if (mBankListResponse == null) {
			setFailureMessage(getString(R.string.fail_to_get_pay_info));
			showFailurePage();
		} else {
			mSupportWeixin = mBankListResponse.banks
					.contains("weixin_native");
			// mEnableJD comes from the bank list, and mSupportJD from the order view; JD is
			// offered only when both are true.
			mEnableJD = mBankListResponse.banks.contains("jd_payment");
			if (!mSupportWeixin) {
				gotoAlipay(null);
			} else {
				if (mAlipayType == 2) {
					showDoubleQRPage();
				} else {
					if (mIsAlipayBind) {
						gotoPayConfirmFragment();
					} else {
						showDoubleQRPage();
					}
				}
			}
		}
	}
	
	/**
	 * Starts the chain getWeiXinQR, then getSaoMaQR or getAlipayBindQR, then gotoDoubleQRPage.
	 */
	private void showDoubleQRPage() {
		getWeiXinQR(3);
	}
		
	private void gotoDoubleQRPage() {
		NewDoubleQRFragment frag = (NewDoubleQRFragment) getFragment(NewDoubleQRFragment.class);		
		Bundle bundle = new Bundle();
		bundle.putString("ORDER_ID", mOrder);
		bundle.putString("AMOUNT_KEY", mAmount);
		bundle.putString("UID", mUid);
		boolean canSelect = false;
		bundle.putBoolean("CAN_SELECT", canSelect);
		bundle.putBoolean("SHOW_XM_PAY", true);
		bundle.putBoolean("IS_JD", mEnableJD && mSupportJD);
		bundle.putBoolean("ANONYMOUS_BUY", false);
		
		// The page is shown when at least one of its two QR codes exists; it fails only when both
		// bitmaps are null. Type 2 pairs WeChat with the scan QR, and other types pair it with the
		// bind QR plus the ALIPAY_BIND flag.
		if (mAlipayType == 2) {
			if (mWeiXinQR == null && mAlipayPayQR == null) {
				showFailurePage();
				return ;
			}
			frag.setQRImage(mWeiXinQR, mAlipayPayQR);
		} else {
			if (mWeiXinQR == null && mBindQR == null) {
				showFailurePage();
				return ;
			}
			frag.setQRImage(mWeiXinQR, mBindQR);	
			bundle.putBoolean("ALIPAY_BIND", true);
		}
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("ANONYMOUS_BUY", String.valueOf(false));
		MyMiStatInterface.recordCountEvent("BUY_STAT_2", "BUY_SHOW_DOUBLE_QR", map);
		frag.setArguments(bundle);
		trySwitchFragment(frag);
	}

	/**
	 * The step that follows the WeChat QR for non-scan types. Even on failure it still calls
	 * gotoDoubleQRPage, which decides between the page and the failure screen.
	 */
	private void getAlipayBindQR() {
		setFailureMessage(getString(R.string.fail_to_get_alipay_bind_qr));	
		MyMiStatInterface.recordCountEvent("BUY_STAT_2",
				"BUY_GET_ALIPAY");
		PayRequest payRequest = new PayRequest(mUid, mOrder, "alipay_agreementpay", false, this);
		payRequest.setObserver(new MyBaseRequest.MyObserver() {
			
			@Override
			public void onAbort() {				
			}
			
			@Override
			public void onBeforeSendDone(MyBaseRequest req, DKResponse response) {	
				
			}
			
			@Override
			public void onRequestCompleted(MyBaseRequest req, DKResponse response) {
				if (Util.checkResponse(response)) {
					AlipayQRBankgoResponse res = AlipayQRBankgoResponse.parse(response.getResponse(), 
							"PAY_TYPE_ALIPAY_DAIKOU");
					if (res.header.code == 0) {
						if (!TextUtils.isEmpty(res.qr_code)) {
							 mBindQR = QRGenerator.create2DCode(res.qr_code);
						}
					} else {
						// The server description replaces the preset message, so it is what the
						// failure page shows if both QR codes are missing.
						setFailureMessage(res.header.desc);
					}
				}
				gotoDoubleQRPage();	
			}
		});
		payRequest.send();
	}
	
	/**
	 * The scan counterpart of getAlipayBindQR, used when mAlipayType is 2; it fills mAlipayPayQR
	 * and always ends in gotoDoubleQRPage.
	 */
	private void getSaoMaQR() {
		setFailureMessage(getString(R.string.fail_to_get_saoma));
		MyMiStatInterface.recordCountEvent("BUY_STAT_2",
				"BUY_GET_ALIPAY");
		PayRequest req = new PayRequest(mUid, mOrder, "alipay_precreate", true, this);
		req.setObserver(new MyBaseRequest.MyObserver() {
			
			@Override
			public void onAbort() {				
			}
			
			@Override
			public void onBeforeSendDone(MyBaseRequest req, DKResponse response) {				
			}
			
			@Override
			public void onRequestCompleted(MyBaseRequest req, DKResponse response) {
				if (Util.checkResponse(response)) {
					AlipayQRBankgoResponse res = AlipayQRBankgoResponse.parse(response.getResponse(), 
							"PAY_TYPE_ALIPAY_SAOMA");
					if (res.header.code == 0) {
						if (!TextUtils.isEmpty(res.qr_code)) {
							mAlipayPayQR = QRGenerator.create2DCode(res.qr_code);
						}
					} else {
						setFailureMessage(res.header.desc);
					}
				} 
				gotoDoubleQRPage();
			}
		});
		req.send();		
	}
	
	/**
	 * Each call decrements retry, so showDoubleQRPage's argument of 3 allows up to four attempts.
	 * When the activity is finishing, the chain stops and no further request is sent.
	 */
	private void getWeiXinQR(final int retry) {
		Log.i(TAG, "get getWeiXinQR: " + retry);
		setFailureMessage(getString(R.string.fail_to_get_weixin));
		MyMiStatInterface.recordCountEvent("BUY_STAT_2",
				"BUY_GET_WEIXIN");
		PayRequest req = new PayRequest(mUid, mOrder, "weixin_native", true, this);
		req.setObserver(new MyBaseRequest.MyObserver() {
			
			@Override
			public void onAbort() {				
			}
			
			@Override
			public void onBeforeSendDone(MyBaseRequest req, DKResponse response) {	
				
			}
			
			@Override
			public void onRequestCompleted(MyBaseRequest req, DKResponse response) {
				if (isFinishing()) {
					return ;
				}
				if (Util.checkResponse(response)) {
					AlipayQRBankgoResponse res = AlipayQRBankgoResponse.parse(response.getResponse(), 
							"PAY_TYPE_WEIXIN");
					if (res.header.code == 0) {
						if (!TextUtils.isEmpty(res.qr_code)) {
							mWeiXinQR = QRGenerator.create2DCode(res.qr_code);
						}
					} else {
						setFailureMessage(res.header.desc);
					}
				} 
				// Example: with retry 3 and no QR, it sleeps and calls itself with 2, and so on.
				// At retry 0, or once a QR exists, it moves on to the Alipay QR whether or not
				// WeChat succeeded.
				if (mWeiXinQR == null && retry > 0) {
					try {
						// Blocks the thread that delivers this callback for two seconds before the
						// next attempt.
						TimeUnit.SECONDS.sleep(2);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					getWeiXinQR(retry - 1);
				} else {
					if (mAlipayType == 2) {				
						getSaoMaQR();
					} else {
						getAlipayBindQR();
					}
				}				
			}
		});
		req.send();
	}

	/**
	 * Reuses the cached WeChat QR when present; otherwise fetches one and shows the failure page
	 * unless a QR bitmap was produced.
	 */
	public void gotoWeiXinPage(View view) {
		Log.i(TAG, "gotoWeiXinPage");
		if (mWeiXinQR != null) {
			startSaoMaFragment(mWeiXinQR, "PAY_TYPE_WEIXIN");
		} else {
			startLoading();
			MyMiStatInterface.recordCountEvent("BUY_STAT",
					"BUY_WEIXIN");
			PayRequest req = new PayRequest(mUid, mOrder, "weixin_native", true, this);
			req.setObserver(new MyBaseRequest.MyObserver() {
				
				@Override
				public void onAbort() {				
				}
				
				@Override
				public void onBeforeSendDone(MyBaseRequest req, DKResponse response) {	
					
				}
				
				@Override
				public void onRequestCompleted(MyBaseRequest req, DKResponse response) {
					boolean isSuccess = false;
					if (Util.checkResponse(response)) {
						AlipayQRBankgoResponse res = AlipayQRBankgoResponse.parse(response.getResponse(), 
								"PAY_TYPE_WEIXIN");
						if (res.header.code == 0) {
							if (!TextUtils.isEmpty(res.qr_code)) {
								isSuccess = true;
								mWeiXinQR = QRGenerator.create2DCode(res.qr_code);
								startSaoMaFragment(mWeiXinQR, "PAY_TYPE_WEIXIN");
							} else if (!TextUtils.isEmpty(res.response_message)){
								setFailureMessage(res.response_message);
							}
						} else if (!TextUtils.isEmpty(res.header.desc)){
							setFailureMessage(res.header.desc);
						}
					} else {
						setFailureMessage(getString(R.string.sever_error));
					}
					if (!isSuccess) {
						showFailurePage();
					}
				}
			});
			req.send();
		}
	}

	/**
	 * A bound account goes straight to confirmation; an unbound one must scan a bind QR first.
	 */
	private void startDaiKou() {
		if (mIsAlipayBind) {
			gotoPayConfirmFragment();
		} else {
			sendBindRequest();
		}
	}

	/**
	 * Same cache-or-fetch pattern as gotoWeiXinPage, but for the scan QR, stored in mAlipayPayQR.
	 */
	private void startSaoMa() {
		if (mAlipayPayQR!= null) {
			startSaoMaFragment(mAlipayPayQR, "PAY_TYPE_ALIPAY_SAOMA");
		} else {
			startLoading();
			MyMiStatInterface.recordCountEvent("BUY_STAT",
					"BUY_SAOMA");
			PayRequest req = new PayRequest(mUid, mOrder, "alipay_precreate", true, this);
			req.setObserver(new MyBaseRequest.MyObserver() {
				
				@Override
				public void onAbort() {					
				}
				
				@Override
				public void onBeforeSendDone(MyBaseRequest req, DKResponse response) {
					
				}
				
				@Override
				public void onRequestCompleted(MyBaseRequest req, DKResponse response) {
					boolean isSuccess = false;
					if (Util.checkResponse(response)) {
						AlipayQRBankgoResponse res = AlipayQRBankgoResponse.parse(response.getResponse(), 
								"PAY_TYPE_ALIPAY_SAOMA");
						if (res.header.code == 0) {
							if (!TextUtils.isEmpty(res.qr_code)) {
								isSuccess = true;
								mAlipayPayQR = QRGenerator.create2DCode(res.qr_code);
								startSaoMaFragment(mAlipayPayQR, "PAY_TYPE_ALIPAY_SAOMA");
							} else if (!TextUtils.isEmpty(res.response_message)){
								setFailureMessage(res.response_message);
							}
						} else if (!TextUtils.isEmpty(res.header.desc)){
							setFailureMessage(res.header.desc);
						}
					} else {
						setFailureMessage(getString(R.string.sever_error));
					}
					if (!isSuccess) {
						showFailurePage();
					}
				}
			});
			req.send();
		}
	}
	/**
	 * Passes the launch parameters bundle, with PAY_TYPE added, as the fragment's arguments, so
	 * the fragment sees every payment parameter.
	 */
	private void startSaoMaFragment(Bitmap dCode, String payType) {
		AlipaySaoMaQRFragment frag = (AlipaySaoMaQRFragment) getFragment(AlipaySaoMaQRFragment.class);
		Bundle bundleExtra = getIntent().getBundleExtra("PAY_PARAS_KEY");
		bundleExtra.putString("PAY_TYPE", payType);
		bundleExtra.putString("AMOUNT_KEY", getIntent().getBundleExtra("PAY_PARAS_KEY").getString("AMOUNT_KEY"));
		frag.setArguments(bundleExtra);
		frag.setQRImage(dCode);
		trySwitchFragment(frag);
	}

	/**
	 * Fetches a bind QR only when none is cached. The bind page appears only when a non-empty
	 * qr_code arrives; a header error just sets the failure message.
	 */
	private void sendBindRequest() {
		if (mBindQR != null) {
			startAlipayBindFragment(mBindQR);
		} else {
			startLoading();
			MyMiStatInterface.recordCountEvent("BUY_STAT",
					"BUY_DAIKOU_PAY_START_BIND");
			PayRequest payRequest = new PayRequest(mUid, mOrder, "alipay_agreementpay", false, this);
			payRequest.setObserver(new MyBaseRequest.MyObserver() {
				
				@Override
				public void onAbort() {
				}
				
				@Override
				public void onBeforeSendDone(MyBaseRequest req,
						DKResponse response) {
				}
				
				@Override
				public void onRequestCompleted(MyBaseRequest req,
						DKResponse response) {
					if (isFinishing()) {
						return ;
					}
					if (Util.checkResponse(response)) {
						AlipayQRBankgoResponse res = AlipayQRBankgoResponse.parse(response.getResponse(), 
								"PAY_TYPE_ALIPAY_DAIKOU");
						if (res.header.code == 0) {
							if (!TextUtils.isEmpty(res.qr_code)) {
								mBindQR = QRGenerator.create2DCode(res.qr_code);
								startAlipayBindFragment(mBindQR);
							}
						} else {
							setFailureMessage(res.header.desc);
						}
					} 
				}
			});
			payRequest.send();
		}
	}

	private void startAlipayBindFragment(Bitmap code) {
		AlipaySaoMaQRFragment fragment = (AlipaySaoMaQRFragment) getFragment(AlipaySaoMaQRFragment.class);		
		Bundle bundle = getIntent().getBundleExtra("PAY_PARAS_KEY");
		bundle.putString("AMOUNT_KEY", getIntent().getBundleExtra("PAY_PARAS_KEY").getString("AMOUNT_KEY"));
		bundle.putString("PAY_TYPE", "PAY_TYPE_ALIPAY_DAIKOU");
		fragment.setArguments(bundle);
		fragment.setQRImage(code);
		trySwitchFragment(fragment);
	}

	/**
	 * Adds the statistics string to the launch bundle before giving it to the confirm fragment.
	 */
	public void gotoPayConfirmFragment() {
		Bundle bundle = getIntent().getBundleExtra("PAY_PARAS_KEY");
		bundle.putString("STATICS", mStatStr);
		App.getInstance().STATISTIC.logEvent(1617, 16, 0, mStatStr);
		MyMiStatInterface.recordCountEvent("BUY_STAT_2",
				"BUY_SHOW_ALIPAY_CONFIRM");
		AlipayConfirmPayFragment fragment = (AlipayConfirmPayFragment) getFragment(AlipayConfirmPayFragment.class);		
		fragment.setArguments(bundle);
		trySwitchFragment(fragment);
	}

	/**
	 * getAndSet returns the old value, so only the first call gets past this check. The
	 * isFinishing return comes after the flag is set, so a bind reported while finishing never
	 * pays.
	 */
	@Override
	public void onBindOk(String alipayName, String targetId) {
		if (mIsPay.getAndSet(true)) {
			Log.i(TAG, "already pay!");
		} else {
			MyMiStatInterface.recordCountEvent("BUY_STAT",
					"BUY_DAIKOU_PAY_BIND_SUCCESS");
			Log.i(TAG, "onBindOk2: " + targetId);	
			if (isFinishing()) {
				return ;
			}
			Bundle bundle = getIntent().getBundleExtra("PAY_PARAS_KEY");
			// Stored in the launch bundle with the Alipay name, so fragments reading that bundle
			// later can see it.
			bundle.putString("ALIPAY_NAME_KEY", alipayName);
			String uid = bundle.getString("UID");
			String orderId = bundle.getString("ORDER_ID");
			mPay = new Alipay(uid, orderId, this, new MyAlipayListener());		
			mPay.pay();
		}
	}

	/**
	 * Receives the outcome of the Alipay payment started in onBindOk.
	 */
	class MyAlipayListener implements OnPayListener {
		@Override
		public void onError(String message) {
			MyMiStatInterface.recordCountEvent("BUY_STAT",
					"BUY_DAIKOU_PAY_BIND_PAY_ERROR");
			// Routed through gotoErrorPage, which switches to the failure page on the UI thread.
			gotoErrorPage(message);
		}

		@Override
		public void onSuccess() {
			MyMiStatInterface.recordCountEvent("BUY_STAT",
					"BUY_DAIKOU_PAY_BIND_PAY_SUCCESS");
			// Records DaiKou as the pay type in the preferences, then opens PayDoneActivity and
			// returns RESULT_OK to the caller.
			MyPreferenceManager.INSTANCE.putString("PAY_TYPE",
					"PAY_TYPE_ALIPAY_DAIKOU");
			Intent in = new Intent();
			in.putExtra("STATICS", mStatStr);
			in.putExtra("ORDER_ID", mOrder);
			in.setClass(AlipayFastPayActivity.this, PayDoneActivity.class);
			startActivity(in);
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Posts to the UI thread so the fragment switch happens there whichever thread reports the
	 * error.
	 */
	private void gotoErrorPage(final String errorMessage) {
		runOnUiThread(new Runnable() {
			public void run() {
				setFailureMessage(errorMessage);
				showFailurePage();
			};
		});
	}

	private void publishMiHomeNotification() {
		PublishMiHomeNotificationRequest req = new PublishMiHomeNotificationRequest(
				mUid, mOrder, this);
		req.setObserver(new MyBaseRequest.MyObserver() {

			@Override
			public void onAbort() {
			}

			@Override
			public void onBeforeSendDone(MyBaseRequest req, DKResponse response) {
			}

			@Override
			public void onRequestCompleted(MyBaseRequest req, DKResponse response) {
				// The response is only logged; the exit flow does not depend on this request.
				Log.d(TAG,
						"PublishMiHomeNotificationRequest onRequestCompleted: "
								+ response.getResponse());
			}
		});
		req.send();
	}

	@Override
	protected void beforeExit() {
		// Checked and set here so repeated back presses publish only once.
		if (!mIsPublishMiHome) {
			publishMiHomeNotification();
			mIsPublishMiHome = true;
		}
		if (mBankListResponse != null && !TextUtils.isEmpty(mBankListResponse.questionId)
				&& !TextUtils.isEmpty(mBankListResponse.questionTitle)
				&& mBankListResponse.questions != null && mBankListResponse.questions.size() != 0) {
			mQuestionsPopup = new QuestionsPopup(AlipayFastPayActivity.this,
					mBankListResponse.questionTitle, mBankListResponse.questionDesc,
					mBankListResponse.questions);
			mQuestionsPopup.showAtLocation(getWindow().getDecorView(),
					Gravity.CENTER, 0, 0);
		} else {
			Util.showDialog(getString(R.string.confirm_cancel_pay),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							App.getInstance().STATISTIC.logEvent(1617,
									18, 0, mStatStr);
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("ANONYMOUS_BUY", "false");
							MyMiStatInterface.recordCountEvent("BUY_STAT_2",
									"BUY_EXIT_2", map);
							dialog.dismiss();
							finish();
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}, null, this);
		}
	}

	/**
	 * The tapped view's tag is the chosen answer. This is reached from the survey popup, which
	 * beforeExit creates only when mBankListResponse is non-null. The activity finishes right
	 * after sending, without waiting for the reply.
	 */
	public void submitQuestion(View view) {
		Log.i(TAG, "submitQuestion: " + view.getTag());
		if (mQuestionsPopup != null) {
			mQuestionsPopup.dismiss();
		}
		SubmitQuestionRequest request = new SubmitQuestionRequest(mUid,
				mBankListResponse.questionId, view.getTag().toString(), this);
		request.send();
		Util.showToastError(this, getString(R.string.thank));
		finish();
	}

	/**
	 * Besides the bank names, the response sets mAlipayType through its payment_select entry for
	 * "alipay_agreementpay".
	 */
	private void sendBankListRequest(final String uid, String orderId, String amount) {
		BankListRequest request = new BankListRequest(uid, orderId, amount, this);
		request.setObserver(new MyBaseRequest.MyObserver() {
			
			@Override
			public void onAbort() {
				notifyDone();
			}
			
			@Override
			public void onBeforeSendDone(MyBaseRequest req, DKResponse response) {	
			}
			
			@Override
			public void onRequestCompleted(MyBaseRequest req, DKResponse response) {
				Log.i(TAG, "res: " + response.getResponse());
				String error = null;
				if (Util.checkResponse(response)) {
					mBankListResponse = BankListResponse.parse(response
							.getResponse());
					Log.i(TAG, "bank size: " + mBankListResponse.banks.size());
					if (mBankListResponse.header.code == 0) {
						mAlipayType = mBankListResponse.payment_select
								.get("alipay_agreementpay");							
					} else {
						error = "banklist header error: "
								+ mBankListResponse.header.desc;
					}
				} else {
					error = "banklist server error";
				}
				if (!TextUtils.isEmpty(error)) {
					logErrorMessage(error);	
				}
				// Set before notifyDone, so a failure logged from check() shows bindListDone:true.
				mGetBanklistDone = true;
				notifyDone();
			}
		});
		request.send();
	}

	/**
	 * Called exactly once by each of the two requests. The first caller blocks until the second
	 * arrives; the second runs check() as the barrier action, then both return. await returns 1 to
	 * the first arrival and 0 to the last.
	 */
	private void notifyDone() {
		try {
			int ret = mCyclicBarrier.await();
			Log.i(TAG, "notifyDone: " + ret);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (BrokenBarrierException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts notification id 98, which opens the order list; every exception is caught, so a
	 * notification failure does not stop the payment flow.
	 */
	private void sendNotification() {
		try {
			MiTVNotificationManager mnm = new MiTVNotificationManager(this);
			Intent intent = new Intent();
			intent.setClass(this, OrderListWithAccountActivity.class);
			PendingIntent pi = PendingIntent.getActivity(
					getApplicationContext(), 1, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationItem.Builder nb = new NotificationItem.Builder(
					getApplicationContext(), getResources().getText(
							R.string.app_name), getResources().getText(
							R.string.notification_text),
					R.drawable.card_notice_new_system_small, R.drawable.notify_icon, pi);
			nb.setPriority(0);
			mnm.notify(98, nb.build());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts Xiaomi pay for this order; onActivityResult handles its RESULT_OK.
	 */
	public void gotoXMPay(View view) {		
		MyMiStatInterface.recordCountEvent("BUY_STAT_2",
				"BUY_XIAOMI_PAY_START");
		Intent in = new Intent();
		in.setClass(this, XiaomiPayActivity.class);
		in.putExtra("UID", mUid);
		in.putExtra("ORDER_ID", mOrder);
		in.putExtra("STATICS", mStatStr);
		startActivityForResult(in, REQUEST_CODE_XIAOMIPAY);
	}

	/**
	 * The order id comes from the launch bundle, which holds the same value as mOrder.
	 */
	public void gotoJD(View view) {
		Log.i(TAG, "test jd!!");
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("ANONYMOUS_BUY", String.valueOf(false));
		MyMiStatInterface.recordCountEvent("JD_STAT", "JD_CLICK",
				map);
		Intent in = new Intent();
		in.setClass(this, JDActivity.class);
		in.putExtra("ORDER_ID", getIntent()
				.getBundleExtra("PAY_PARAS_KEY")
				.getString("ORDER_ID"));
		in.putExtra("ANONYMOUS_BUY", false);
		in.putExtra("UID", mUid);
		startActivityForResult(in, 0);
	}	
	
	/**
	 * The WeChat button is offered only when WeChat is supported and Alipay is bound, and JD only
	 * when both JD flags are true. Example: WeChat supported and not bound gives false for the
	 * first argument, even though SHOW_WEIXIN is true.
	 */
	public void gotoPaySelection(View view) {
		Log.i(TAG, "gotoPaySelection");
		App.getInstance().STATISTIC.logEvent(1627, 
				0, 0, mStatStr);
		int[] payButtonArray = Util.getPayButtonList(mSupportWeixin && mIsAlipayBind, 
				mSupportJD && mEnableJD, true);
		
		NewPaySelectionFragment frag = (NewPaySelectionFragment) getFragment(NewPaySelectionFragment.class);
		Bundle bundle = new Bundle();
		bundle.putString("ORDER_ID", mOrder);
		bundle.putString("AMOUNT_KEY", mAmount);
		bundle.putBoolean("SHOW_WEIXIN", mSupportWeixin);
		bundle.putIntArray("SUPPORT_PAY", payButtonArray);
		frag.setArguments(bundle);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("ANONYMOUS_BUY", String.valueOf(false));
		MyMiStatInterface.recordCountEvent("BUY_STAT_2",
				"BUY_PAY_SELECTION", map);
		trySwitchFragment(frag);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("PaySelectionActivity", "onActivityResult: " + requestCode + " ,resuleCode: " + resultCode);
		// Any child result of RESULT_OK finishes this activity and forwards that child's data;
		// other results leave the current page in place.
		if (resultCode == RESULT_OK) {
			MyMiStatInterface.recordCountEvent("BUY_STAT_2",
					"BUY_XIAOMI_PAY_SUCCESS");
			setResult(RESULT_OK, data);
			finish();
		} 		
	}

	/**
	 * Plays the error key sound for input the current page does not accept.
	 */
	public void doInvalidInput(View view) {
		Log.i(TAG, "doInvalidInput");
		Util.playKeySound(view, Util.SOUND_ERROR_KEY);
	}	

}
